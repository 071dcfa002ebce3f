package com.lanbenor.aireader.protocol.bean;

/**
 * One app entry from the server; the field notes give the meaning of each key.
 */
public class Apps {
   public long price;//最新版本价格
   public long cp_id;//所有者id（联合键，10位定长）
   public long app;//应用标识（联合键）
   public String title;//应用名
   public String desc;//摘要
   public String content_type;//APP
   public String category;//应用分类（联合键）
   public long image_pkg;//图片包的id
   public String cp_name;//所有者名字
   public String newest_version;//最新版本号
   public String newest_version_releasedOn;//最新版本日期
   public long file_size;//最新版本的文件大小
   public String status;//状态字符串 e.g. Need To Update
   public String package_name;//包名
   public long comment_count;//topic总数
   public long comment_rating;
   public String install_version;//最新已安装版本号（仅此版本有购买权限）
   public String file_url; //下载url
   public String thumbnail;//图片名
   /**
    * This is a boxed Boolean, so it is null when the key is missing; check it before unboxing.
    */
   public Boolean comment_flag;//如果有新评论为true,反之false 

}
