package com.lanbenor.aireader;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import com.framework.winsland.common.ConfigReader;
import com.framework.winsland.common.bean.ResponseEntity;
import com.framework.winsland.common.protocol.BaseProtocol;
import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.lanbenor.aireader.cmreadprotocol.bean.NormalMsg;
import com.lanbenor.mebsplit.CryptoUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.http.util.ByteArrayBuffer;
import org.xmlpull.v1.XmlPullParser;

@TargetApi(Build.VERSION_CODES.FROYO)
public class CmreadProtocol extends BaseProtocol {

    private static final String TAG = CmreadProtocol.class.getSimpleName();

    public static final String HOST = "client.cmread.com";

    public static final String BASE_URL = setting("CMREAD_BASE_URL", "http://client.cmread.com:80/cmread");
    /** The DRM host (sign-in and tickets), likewise a setting with the literal as its default. */
    public static final String DRM_URL = setting("CMREAD_DRM_URL", "http://dl.cmread.com:80");
    public final static String X_CHANNEL_CODE = "YOUR_CHANNEL_CODE";

    public final static String CLIENT_AGENT = "CMREAD_Android_WH_V1.73.4_121227/480*800/YOUR_CLIENT_PASSWORD";


    public final static String USER_ID = "00000";
    public final static String API_VERSION = "1.0.0";
    public final static String CLIENT_VERSION = "CMREAD_Android_WH_V1.73.4_121227";
    public final static String PASSWORD = "YOUR_CLIENT_PASSWORD";
    public final static String CONTENT_TYPE = "application/xml";
    public final static String ENCODING_TYPE = "gzip";

    CmreadData protData = CmreadData.getInstance();

    /** The setting name from System properties or the config file, else the literal host. */
    public static String setting(String name, String literal) {
        String value = ConfigReader.getInstance().getProperty(name);
        return value != null ? value : literal;
    }

    public CmreadProtocol() {
        init("");
    }

    public CmreadProtocol(String Path) {
        init(Path);
    }

    private void init(String Path) {
        super.setServerUri(BASE_URL);
        if (Path != null) super.setUripath(Path);
    }

    public void setAction(String Action) {
        super.addHeader("Action", Action);
    }

    String prot = null;

    private void addCommonReqParms(String protTag) {
        String userId = protData.get_userid();
        prot = protTag;

        if (AireaderData.getInstance().get_loginMode() == 2
                || NetCheck.getCarrier(protData.get_imsi()) != NetCheck.CMCC) {
            addHeader("x-cmread-login-type", 4);
        } else {
            if (AireaderData.getInstance().getCurrNetMode() != NetCheck.NET_MODE_MOBI_WAP) {
                addHeader("x-cmread-login-type", 2);
            }
        }

        if (AireaderData.getInstance().getCurrNetMode() == NetCheck.NET_MODE_WIFI) {
            addHeader("x-up-bear-type", "WLAN");
        }

        if (protTag.equalsIgnoreCase("drmreg")) {
            addHeader("Version", CLIENT_VERSION);
        }
        addHeader("Client-Agent", CLIENT_AGENT);

        addHeader("APIVersion", API_VERSION);
        addHeader("X-Channel-Code", X_CHANNEL_CODE);
        addHeader("Connection", "Keep-Alive");

        if (userId == null && !protTag.equalsIgnoreCase("register")
                && AireaderData.getInstance().get_loginMode() != 2
                && NetCheck.getCarrier(protData.get_imsi()) == NetCheck.CMCC) {
            userId = USER_ID;
        }
        if (userId == null)
            addHeader("ClientHash", protData.get_clienthash());
        else
            addHeader("ClientHash", protData.get_clienthash(userId));

        if (userId != null) addHeader("user-id", userId);


        if (!protTag.equalsIgnoreCase("cidticket")) {
            addHeader("encoding-type", ENCODING_TYPE);
        }
        if (CmreadData.getInstance().get_cooki() != null) {
            addHeader("Cookie", protData.get_cooki());
        }
    }

    OnProtResponseParser onProtResponse;

    public void setOnProtResponseParser(OnProtResponseParser onProtResponse) {
        this.onProtResponse = onProtResponse;
    }

    public void CmreadDftXmlParse(InputStream is) throws Exception {
        XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例

        parser.setInput(is, "UTF-8");
        int eventType = parser.getEventType();//产生第一个事件
        while (eventType != XmlPullParser.END_DOCUMENT) {//只要不是文档结束事件
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("userID")) {
                        parser.next();
                        protData.set_userid(parser.getText());
                    } else if (parser.getName().equalsIgnoreCase("msisdn")) {
                        parser.next();
                        protData.set_phonenum(parser.getText());
                    } else if (parser.getName().equalsIgnoreCase("token")) {
                        parser.next();
                        String token = CryptoUtils.decAES(parser.getText(), protData.get_aeskey());
                        Log.i(TAG, "token received");
                        protData.set_token(token);
                    } else if (parser.getName().equalsIgnoreCase("timestamp")) {
                        parser.next();
                        Log.d(TAG, "timestamp: " + parser.getText());
                        if (prot.equalsIgnoreCase("authenticate4")) {
                            protData.set_timestamp(parser.getText());
                        }
                    }
                    break;
                case XmlPullParser.TEXT:
                    break;
                case XmlPullParser.END_TAG:
                    break;
                case XmlPullParser.END_DOCUMENT:
                    break;
                default:
                    break;
            }
            eventType = parser.next();//下一个事件
        }
    }

    @Override
    protected boolean parseResponse(ResponseEntity response) {
        HashMap<String, String> Headers;
        boolean ret = true;
        boolean isGzip = false;
        long resultCode = 0;

        String rspXml = null;
        String contentType = null;

        if (response.getHearders() != null) {

            Headers = response.getHearders();
            Set<String> kset = Headers.keySet();
            Iterator<String> it = kset.iterator();
            Log.d(TAG, "================CmreadProt Rsp Header Beg =================");
            while (it.hasNext()) {
                String key = it.next();
                Log.d(TAG, key + ": " + Headers.get(key));
                if (key.equalsIgnoreCase("Encoding-Type")) {
                    isGzip = Headers.get(key).contains("gzip");
                } else if (key.equalsIgnoreCase("result-code")) {
                    resultCode = Long.parseLong(Headers.get(key));
                } else if (key.equalsIgnoreCase("Content-Length")) {
                    Long.parseLong(Headers.get(key));
                } else if (key.equalsIgnoreCase("Content-Type")) {
                    contentType = Headers.get(key);
                } else if (key.equalsIgnoreCase("Set-Cookie")) {
                    String cookie = Headers.get(key);
                    int end = cookie.indexOf(";");
                    protData.set_cooki(end >= 0 ? cookie.substring(0, end) : cookie);
                } else if (key.equalsIgnoreCase("APIVersion")) {
                    Log.d(TAG, "APIVersion: " + Headers.get(key));
                } else if (key.equalsIgnoreCase("Request-URL")) {
                    Log.d(TAG, "Request-URL: " + Headers.get(key));
                } else if (key.equalsIgnoreCase("x-result-msg")) {
                    try {
                        Log.d(TAG, "x-result-msg: " + new String(Base64.decode(Headers.get(key), Base64.DEFAULT), "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else if (key.equalsIgnoreCase("x-cmread-counter")) {
                    Log.d(TAG, "x-cmread-counter: " + Headers.get(key));
                    int counter = Integer.parseInt(Headers.get(key));
                    CmreadData.getInstance().setCouter(counter);
                } else if (key.equalsIgnoreCase("RegCode")) {
                    protData.set_regcode(Headers.get(key));
                }
            }
            Log.d(TAG, "================CmreadProt Rsp Header End =================");

            NormalMsg msg = new NormalMsg();

            msg.setResultCode(resultCode);
            setResultData(msg);
            if (resultCode == 9001L || resultCode == 9002L || resultCode == 9003L) {
                return true;
            }


            if (response.getContentbuf() != null && response.getContentbuf().length != 0) {
                try {
                    if (isGzip) {
                        try {
                            ByteArrayBuffer bab = new ByteArrayBuffer(4096);

                            InputStream is = new GZIPInputStream(new ByteArrayInputStream(response.getContentbuf()));
                            int l;
                            byte[] tmp = new byte[4096];
                            while ((l = is.read(tmp)) != -1) {
                                bab.append(tmp, 0, l);
                            }
                            is.close();
                            rspXml = new String(bab.toByteArray(), "UTF-8");
                            Log.d(TAG, "CmreadProt RspXml: " + rspXml);


                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        rspXml = new String(response.getContentbuf(), "UTF-8");
                        Log.d(TAG, "CmreadProt RspXml: " + rspXml);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                if (response.getContentbuf() != null
                        && response.getContentbuf().length > 0) {
                    InputStream isCache = new ByteArrayInputStream(
                            response.getContentbuf());
                    if (isCache == null) return false;

                    Object retObj = null;
                    if (isGzip) {
                        if (onProtResponse != null) {
                            try {
                                retObj = onProtResponse.parseresponse(new GZIPInputStream(isCache));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            setResultData(retObj);
                        } else {
                            if (contentType.toLowerCase().contains(CONTENT_TYPE)) {
                                try {
                                    CmreadDftXmlParse(new GZIPInputStream(isCache));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Log.e(TAG, "parseResponse not dispatch");
                            }
                        }
                    } else {
                        if (onProtResponse != null) {
                            retObj = onProtResponse.parseresponse(isCache);
                            setResultData(retObj);
                        } else {
                            if (contentType.toLowerCase().contains(CONTENT_TYPE)) {
                                try {
                                    CmreadDftXmlParse(isCache);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Log.e(TAG, "parseResponse not dispatch");
                            }
                        }
                    }


                }
            } else {
                if (resultCode == 0) {
                    ret = true;
                } else {
                    ret = false;
                }
            }
        } else {
            ret = false;
        }
        return ret;
    }

    public void CmreadProtGet(String protTag, int MessageCode, OnProtocolResponseListener callback) {

        //set Common Parameters.
        addCommonReqParms(protTag);
        Log.d(TAG, "CmreadProtGet Action=" + protTag);
        if (!protTag.equalsIgnoreCase("drmreg") && !protTag.equalsIgnoreCase("cidticket"))
            addHeader("Action", protTag);

        if (CmreadData.getInstance().getProxyIp() != null) {
            setProxy(CmreadData.getInstance().getProxyIp(), CmreadData.getInstance().getProxyPort());
        }
        SendReqToServer(null, null, MessageCode, callback);
    }

    public void CmreadProtPost(String protTag, String PostXml, int MessageCode, OnProtocolResponseListener callback) {

        setMethodPost();

        //set Common Parameters.
        addCommonReqParms(protTag);
        Log.d(TAG, "CmreadProtGet Action=" + protTag);
        addHeader("Action", protTag);

        if (CmreadData.getInstance().getProxyIp() != null) {
            setProxy(CmreadData.getInstance().getProxyIp(), CmreadData.getInstance().getProxyPort());
            addHeader("Host", CmreadData.getInstance().getProxyIp());
        }

        SendReqToServer(CONTENT_TYPE, PostXml.getBytes(), MessageCode, callback);
    }
}
