/*
 * Holds one app's details as public fields: descriptive text, numeric ids, file size and package
 * name.
 */
package com.lanbenor.aireader.protocol.bean;

public class AppDetail {
	 public String title;
	 public String desc;
	 public String category;
	 public long app;
	 public long app_install_pkg;//如果是已安装，返回已安装应用id；如果用户对应用还没有下载过安装包,app_install_pkg字段将为0,反之亦然。
	 public long image_pkg;
	 public long file_size;
	 public String package_name;

	 
}
