/*
 * Sends raw image bytes to /users/me/upload and parses the reply into ImagePkg, which is set as
 * the reply class before the bytes, content type, message code and callback go to the POST helper.
 */
package com.lanbenor.aireader.protocol;

import android.util.Log;

import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.lanbenor.aireader.AireaderProtocol;
import com.lanbenor.aireader.protocol.bean.ImagePkg;

public class UploadImage extends AireaderProtocol{
	 
	 @SuppressWarnings("unused")
	private UploadImage(){
		 
	 }
	 
	 public UploadImage(int MessageCode,String contentType,byte[] imgContent,OnProtocolResponseListener callback){
		 super("/users/me/upload");
		 setRspGsonClass(ImagePkg.class);
		
     	// imgContent must not be null. The log prints the array's default type-and-hash string,
     	// not its bytes.
     	Log.d("UploadImage",imgContent.toString());
     	
     	AireaderProtPostUrlEncodedExt(
     				"UploadImage", 
     				MessageCode,
     				contentType,
     				imgContent, 
     				callback);
	 }
	 
}
