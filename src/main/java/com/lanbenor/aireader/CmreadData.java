package com.lanbenor.aireader;

import android.util.Log;

import com.lanbenor.mebsplit.CryptoUtils;

import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;

public class CmreadData {

    private static CmreadData ourInstance = null;
    private static final String TAG = CmreadData.class.getSimpleName();

    private String cookie = null;
    private String timestamp = null;
    private String hashcode = null;
    private String user_id = null;
    private String phone_num = null;
    private String token = null;
    private String baseUrl = null;
    private String regcode = null;
    private String imsi = null;
    private String imei = null;
    private String proxyIp = null;
    private int proxyPort = 80;
    private int couter = 0;
    private LinkedHashMap<String, byte[]> cidTicketMap = null;

    private CmreadData() {
    }

    public static CmreadData getInstance() {
        if (ourInstance == null) {
            ourInstance = new CmreadData();
        }
        return ourInstance;
    }

    public String getProxyIp() {
        return proxyIp;
    }

    public void setProxyIp(String proxyIp) {
        this.proxyIp = proxyIp;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public void set_imsi(String val) {
        imsi = val;
        Log.d(TAG, "imsi=" + imsi);
    }

    public String get_imsi() {
        if (imsi == null) imsi = "000000000000000";
        return imsi;
    }

    public void set_imei(String val) {
        imei = val;
        Log.d(TAG, "imei=" + imei);
    }

    public String get_imei() {
        if (imei == null) imei = "000000000000000";
        return imei;
    }

    public void set_phonenum(String val) {
        phone_num = val;
        Log.d(TAG, "phonenum=" + phone_num);
        AireaderPrefs.getInstance().setString("cmread_msisdn", val);
    }

    public String get_phonenum() {
        return phone_num;
    }

    private final int NET_ID_NONE = 0;
    private final int NET_ID_WIFI = 1;
    private final int NET_ID_WAP = 2;
    private final int NET_ID_NET = 0;
    private int net_id = NET_ID_NET;

    public void set_activenet(int netId) {
        net_id = netId;
        Log.d(TAG, "net_id=" + net_id);
    }

    public int get_activenet() {
        return net_id;
    }

    public void set_token(String val) {
        Log.d(TAG, "set_token");
        token = val;
        AireaderPrefs.getInstance().setString("cmread_token", token);
    }

    public String get_token() {
        Log.i(TAG, "get_token");
        if (token == null) token = "";
        return token;
    }

    public void set_userid(String val) {
        user_id = val;
        Log.d(TAG, "user_id=" + user_id);
        AireaderPrefs.getInstance().setString("cmread_userid", val);
    }

    public String get_userid() {
        return user_id;
    }

    public void set_cooki(String val) {
        cookie = val;
        Log.d(TAG, "cookie updated");
    }

    public String get_cooki() {
        return cookie;
    }


    public Date StrToDate(String str, SimpleDateFormat sFormat) {
        Date date = null;
        try {
            date = sFormat.parse(str);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    public String DateToStr(Date date, SimpleDateFormat sFormat) {
        return sFormat.format(date);
    }

    public static long TimeMsOff = -1;

    public void set_timestamp(String val) {
        if (val != null) {
            timestamp = val;
            AireaderPrefs.getInstance().setString("cmread_timestamp", val);
        }
        Log.d(TAG, "timestamp=" + timestamp);
    }

    public String get_timestamp() {
        Log.d(TAG, "get_timestamp " + timestamp);
        return timestamp == null ? "19700101000000" : timestamp;
    }

    public void set_baseurl(String val) {
        baseUrl = val;
        Log.d(TAG, "baseUrl=" + baseUrl);
    }

    public String get_baseurl() {
        return baseUrl;
    }

    public void set_regcode(String val) {
        regcode = val;
        AireaderPrefs.getInstance().setString("cmread_regcode", val);
    }

    public String get_regcode() {
        return regcode;
    }


    public void remove_cidticket(String cid) {
        if (cidTicketMap != null) cidTicketMap.remove(cid);
    }

    public String get_clienthash(String UserId) {
        String val = null;
        try {
            if (UserId == null) {
                val = CryptoUtils.encBase64Md5(CmreadProtocol.CLIENT_VERSION + CmreadProtocol.PASSWORD);
            } else {
                val = CryptoUtils.encBase64Md5(CmreadProtocol.CLIENT_VERSION + UserId + CmreadProtocol.PASSWORD);
            }
            Log.d(TAG, "hashcode=" + val);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return val;
    }

    public String get_clienthash() {
        return get_clienthash(null);
    }

    public byte[] get_aeskey() {
        byte[] ret = null;
        try {
            ret = CryptoUtils.encMd5(CmreadProtocol.CLIENT_VERSION + CmreadProtocol.PASSWORD);
            Log.d(TAG, "get_aeskey");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public String gen_token() {
        byte[] val = CryptoUtils.encAES(token.getBytes(), get_aeskey());
        String ret = CryptoUtils.encBase64(val);
        Log.d(TAG, "gen_token");
        return ret;
    }

    public int getCouter() {
        Log.d(TAG, "getCouter:" + (couter + 1));
        couter++;
        return couter;
    }

    public void setCouter(int couter) {
        Log.d(TAG, "couter=" + this.couter);
        this.couter = couter;
    }

    public String gen_stoken(int counter) {
        String val = token + CmreadProtocol.PASSWORD + counter;
        String stoken = null;
        try {
            stoken = CryptoUtils.encBase64Md5(val);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "gen_stoken: " + stoken);
        return stoken;
    }

    public boolean chk_RegCode(String RegCode, String RspDigest) {
        String val = RegCode + CmreadProtocol.PASSWORD;
        String RspDigest_ = null;
        try {
            RspDigest_ = CryptoUtils.encBase64Md5(val);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        boolean ret = RspDigest_.equals(RspDigest);
        Log.d(TAG, "chk_RegCode: " + RspDigest_ + " ret=" + ret);
        return ret;
    }

    public byte[] gen_REK(String RegCode) {

        byte[] ReqDigest = null;
        String val = RegCode + CmreadProtocol.PASSWORD;

        if (get_userid() != null) val += get_userid();

        Log.d(TAG, "gen_REK input");

        try {
            ReqDigest = CryptoUtils.encMd5(val);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "gen_REK");
        return ReqDigest;
    }

    public String decAesDrm(byte[] dlTicket, byte[] password) {
        int i;
        byte[] pubKey = new byte[16];
        System.arraycopy(dlTicket, 0, pubKey, 0, pubKey.length);
        byte[] CryptoTicket = new byte[dlTicket.length - pubKey.length];
        System.arraycopy(dlTicket, pubKey.length, CryptoTicket, 0, dlTicket.length - pubKey.length);
        byte[] Ticket = CryptoUtils.decAES(pubKey, password, CryptoTicket);
        String xmlTicket = new String(Ticket);
        String ret = null;
        Log.d(TAG, "decAesDrm xmlTicket decrypted");
        i = xmlTicket.indexOf("<KeyValue>");
        if (i > 0) {
            ret = xmlTicket.substring(i);
            i = ret.indexOf("</KeyValue>");
            if (i > 0) {
                // skip the "<KeyValue>" tag (10 chars)
                ret = ret.substring(10, i);
            }
            Log.d(TAG, "decAesDrm ret extracted");
        }
        return ret;
    }

    public String gen_ReqDigest() {
        String val = CmreadProtocol.CLIENT_VERSION;
        if (get_userid() != null) val += get_userid() + CmreadProtocol.PASSWORD;
        else val += CmreadProtocol.PASSWORD;
        String ReqDigest = null;
        try {
            ReqDigest = CryptoUtils.encBase64Md5(val);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "gen_ReqDigest: " + ReqDigest);
        return ReqDigest;
    }

    public String gen_PidDigest(String Nonce, String Pid) {

        String val = "1" + Nonce + CmreadProtocol.CLIENT_VERSION;
        if (get_userid() != null) val += get_userid() + Pid + CmreadProtocol.PASSWORD;
        else val += Pid + CmreadProtocol.PASSWORD;
        String ReqDigest = null;
        try {
            ReqDigest = CryptoUtils.encBase64Md5(val);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "gen_PidDigest: " + ReqDigest);
        return ReqDigest;
    }

    public String gen_CidDigest(String Nonce, String Cid) {

        String val = "2" + Nonce + CmreadProtocol.CLIENT_VERSION;
        if (get_userid() != null) val += get_userid() + Cid + CmreadProtocol.PASSWORD;
        else val += Cid + CmreadProtocol.PASSWORD;
        String ReqDigest = null;
        try {
            ReqDigest = CryptoUtils.encBase64Md5(val);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "gen_CidDigest: " + ReqDigest);
        return ReqDigest;
    }
}
