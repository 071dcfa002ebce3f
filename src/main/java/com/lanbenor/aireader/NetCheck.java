/*
 * Detects the phone's carrier and current connection type. The constructor reads the subscriber id
 * and maps it to a carrier through its country and network codes. It then picks that carrier's WAP
 * and NET APN names and WAP proxy address, which the getters return afterwards. getCurrNetMode
 * classifies the live connection as Wi-Fi, mobile WAP, mobile NET or none by looking at the active
 * APN name.
 */
package com.lanbenor.aireader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

public class NetCheck {

	public final static int NET_MODE_NONE = 0;
	public final static int NET_MODE_WIFI = 1;
	public final static int NET_MODE_MOBI_WAP = 2;
	public final static int NET_MODE_MOBI_NET = 3;

	public final static int CMCC = 1; //china mobile
	public final static int UNICC = 2; //china unicom
	public final static int CTCC = 3;  //china telecom

	static final String TAG = "NetCheck";
	
	final String CMWAP_APN = "CMWAP";
	final String CMNET_APN = "CMNET";
	final String UNIWAP_APN = "UNIWAP";
	final String UNINET_APN = "UNINET";
	final String CTWAP_APN = "CTWAP";
	final String CTNET_APN = "CTNET";
	final String CMWAP_PROXY_IP = "10.0.0.172";
	final String CMWAP_PROXY_PORT = "80";
	final String UNIWAP_PROXY_IP = "10.0.0.172";
	final String UNIWAP_PROXY_PORT = "80";
	final String CTWAP_PROXY_IP = "10.0.0.200";
	final String CTWAP_PROXY_PORT = "80";
	/**
	 * Prefix joined to the carrier's APN names to form WapName and NetName.
	 */
	String ApnTag = "";
	String WapApn ="";
	String NetApn ="";
	String WapName ="";
	String NetName ="";
	String WapProxyIp ="";
	String WapProxyPort = "";
	
	Context context = null; 
	String imsi = null;
	String numeric = null;
	int carrier = 0;

  public NetCheck(Context ctxt,String apnTag)
  {
  	context = ctxt;
  	ApnTag = apnTag;
    TelephonyManager mTelephonyMgr = (TelephonyManager)ctxt.getSystemService(Context.TELEPHONY_SERVICE); 
    Log.d(TAG, "get mTelephonyMgr "+mTelephonyMgr.toString());
    // Can be null, for instance without a SIM. getCarrier then returns 0.
    imsi = mTelephonyMgr.getSubscriberId();
    carrier = getCarrier(imsi);
    Log.i(TAG, "imsi: "+imsi+" carrier: "+carrier);
    
    // Carrier 0 matches no case, so the APN and proxy fields keep their empty defaults.
    switch(carrier)
    {
    	case CMCC:	
	  		WapApn = CMWAP_APN;
	  		NetApn = CMNET_APN;
	  		WapProxyIp = CMWAP_PROXY_IP;
	  		WapProxyPort = CMWAP_PROXY_PORT;
	  		break;
	  	case UNICC:
	  		WapApn = UNIWAP_APN;
	  		NetApn = UNINET_APN;
	  		WapProxyIp = UNIWAP_PROXY_IP;
	  		WapProxyPort = UNIWAP_PROXY_PORT;
	  		break;
	  	case CTCC:
	  		WapApn = CTWAP_APN;
	  		NetApn = CTNET_APN;
	  		WapProxyIp = CTWAP_PROXY_IP;
	  		WapProxyPort = CTWAP_PROXY_PORT;
	  		break;
    }
		
    WapName = ApnTag + WapApn;
    NetName = ApnTag + NetApn;
  }
  
  public String getWapProxyIp()
  {
  	return WapProxyIp;
  }
  
  public int getWapProxyPort()
  {
  	// Integer.parseInt throws NumberFormatException on the empty port left for an unknown carrier.
  	return Integer.parseInt(WapProxyPort);
  }
  
  //return 1:chinaMobile 2:chinaUnicom 3:chinaTelecom 
  public static int getCarrier(String imsi)
  {
   	int cur_carrier = 0;
		String cur_numeric = null;
		String mcc; //mobile country code
		String mnc; //mobile network code
		
		// Five digits are needed: three for the country code and two for the network code.
		if(imsi == null || imsi.length() < 5)
		{
			return 0;
		}
	
		cur_numeric = imsi.substring(0,5);
		mcc = cur_numeric.substring(0,3);
		mnc = cur_numeric.substring(3,cur_numeric.length());
		
		// A prefix of "46001" gives mcc "460" and mnc "01", which maps to UNICC. Any other country
		// code, or an unlisted network code, leaves 0.
		if(mcc.equals("460"))
		{
			if(mnc.equals("00") || mnc.equals("02") || mnc.equals("07"))
			{
				cur_carrier = CMCC;
			}
			else if(mnc.equals("01") || mnc.equals("06"))
			{
				cur_carrier = UNICC;
			}else  if(mnc.equals("03")){
				cur_carrier = CTCC;			
			}
		}
		
    	return cur_carrier;
  }
  
  /**
   * Returns true as soon as any network reports CONNECTED. It returns false when there is no
   * manager, no info array, or no connected network.
   */
  public static boolean isNetworkAvailable(Context context) 
  {
  	boolean bRet = false;

  	ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
  
  	if (cm == null) {
    		Log.i("NetWorkState", "Unavailabel");
  	} else {
      // get all network info
      NetworkInfo[] info = cm.getAllNetworkInfo();
      if (info != null) {
        for (int i = 0; i < info.length; i++) {
    			if (info[i].getState() == NetworkInfo.State.CONNECTED) {
    			  Log.i("NetWorkState", "Availabel");
    			  bRet = true;
    			  break;
    			}
  			}
  		}
    }  	

    return bRet;
  }
  
  public int getCarrier()
  {
  	return carrier;
  }
  
  String getCurApn()
  {
    ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Null when nothing is connected. In that case the method returns null.
    NetworkInfo ni = conManager.getActiveNetworkInfo();
    String curApn = null;
    if(ni != null){
      curApn = ni.getExtraInfo();
      Log.i(TAG,"apn="+curApn);
    }

      return curApn;
  }
 

	public int getCurrNetMode() 
	{
		WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
		ConnectivityManager conManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);  
		NetworkInfo wifi = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Wi-Fi wins whenever the radio is enabled and connected.
		if (wifiManager.isWifiEnabled() && wifi != null && wifi.isConnected()) 
		{
			return NET_MODE_WIFI;
		}
		NetworkInfo info = conManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);  
		// Connecting also counts, so the APN check can run before the link is fully up.
		boolean bUseMobile = info != null && info.isConnectedOrConnecting();
		if(bUseMobile)
		{
			String apn_name = getCurApn();
			String apn_l="";
			if(apn_name!=null){
					apn_l = apn_name.toLowerCase();
			}
			
			// "wap" is tested first, so "cmwap" gives WAP and "3gnet" gives NET. A name containing
			// neither, or a null APN mapped to "", falls through to NET_MODE_NONE.
			if(apn_l.contains("wap"))
			{
				return NET_MODE_MOBI_WAP; 
			}			
			else if(apn_l.contains("net"))
			{
				return NET_MODE_MOBI_NET; 
			}

		}
  	
		return NET_MODE_NONE;
	}
}
