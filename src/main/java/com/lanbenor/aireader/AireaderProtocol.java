/*
 * Builds and sends HTTP requests to the reader, store and auth servers on top of BaseProtocol, and
 * parses the replies. Each send method first calls addCommonReqParms, which picks the server and
 * adds the query parameters for the given protocol tag from the shared AireaderData singleton,
 * then hands any body to SendReqToServer. parseResponse turns the reply bytes into an object,
 * using Gson when a Type was set or an OnProtResponseParser otherwise, and may also write the raw
 * bytes to a file. So the parser, Gson type, save path and any URL-encoded fields must be set on
 * the instance before a send method is called.
 */
package com.lanbenor.aireader;

import android.content.Context;
import android.util.Log;

import com.framework.winsland.common.ConfigReader;
import com.framework.winsland.common.bean.ResponseEntity;
import com.framework.winsland.common.bean.LanbenorError;
import com.framework.winsland.common.log.Logger;
import com.framework.winsland.common.protocol.BaseProtocol;
import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.framework.winsland.common.protocol.ProtocolErrCode;
import com.framework.winsland.common.util.JavaUtil;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class AireaderProtocol extends BaseProtocol {

    private static final String TAG = AireaderProtocol.class.getSimpleName();

    public static final String CONTENT_TYPE_JSON = "application/json;charset=utf-8"; //json格式采用utf-8转码
    public static final String CONTENT_TYPE_URLENCODED = "application/x-www-form-urlencoded"; // 普通的键值对提交使用这种格式

    // use config variables
    public static final String AUTH_URL = ConfigReader.getInstance()
            .getProperty("AUTH_URL");
    public static final String BASE_URL = ConfigReader.getInstance()
            .getProperty("BASE_URL");
    public static final String RES_URL = ConfigReader.getInstance()
            .getProperty("RES_URL");

    // use config variables
    public static final String APP_AUTH_URL = ConfigReader.getInstance()
            .getProperty("APP_AUTH_URL");
    public static final String APP_BASE_URL = ConfigReader.getInstance()
            .getProperty("APP_BASE_URL");
    public static final String APP_RES_URL = ConfigReader.getInstance()
            .getProperty("APP_RES_URL");

    public static final String RANK_MAIN_PUB = "10";
    public static final String RANK_MAIN_ORG = "11";
    public static final String RANK_PUB_SORT = "1003"; // 出版书排序
    public static final String RANK_PUB_NEW = "1004";  // 出版书新书
    public static final String RANK_PUB_HOT = "1005";  // 出版书热销
    public static final String RANK_PUB_FINE = "1006"; // 出版书精品
    public static final String RANK_ORG_SORT = "1007"; // 原创书排序
    public static final String RANK_ORG_NEW = "1008";  // 原创书新书
    public static final String RANK_ORG_HOT = "1009";  // 原创书热销
    public static final String RANK_ORG_FINE = "1010"; // 原创书精品


    /**
     * Used only when gsonClass is null, since gsonClass takes precedence in parseResponse.
     */
    OnProtResponseParser onProtResponse; // 协议返回解析接口
    /**
     * When set, the raw reply is written to this path, but only after it has parsed to a non-null
     * object.
     */
    private String saveContentPath = null; // 返回数据保存的路径

    Type gsonClass = null; //Gson解析返回数据的java对象类型


    /**
     * Created on the first addUrlEncodedContent call, insertion-ordered, and never cleared by this
     * class, so its fields stay on the instance for later posts.
     */
    protected Map<String, String> UrlEncodedMap = null;

    private String access_token=null;
    private String device_token=null;

    /**
     * Shared singleton read by addCommonReqParms; callers set query values such as q, o, l, w or h
     * on it before sending, and those values stay set for later requests.
     */
    AireaderData protData = AireaderData.getInstance();

    public AireaderProtocol() {
        super();
        init("");
    }

    public AireaderProtocol(String Path) {
        super();
        init(Path);
    }

    /* init controller */
    private void init(String Path) {
        super.setServerUri(BASE_URL);
        if (Path != null)
            super.setUripath(Path);
    }

    /**
     * Replaces both w and h in protData with the fixed size for the current image type ids, so a
     * preset h is overwritten too.
     */
    private void getImageFixWH() {
        protData.set_w(AireaderData.getInstance().getImageFixWidth(protData.get_imageTypeIds()));
        protData.set_h(AireaderData.getInstance().getImageFixHeight(protData.get_imageTypeIds()));

    }

    /**
     * Walks a case-insensitive if/else chain on the tag and stops at the first match; an unknown
     * tag takes the final branch, which sends access_token, device_token and ver unconditionally.
     * In most branches o, l and category are added only when >= 0, and w, h, os and memory only
     * when > 0, so a negative or zero value in protData leaves that parameter out.
     */
    private void addCommonReqParms(String protTag) {

        // Auth1 and AppAuth1 request a client-credentials grant, while Auth2 and AppAuth2 exchange
        // a stored device token; the App variants target the APP_ server set and the others the
        // reader set.
        if (protTag.equalsIgnoreCase("Auth1")) {
            setServerUri(AUTH_URL);

            addParam("grant_type", "client_credentials");
            addParam("client_id", "READER_CLIENT_ID");
            addParam("client_secret", "CLIENT_SECRET");
        } else if (protTag.equalsIgnoreCase("AppAuth1")) {
            setServerUri(APP_AUTH_URL);

            addParam("grant_type", "client_credentials");
            addParam("client_id", "APP_CLIENT_ID");
            addParam("client_secret", "CLIENT_SECRET");
        } else if (protTag.equalsIgnoreCase("AireaderRegister")) {
            setServerUri(BASE_URL);

            addParam("access_token", protData.get_access_token());
            addParam("ver", "1.0");
        } else if (protTag.equalsIgnoreCase("AppRegister")) {
            setServerUri(APP_BASE_URL);

            addParam("access_token", protData.get_app_access_token());
            addParam("ver", "1.0");
        } else if (protTag.equalsIgnoreCase("Auth2")) {
            setServerUri(AUTH_URL);

            addParam("grant_type", "device_token");
            addParam("client_id", "READER_CLIENT_ID");
            addParam("client_secret", "CLIENT_SECRET");
            addParam("device_token", protData.get_device_token());
        } else if (protTag.equalsIgnoreCase("AppAuth2")) {
            setServerUri(APP_AUTH_URL);

            addParam("grant_type", "device_token");
            addParam("client_id", "APP_CLIENT_ID");
            addParam("client_secret", "CLIENT_SECRET");
            addParam("device_token", protData.get_app_device_token());
        } else if (protTag.equalsIgnoreCase("GetPackage")) {

            // In this branch device_token is sent only when it is non-null, and current_version
            // carries the store version held in protData.
            addParam("access_token", protData.get_access_token());
            if (protData.get_device_token() != null)
                addParam("device_token", protData.get_device_token());
            addParam("ver", "1.0");
            addParam("current_version", protData.get_appStoreVersion());

        } else if (protTag.equalsIgnoreCase("Search")) {
            addHeader("accept-encoding", "gzip");

            addParam("access_token", protData.get_access_token());
            if (protData.get_device_token() != null)
                addParam("device_token", protData.get_device_token());
            addParam("ver", "1.0");
            addParam("q", protData.get_q());
            addParam("c", protData.get_c());
            if (protData.get_o() >= 0)
                addParam("o", protData.get_o());
            if (protData.get_l() >= 0)
                addParam("l", protData.get_l());
        } else if (protTag.equalsIgnoreCase("TypeAhead")) {
            addParam("access_token", protData.get_access_token());
            if (protData.get_device_token() != null)
                addParam("device_token", protData.get_device_token());
            addParam("ver", "1.0");
            addParam("q", protData.get_q());
            addParam("c", protData.get_c());
        } else if (protTag.equalsIgnoreCase("GetRank")
                || protTag.equalsIgnoreCase("GetChapterList")
                || protTag.equalsIgnoreCase("GetComment")) {

            addHeader("accept-encoding", "gzip");

            addParam("access_token", protData.get_access_token());
            if (protData.get_device_token() != null)
                addParam("device_token", protData.get_device_token());
            addParam("ver", "1.0");
            if (protData.get_o() >= 0)
                addParam("o", protData.get_o());
            if (protData.get_l() >= 0)
                addParam("l", protData.get_l());

        } else if (protTag.equalsIgnoreCase("GetOrderList")
                || protTag.equalsIgnoreCase("GetBackupBook")) {

            // Unlike the branches above, these send device_token even when it is null.
            addHeader("accept-encoding", "gzip");

            addParam("access_token", protData.get_access_token());
            addParam("device_token", protData.get_device_token());
            addParam("ver", "1.0");
            if (protData.get_o() >= 0)
                addParam("o", protData.get_o());
            if (protData.get_l() >= 0)
                addParam("l", protData.get_l());

        } else if (protTag.equalsIgnoreCase("GetBackupBookmark")) {

            addHeader("accept-encoding", "gzip");

            addParam("access_token", protData.get_access_token());
            addParam("device_token", protData.get_device_token());
            addParam("ver", "1.0");
            if (protData.get_category() >= 0)
                addParam("category", protData.get_category());
            if (protData.get_o() >= 0)
                addParam("o", protData.get_o());
            if (protData.get_l() >= 0)
                addParam("l", protData.get_l());

        } else if (protTag.equalsIgnoreCase("GetImage")) {

            addParam("access_token", protData.get_access_token());
            addParam("device_token", protData.get_device_token());
            addParam("ver", "1.0");

            addParam("imagePkgIds", protData.get_imagePkgIds());
            // With no width preset, width and height come from getImageFixWH; for example, w = 0
            // triggers the lookup, and h is then added only if the lookup gave a value above 0.
            if (protData.get_w() > 0) {
                addParam("w", protData.get_w());
            } else {
                getImageFixWH();
                addParam("w", protData.get_w());
            }

            if (protData.get_h() > 0)
                addParam("h", protData.get_h());

            if(protData.get_imageTypeIds() != null)
                addParam("imageTypeIds", protData.get_imageTypeIds());

        } else if (protTag.equalsIgnoreCase("CheckNewVersion")
                || protTag.equalsIgnoreCase("GetPackage")
                || protTag.equalsIgnoreCase("GetRecommendList")
                || protTag.equalsIgnoreCase("GetCatalog")
                || protTag.equalsIgnoreCase("GetBookDetail")
                || protTag.equalsIgnoreCase("GetGuessLike")
                ) {
            addHeader("accept-encoding", "gzip");

            addParam("access_token", protData.get_access_token());
            if (protData.get_device_token() != null)
                addParam("device_token", protData.get_device_token());
            addParam("ver", "1.0");
        } else if (protTag.equalsIgnoreCase("GetPomotionAppList")) { //推广应用列表
            // The promotion branches identify the client through _client and _ver rather than
            // through an access token.
            setServerUri(APP_BASE_URL);

            addParam("_ver", "1.0");
            addParam("_client", protData.get_client());
            if (protData.get_o() >= 0)
                addParam("o", protData.get_o());
            if (protData.get_l() >= 0)
                addParam("l", protData.get_l());
        } else if (protTag.equalsIgnoreCase("GetPomotionAppDetail")
                || protTag.equalsIgnoreCase("PurchaseApp")) {
            /* 推广应用详情 & 购买应用请求 */
            setServerUri(APP_BASE_URL);

            addParam("_ver", "1.0");
            addParam("_client", protData.get_client());
        } else if (protTag.equalsIgnoreCase("DownloadApp")) {
            setServerUri(APP_BASE_URL);

            addParam("_ver", "1.0");
            addParam("_client", protData.get_client());

            if (protData.get_w() > 0)
                addParam("w", protData.get_w());
            if (protData.get_h() > 0)
                addParam("h", protData.get_h());
            if (protData.get_os() > 0)
                addParam("os", protData.get_os());
            if (protData.get_memory() > 0)
                addParam("memory", protData.get_memory());
        } else {
            addHeader("accept-encoding", "gzip");

            addParam("access_token", protData.get_access_token());
            addParam("device_token", protData.get_device_token());
            addParam("ver", "1.0");
        }
    }

    public void setOnProtResponseParser(OnProtResponseParser ProtResponse) {
        onProtResponse = ProtResponse;
    }

    public void setRspGsonClass(Type GsonClass) {
        gsonClass = GsonClass;
    }

    public void setSaveContentPath(String savePath) {
        saveContentPath = savePath;
    }

    // 解析返回数据，解析成功且设置了saveContentPath时同时保存原始内容
    @Override
    protected boolean parseResponse(ResponseEntity response) {
        // Returns false with no error set when the buffer is null or parsing throws; a null parse
        // result instead records a business error with code 404.
        boolean ProtRsp = false;

        if (response.getContentbuf() == null) return false;

        InputStream isCache = new ByteArrayInputStream(response.getContentbuf());

        if (isCache != null) {
            Log.d(TAG, "ProtRsp length: " + response.getContentbuf().length);

            // The JsonReader only reads isCache when gsonClass is set, so otherwise the custom
            // parser receives the stream unread.
            JsonReader rsp = new JsonReader(new InputStreamReader(isCache));
            Object data = null;

            try {
                if (gsonClass != null) {
                    data = new Gson().fromJson(rsp, gsonClass);
                } else if (onProtResponse != null) {
                    data = onProtResponse.parseresponse(isCache);
                }

                // Also reached when neither gsonClass nor onProtResponse is set.
                if (data == null) {
                    setError(new LanbenorError(ProtocolErrCode.ERRCODE_BUSINESS,
                            404, "errordescription"));
                } else {
                    if (saveContentPath != null) {
                        FileUtils.writeBuf2File(saveContentPath, response.getContentbuf());
                    }
                    setResultData(data);
                    ProtRsp = true;
                }
            } catch (Exception e) {
                Logger.e(TAG, JavaUtil.getDetailFromThrowable(e));
            }
        }
        return (ProtRsp);
    }

    public void addUrlEncodedContent(String name, String value) {
        // A null value is stored as an empty string, and repeating a name replaces its value while
        // keeping its first position in the order.
        if (value == null)
            value = "";
        if (UrlEncodedMap == null) {
            UrlEncodedMap = new LinkedHashMap<String, String>();
        }
        UrlEncodedMap.put(name, value);
    }

    public void addUrlEncodedContent(String name, boolean value) {
        // The overloads convert with String.valueOf, so true becomes "true" and 2.5 becomes "2.5".
        addUrlEncodedContent(name, String.valueOf(value));
    }

    public void addUrlEncodedContent(String name, int value) {
        addUrlEncodedContent(name, String.valueOf(value));
    }

    public void addUrlEncodedContent(String name, long value) {
        addUrlEncodedContent(name, String.valueOf(value));
    }

    public void addUrlEncodedContent(String name, double value) {
        addUrlEncodedContent(name, String.valueOf(value));
    }

    public void AireaderProtGet(String protTag, int MessageCode,
                                        OnProtocolResponseListener callback) {

        addCommonReqParms(protTag);

        // Only these three tags get a response cache directory, which is created with mkdirs if
        // absent before the request goes out.
        if (protTag.equalsIgnoreCase("GetRank")
                || protTag.equalsIgnoreCase("GetRecommendList") || protTag.equalsIgnoreCase("GetCatalog")) {
            //设置缓存目录
            String cachePath = "/data/data/com.lanbenor.zlibrary.ui.android/aireader/arProt";
            setCacheDir(cachePath);
            //确保目录存在
            File cacheDir = new File(cachePath);
            if (!cacheDir.exists()) cacheDir.mkdirs();
        }
		
        // A GET carries no content type or body, so all parameters travel as query parameters.
        SendReqToServer(null, null, MessageCode, callback);
    }


    /**
     * Sends caller-supplied bytes with the given content type; a null body is only logged, nothing
     * is sent, and the callback is not invoked here.
     */
    public void AireaderProtPostUrlEncodedExt(String protTag, int MessageCode,
                                              String contentType, byte[] content, OnProtocolResponseListener callback) {

        setMethodPost();

        addCommonReqParms(protTag);

        if (content != null) {
            SendReqToServer(contentType, content, MessageCode, callback);
        } else {
            Log.e(TAG, "AireaderProtPostUrlEncodedExt post null");
        }
    }

    public void AireaderProtPostUrlEncoded(String protTag, int MessageCode,
                                           OnProtocolResponseListener callback) {
        setMethodPost();

        addHeader("Content-type", "application/x-www-form-urlencoded");

        addCommonReqParms(protTag);

        // Joins the fields as name=value pairs with each value URL-encoded; for example, q="a b"
        // and c="1" give "q=a+b&c=1". Names are appended without encoding.
        String content = null;
        if (UrlEncodedMap != null) {
            StringBuilder sb = new StringBuilder();
            Object[] keys = UrlEncodedMap.keySet().toArray();

            for (Object keyobject : keys) {
                String key = (String) keyobject;
                sb.append(key);
                sb.append("=");

                // If encoding fails, the pair is left as "name=" with an empty value and the loop
                // goes on.
                try {
                    sb.append(URLEncoder.encode(
                            UrlEncodedMap.get(key).toString(), "UTF-8").trim());
                } catch (Exception e) {
                    Logger.e(TAG, JavaUtil.getDetailFromThrowable(e));
                }

                sb.append("&");
            }

            content = sb.toString();

            // Every pair is followed by "&", so the trailing one is removed here.
            if (content.endsWith("&")) {
                content = content.replaceAll("&$", "");
            }
        }

        Log.d(TAG, "PostUrlEncoded: " + content);

        // With no fields added, the POST still goes out, only with a null body.
        if (content != null)
            SendReqToServer(CONTENT_TYPE_URLENCODED, content.getBytes(), MessageCode,
                    callback);
        else
            SendReqToServer(CONTENT_TYPE_URLENCODED, null, MessageCode,
                    callback);
    }

    public void AireaderProtPostJson(String protTag, String PostJson,
                                              int MessageCode, OnProtocolResponseListener callback) {
        setMethodPost();

        addHeader("Content-type", "application/json;charset=utf-8");

        addCommonReqParms(protTag);

        Log.d(TAG, "PostJson: " + PostJson);

        // PostJson must not be null; getBytes uses the platform default charset, which is UTF-8 on
        // Android.
        SendReqToServer(CONTENT_TYPE_JSON, PostJson.getBytes(), MessageCode, callback);
    }

    /**
     * Returns NET_MODE_NONE when no network is available, otherwise the mode reported by NetCheck.
     * On a mobile WAP connection with a non-empty proxy IP, it also stores that proxy's IP and
     * port in CmreadData.
     */
    public static int checkCurrNet(Context ctxt) {
        /* 检查网络状态，并设置默认代理 */
        int currNetMode = NetCheck.NET_MODE_NONE;

        if (NetCheck.isNetworkAvailable(ctxt)) {
            NetCheck nc = new NetCheck(ctxt, "aireader");
            if(nc.getCurrNetMode() == NetCheck.NET_MODE_MOBI_WAP && nc.getWapProxyIp() != null && nc.getWapProxyIp().length() > 0) {
                CmreadData.getInstance().setProxyIp(nc.getWapProxyIp());
                CmreadData.getInstance().setProxyPort(nc.getWapProxyPort());
            }
            currNetMode = nc.getCurrNetMode();
        }

        return currNetMode;
    }
}
