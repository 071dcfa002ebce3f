package com.lanbenor.aireader;

public class CoverImageInfo {

	private String ImagePathName ="";
	/**上次更新图片的时间**/
	private long SaveTime = 0;

	public CoverImageInfo(String ImagePathName, long SaveTime)
	{
		this.ImagePathName = ImagePathName;
		this.SaveTime = SaveTime;
	}
	
	public long GetSaveTime()
	{
		return SaveTime;
	}
	
	public String GetImagePathName()
	{
		return ImagePathName;
	}
}
