/*
 * Holds one process-wide store of device identity, tokens, display size, request parameters and
 * the registries of running book tasks. getInstance creates the single object and init(Context)
 * fills it: it reads IMSI and IMEI, compares the IMSI with the stored one to set the login mode,
 * restores tokens from AireaderPrefs, opens the book database, loads the saved purchase records
 * and creates the storage directories. Fee-and-download tasks sit in a synchronized list keyed by
 * a book key and told apart by their UUID keys, and chapter-list downloads sit in a synchronized
 * map keyed by content id. Most getters return their defaults or null until init has run.
 */
package com.lanbenor.aireader;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.framework.lanbenor.common.util.SysInfoUtil;
import com.lanbenor.aireader.service.DownChapterListThread;
import com.lanbenor.aireader.service.PurchaseBook2SvrThread;
import com.lanbenor.aireader.ui.BookShelfActivity;
import com.lanbenor.aireader.ui.FeeAndDownloadBook;
import com.lanbenor.aireader.ui.adapter.PurchaseBookRecordList;
import com.lanbenor.android.fbreader.library.SQLiteBooksDatabase;
import com.lanbenor.fbreader.Paths;
import com.lanbenor.fbreader.library.BooksDatabase;

import java.io.File;
import java.io.FileFilter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AireaderData {
    final static private String TAG = AireaderData.class.getSimpleName();
    /**
     * Created lazily by getInstance; the constructor is private, so getInstance is the only way to
     * reach the object.
     */
    static private AireaderData ourInstance;

    /*
 		0:hasSim Validate  1:hasSim but Repeate  2:Non Sim
 	 */
    private int loginMode = 0;

    /**
     * Created once by the first init call and reused by later calls for IMSI, IMEI and screen
     * size.
     */
    private SysInfoUtil sysInfo = null;
    /**
     * Stays null until init; getCurrNetMode then reports NetCheck.NET_MODE_NONE.
     */
    private NetCheck currNetCheck = null;
    /**
     * Loaded in init from BookFilePath/purchased, replaced by an empty list when nothing is read,
     * and written back to that file after each addPurchaseBookRecord.
     */
    private PurchaseBookRecordList purchaseBookRecordList = null;
    /**
     * Time in milliseconds of the last upload check; starting at 0 lets the first check pass the
     * two-minute window.
     */
    private long PurchasedUpdateTime = 0;
    /**
     * Set to the IMEI in init.
     */
    private String guid = null;
    private boolean haveNewUserImg=false;

    private String proxyIp = null;
    private int proxyPort = 80;

    /**
     * The four tokens are mirrored into AireaderPrefs by their setters, and init reads them back
     * from there.
     */
    private String access_token = null;
    private String device_token = null;
    private String app_access_token = null;
    private String app_device_token = null;

    private String imsi = null;
    private String imei = null;

    /**
     * Reuses SQLiteBooksDatabase.Instance() when one exists, otherwise opens a new database in
     * init.
     */
    private BooksDatabase myDatabase;
    /*
        ar 使用的图片包id
   */
    private String imagePkgIds;

    /*
    ar 屏幕宽高
*/
    private int w;
    private int h;
    /*
    ar 使用的图片类型id
  */
    private String imageTypeIds;
    private String c;

    private String q;
    private int o = 0;//偏移量
    private int l;//返回列表条数
    private int category = 0;//应用分类id


    private String client;//应用市场名称
    private int os;//系统类型
    private int display_w = 0;// 屏幕宽
    private int display_h = 0;// 屏幕高





    private String Version = "1.0";//IReader版本
     /*
    APP版本
     */
    private String appStoreVersion = "1.0";

    private String model = "android";
    private String osVer="7.0";//系统版本
    private String manufactor = "LanbeNor";
    private int memory;//内存大小

    /**
     * Created lazily by setFeeAndDown. Several records may share one key and are then told apart
     * by the ContentId and ItemId parts of their UUID keys.
     */
    private List<FeeDownRecord> feeAndDownList = null;

    /**
     * Created lazily by startDownChapterList, with at most one entry per content id, so a second
     * start for the same id is ignored.
     */
    private Map<String, DownChapterLstStatus> downChapterListLst = null;

    private AireaderData() {
    }

    /**
     * Progress of one chapter-list download plus its thread; startDownChapterList creates it with
     * status 1 and both counts at 0, and setDownChapterLstStatus overwrites all three values.
     */
    class DownChapterLstStatus {
        int status;
        long curr;
        long total;
        DownChapterListThread thread;


        public DownChapterLstStatus(int status, long curr, long total, DownChapterListThread thread) {
            this.status = status;
            this.curr = curr;
            this.total = total;
            this.thread = thread;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public long getCurr() {
            return curr;
        }

        public void setCurr(long curr) {
            this.curr = curr;
        }

        public long getTotal() {
            return total;
        }

        public void setTotal(long total) {
            this.total = total;
        }

        public DownChapterListThread getThread() {
            return thread;
        }

        public void setThread(DownChapterListThread thread) {
            this.thread = thread;
        }
    }

    /**
     * Pairs a book key with its fee-and-download task.
     */
    class FeeDownRecord {
        String Key;
        FeeAndDownloadBook feeDown;

        public FeeDownRecord(String key, FeeAndDownloadBook feeDown) {
            Key = key;
            this.feeDown = feeDown;
        }


        public String getKey() {
            return Key;
        }

        public void setKey(String key) {
            Key = key;
        }

        public FeeAndDownloadBook getFeeDown() {
            return feeDown;
        }

        public void setFeeDown(FeeAndDownloadBook feeDown) {
            this.feeDown = feeDown;
        }
    }

    /**
     * Returns the first record with this key whatever its UUID key, or null when the key is null
     * or the list doesn't exist yet. Each indexed get locks the synchronized list on its own.
     */
    public FeeAndDownloadBook getFeeAndDown(String key) {
        if (null == key || null == feeAndDownList) {
            return null;
        }

        for (int i = 0; i < feeAndDownList.size(); i++) {
            FeeDownRecord rec = feeAndDownList.get(i);
            if (key.equals(rec.getKey())) {
                FeeAndDownloadBook ret = rec.getFeeDown();
                String UUID_Key = null;
                if (null != ret) {
                    UUID_Key = ret.getUUID_Key();
                }

                Log.i(TAG, "getFeeAndDown " + key + " ret " + UUID_Key);

                return ret;
            }
        }

        return null;
    }

    /**
     * Same scan as the one-key lookup, but it returns only a record whose UUID key also contains
     * subKey as described below.
     */
    public FeeAndDownloadBook getFeeAndDown(String key, String subKey) {
        if (null == key || null == feeAndDownList) {
            return null;
        }

        for (int i = 0; i < feeAndDownList.size(); i++) {
            FeeDownRecord rec = feeAndDownList.get(i);
            if (key.equals(rec.getKey())) {
                FeeAndDownloadBook ret = rec.getFeeDown();
                String UUID_Key = null;
                if (null != ret) {
                    UUID_Key = ret.getUUID_Key();
                }

                Log.i(TAG, "getFeeAndDown " + key + " ret " + UUID_Key);
                // A match needs subKey found after position 0 and ending at a '_' or at the end,
                // so a UUID key that begins with subKey does not match, nor does item 45 for item 4.
                // Records with the same key but another UUID key are skipped and the search goes on.
                if (null != UUID_Key && (UUID_Key + "_").indexOf(subKey + "_") > 0) {
                    return ret;
                }
            }
        }

        return null;
    }
    /**
     * Builds the subKey "_"+ContentId+"_"+ItemId. For ContentId 12 and ItemId 4 the subKey is
     * "_12_4", so the UUID key "abc_12_4" matches ("_12_4_" is found at index 3 of "abc_12_4_")
     * and "abc_12_45" does not.
     */
    public FeeAndDownloadBook getFeeAndDown(String key, long ContentId, long ItemId) {

        return getFeeAndDown( key, "_"+ContentId+"_"+ItemId);

    }
    /**
     * Removes every record with this key. The index advances only when nothing was removed,
     * because a removal shifts the following records down into slot i.
     */
    public void clearFeeAndDown(String key) {
        if (null == key || null == feeAndDownList) {
            return ;
        }

        int i=0;
        while (i < feeAndDownList.size()) {
            FeeDownRecord rec = feeAndDownList.get(i);

            if (key.equals(rec.getKey())) {
                FeeAndDownloadBook ret = rec.getFeeDown();
                String UUID_Key = null;
                if (null != ret) {
                    UUID_Key = ret.getUUID_Key();
                }

                Log.i(TAG, "getFeeAndDown " + key + " ret " + UUID_Key);

                feeAndDownList.remove(i);
            }else {
                i++;
            }
        }
    }
    /**
     * Removes only the first record whose key and ContentId/ItemId pair match, using the same
     * substring test as getFeeAndDown. It returns right after the removal, so the for loop never
     * steps past a shifted element.
     */
    public void clearFeeAndDown(String key, long ContentId, long ItemId) {
        if (null == key || null == feeAndDownList) {
            return ;
        }

        for (int i = 0; i < feeAndDownList.size(); i++) {
            FeeDownRecord rec = feeAndDownList.get(i);
            if (key.equals(rec.getKey())) {
                FeeAndDownloadBook ret = rec.getFeeDown();
                String UUID_Key = null;
                if (null != ret) {
                    UUID_Key = ret.getUUID_Key();
                }

                Log.i(TAG, "getFeeAndDown " + key + " ret " + UUID_Key);
                String subKey="_"+ContentId+"_"+ItemId;
                if (null != UUID_Key && (UUID_Key + "_").indexOf(subKey + "_") > 0) {
                    Log.i(TAG, "clearFeeAndDown " + key + " ret " + UUID_Key);
                    feeAndDownList.remove(i);
                    return;
                }
            }
        }
    }
    /**
     * feeAndDown must be non-null, because its UUID key is read for the log before any check.
     */
    public void setFeeAndDown(String key, FeeAndDownloadBook feeAndDown) {
        if (null == feeAndDownList) {

            feeAndDownList = Collections.synchronizedList(new ArrayList<FeeDownRecord>());
        }

        Log.i(TAG, "setFeeAndDown " + key + " feeAndDown " + feeAndDown.getUUID_Key());
        /*已存在该本书则不再启动*/


        String uuidKey=feeAndDown.getUUID_Key();
        // The subKey runs from the first '_' of the UUID key to its end, so "abc_12_4" gives
        // "_12_4". A non-null UUID key is expected to contain '_', because indexOf returns -1
        // otherwise and substring(-1) throws. When a record with the same key already holds that
        // subKey, nothing is added and the task is not started. A null UUID key skips this check.
        if(null!=uuidKey){
            int idx= uuidKey.indexOf('_');
            String subKey=uuidKey.substring(idx);
            if(null!= getFeeAndDown(key, subKey)) {
                Log.i(TAG, "setFeeAndDown " + key + " fail!");
                return;
            }
        }

        feeAndDownList.add(new FeeDownRecord(key, feeAndDown));

        // The task is started only after it is in the list, so lookups made while it runs can find
        // it.
        feeAndDown.start();
    }
    /**
     * A null id is logged and ignored. A new thread is created only when no entry exists for the
     * id.
     */
    public void startDownChapterList(String ContentId){
        if(ContentId==null){
            Log.e(TAG,"startDownChapterList parm is null");
            return;
        }
        if(null==downChapterListLst){
            downChapterListLst=Collections.synchronizedMap(new HashMap<String, DownChapterLstStatus>());
        }
       DownChapterLstStatus downChapterLstStatus= downChapterListLst.get(ContentId);
        if(null==downChapterLstStatus){
            DownChapterListThread thread=new DownChapterListThread(ContentId);
            // The entry is put in the map before the thread starts, so from that point a lookup by
            // this id finds it.
            downChapterListLst.put(ContentId,new DownChapterLstStatus(1,0,0,thread));
            thread.start();
        }else {
            Log.i(TAG,"DownChapterListThread ContentId:"+ContentId+"had start");
        }
    }

    /**
     * Returns null when no chapter-list download has ever been started or when the id has no
     * entry.
     */
    public DownChapterLstStatus getDownChapterLstStatus(String ContentId) {
        if(null!=downChapterListLst){
            return downChapterListLst.get(ContentId);

        }else{
            return null;
        }
    }
    /**
     * Updates the entry in place; ids without an entry are ignored.
     */
    public boolean setDownChapterLstStatus(String ContentId,int status,long curr,long total){
        if(null!=downChapterListLst){
          DownChapterLstStatus cur=  downChapterListLst.get(ContentId);
            if(null!=cur){
                cur.setStatus(status);
                cur.setCurr(curr);
                cur.setTotal(total);
            }
        }
        return false;
    }
    /**
     * Only removes the map entry; the thread itself is not touched here. After removal,
     * startDownChapterList for the same id creates a new thread.
     */
    public void cancelDownChapterLst(String ContentId){
        if(null!=downChapterListLst){
            DownChapterLstStatus cur=  downChapterListLst.get(ContentId);
            if(null!=cur){
                downChapterListLst.remove(ContentId);
            }
        }
    }
    // static method for initializing

    public static final String CacheDir = "/sdcard/Books/arProt";

    /**
     * Lazily creates the single instance on first call.
     */
    static public AireaderData getInstance() {
        if (ourInstance == null) {
            ourInstance = new AireaderData();
        }

        return ourInstance;
    }

    /**
     * Expected to run before code that relies on the identity, token, database or purchase fields.
     */
    public void init(Context ctxt) {

        if (sysInfo == null) {
            sysInfo = new SysInfoUtil(ctxt);
        }
       String cur_imsi = sysInfo.getIMSI();
       String cur_imei = sysInfo.getIMEI();

        set_imei(cur_imei);
        set_imsi(cur_imsi);

        // The same IMEI and IMSI are also handed to CmreadData.
        CmreadData.getInstance().set_imei(sysInfo.getIMEI());
        CmreadData.getInstance().set_imsi(sysInfo.getIMSI());
        getInstance().get_imsi();


        // Records whether this start has no IMSI; a null or empty IMSI both count.
        if(  cur_imsi== null ||cur_imsi.length()== 0 ){
        	//特殊情况没sim卡
        	AireaderPrefs.getInstance().setBoolean("last_no_sim", true);
        }
        else {
        	AireaderPrefs.getInstance().setBoolean("last_no_sim", false);

        }
        // The previous IMSI must be read before the next step stores the current one, or the
        // comparison below would always see the same value.
        String last_imsi = AireaderPrefs.getInstance().getString("imsi");
        if (cur_imsi != null && cur_imsi.length() > 0) {
            AireaderPrefs.getInstance().setString("imsi", cur_imsi);
        }
        // loginMode is 0 when no IMSI was stored before or the same SIM is present, 1 when a
        // different IMSI is found, and 2 when there is no IMSI. An empty but non-null IMSI does
        // not take this branch and is compared like any other value.
        if(cur_imsi==null){
            AireaderData.getInstance().set_loginMode(2);
            if(!AireaderPrefs.getInstance().getBoolean("last_no_sim")){
            	AireaderPrefs.getInstance().init(ctxt,true,true);
            }
        }
        else if (last_imsi == null || last_imsi.length() == 0 ) {
            AireaderData.getInstance().set_loginMode(0);
        }
        //非同一个sim卡

        else if (!last_imsi.equalsIgnoreCase(cur_imsi)  ) {
            AireaderData.getInstance().set_loginMode(1);
            AireaderPrefs.getInstance().init(ctxt,true,false);
            SQLiteBooksDatabase.SQLiteDeleteBooksDatabase(ctxt);
        } else {
            AireaderData.getInstance().set_loginMode(0);
        }

        // The version name of the installed package becomes appStoreVersion.
        PackageManager manager = ctxt.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(ctxt.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "versionName:" + info.versionName);
        set_appStoreVersion(info.versionName);

        // The IMEI doubles as the guid.
        set_guid(sysInfo.getIMEI());
        setDisplay_w(sysInfo.getWidth());
        setDisplay_h(sysInfo.getHeight());
        Log.d(TAG, "IMEI:" + get_imei());
        Log.d(TAG, "IMSI:" + get_imsi());
        Log.d(TAG, "Resolution:" + getDisplay_w() + "x" + getDisplay_h());


        String val;

        // Each token is read from prefs and passed through its setter, which writes the same value
        // back to prefs and logs the call.
        access_token = AireaderPrefs.getInstance().getString("aireader_access_code");
        set_access_token(access_token);

        device_token = AireaderPrefs.getInstance().getString("aireader_device_code");
        set_device_token(device_token);

        app_access_token = AireaderPrefs.getInstance().getString("aistore_access_code");
        set_app_access_token(app_access_token);

        app_device_token = AireaderPrefs.getInstance().getString("aistore_device_code");
        set_app_device_token(app_device_token);

        // The stored CMRead values are copied into CmreadData only when present, so a missing key
        // leaves its current value alone.
        val = AireaderPrefs.getInstance().getString("cmread_userid");
        if (val != null) {
        	CmreadData.getInstance().set_userid(val);
        }

        val = AireaderPrefs.getInstance().getString("cmread_regcode");
        if (val != null) {
            CmreadData.getInstance().set_regcode(val);
        }

        val = AireaderPrefs.getInstance().getString("cmread_timestamp");
        if (val != null) {
        	CmreadData.getInstance().set_timestamp(val);
        }

         val = AireaderPrefs.getInstance().getString("cmread_token");
        if (val != null) {
        	CmreadData.getInstance().set_token(val);
        }

        currNetCheck = new NetCheck(ctxt,"aireader");

        myDatabase = SQLiteBooksDatabase.Instance();
        if (myDatabase == null)
            myDatabase = new SQLiteBooksDatabase(ctxt, "LIBRARY");

        // Restores the purchase records saved by addPurchaseBookRecord; a failed or missing read
        // starts an empty list.
        purchaseBookRecordList 	=(PurchaseBookRecordList)FileUtils.readObject(BookShelfActivity.BookFilePath+"/purchased");
        if(purchaseBookRecordList==null)
        	purchaseBookRecordList=new PurchaseBookRecordList();

        // Creates the book image, cover and file directories, the app icon and app package
        // directories and the cache directory whenever they are missing.
        File dir=new File(BookShelfActivity.BookImagePath);
        if(!dir.exists()){
        	dir.mkdirs();
        }
        File dir2=new File(BookShelfActivity.BookCoverPath);
        if(!dir2.exists()){
        	dir2.mkdirs();
        }
        File dir3=new File(BookShelfActivity.BookFilePath);
        if(!dir3.exists()){
        	dir3.mkdirs();
        }
        File dir4=new File(BookShelfActivity.AppIconPath);
        if(!dir4.exists()){
            dir4.mkdir();
        }
        File dir5=new File(BookShelfActivity.AppSoftPath);
        if(!dir5.exists()){
            dir5.mkdir();
        }
        File cacheDir=new File(CacheDir);
        if(!cacheDir.exists()){
        	cacheDir.mkdirs();
        }
        // Runs the throttled purchase upload check at the end of each init.
        checkAndUploadPurchased();
    }

    /**
     * Runs at most once per two minutes (2*60*1000 = 120000 ms). For example, with the last check
     * at 1,000,000 ms and now at 1,100,000 ms, the 100,000 ms gap is below the window and nothing
     * happens. A PurchaseBook2SvrThread is created only when the record list holds at least one
     * record.
     */
    public void checkAndUploadPurchased(){
    	long nowTime=new Date().getTime();
    	if(nowTime-PurchasedUpdateTime>=2*60*1000){
    		if(purchaseBookRecordList!=null&&
    				purchaseBookRecordList.getPurchaseBookRecordList()!=null&&
    				purchaseBookRecordList.getPurchaseBookRecordList().size()>0)
    			new PurchaseBook2SvrThread();
        		PurchasedUpdateTime=nowTime;
    	}
    }
    public PurchaseBookRecordList getPurchaseBookRecordList() {
		return purchaseBookRecordList;
	}

	/**
	 * Adds the record, then saves the whole list to BookFilePath/purchased and returns the result
	 * of that save.
	 */
	public boolean addPurchaseBookRecord(long book_id,long item_id,long feeKey,int feeMode) {
		if(purchaseBookRecordList==null)
			purchaseBookRecordList=new PurchaseBookRecordList();
		purchaseBookRecordList.add(book_id, item_id, feeKey, feeMode);
    	return FileUtils.saveObject(BookShelfActivity.BookFilePath+"/purchased", purchaseBookRecordList);
	}

	/**
	 * Delegates to the NetCheck created in init.
	 */
	public int  getCurrNetMode() {
        return currNetCheck != null ? currNetCheck.getCurrNetMode() : NetCheck.NET_MODE_NONE;

    }

    public String getVersion() {
        return Version;
    }

    public void setVersion(String version) {
        Version = version;
    }

    public int getDisplay_w() {
        return display_w;
    }

    public void setDisplay_w(int display_w) {
        this.display_w = display_w;
    }

    public int getDisplay_h() {
        return display_h;
    }

    public void setDisplay_h(int display_h) {
        this.display_h = display_h;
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


    /**
     * Each token setter stores the value in this object and under its prefs key, so a later init
     * restores it.
     */
    public void set_access_token(String val) {
        access_token = val;
        AireaderPrefs.getInstance().setString("aireader_access_code", val);
        Log.d(TAG, "set_access_token");
    }

    public String get_access_token() {
        return access_token;
    }

    public void set_device_token(String val) {
        device_token = val;
        AireaderPrefs.getInstance().setString("aireader_device_code", val);
        Log.d(TAG, "set_device_token");
    }

    public String get_device_token() {
        return device_token;
    }

    public void set_app_access_token(String val) {
        app_access_token = val;
        AireaderPrefs.getInstance().setString("aistore_access_code", val);
        Log.d(TAG, "set_app_access_token");
    }

    public String get_app_access_token() {
        return app_access_token;
    }

    public void set_app_device_token(String val) {
        app_device_token = val;
        AireaderPrefs.getInstance().setString("aistore_device_code", val);
        Log.d(TAG, "set_app_device_token");
    }

    public String get_app_device_token() {
        return app_device_token;
    }


    /**
     * The nickname is kept only in prefs, never in a field.
     */
    public void set_user_nick(String name) {
        AireaderPrefs.getInstance().setString("user_nickname", name);
        Log.d(TAG, "set_user_nick:" + name);
    }

    public String get_user_nick() {
        return AireaderPrefs.getInstance().getString("user_nickname");
    }


    /**
     * Like the nickname, the image package id is kept only in prefs.
     */
    public void set_user_imgpkg(Long imgpkg) {
        AireaderPrefs.getInstance().setLong("user_img_pkg", imgpkg);
        Log.d(TAG, "set_user_imgpkg:" + imgpkg);
    }

    public Long get_user_imgpkg() {
        return AireaderPrefs.getInstance().getLong("user_img_pkg");
    }
    /**
     * Held in memory only, so it is false again after a restart.
     */
    public void set_haveNewUserImg(boolean f) {
        haveNewUserImg = f;
    }

    public boolean get_haveNewUserImg() {
        return haveNewUserImg;
    }
    /**
     * Not persisted here; init stores the IMSI in prefs under "imsi" separately.
     */
    public void set_imsi(String val) {
        imsi = val;
        Log.d(TAG, "set_imsi:" + imsi);
    }

    public String get_imsi() {
        return imsi;
    }

    public void set_guid(String val) {
        guid = val;
        Log.d(TAG, "set_guid:" + guid);
    }

    public String get_guid() {
        return guid;
    }



    /**
     * Set by init from the SIM comparison: 0, 1 or 2 as described in the field comment.
     */
    public void set_loginMode(int mode) {
        loginMode = mode;
        Log.d(TAG, "set_loginMode:" + mode);
    }

    public int get_loginMode() {
        return loginMode;
    }

    public void set_appStoreVersion(String val) {
        appStoreVersion = val;
    }

    public String get_appStoreVersion() {
        return appStoreVersion;
    }

    public void set_model(String val) {
        model = val;
    }

    public String get_model() {
        return model;
    }

    public void set_osVer(String val) {
        osVer = val;
    }

    public String get_osVer() {
        return osVer;
    }


    /**
     * imageTypeId must be a decimal number, because Integer.parseInt throws NumberFormatException
     * otherwise. Each of the three width ranges returns the same values: 480 for ids 6 and 10, 100
     * for 11, 116 for 8, 75 for 9 and 89 for any other id.
     */
    public int getImageFixWidth(String imageTypeId) {
    	int imgId=Integer.parseInt(imageTypeId);
	   if(AireaderData.getInstance().getDisplay_w()<=240){
			switch (imgId) {
			case 6:
				return 480;

			case 11:
				return 100;	
			case 10:
				return 480;
			case 8:
				return 116;
			case 9:
				return 75;
			default:
				return 89;
			}
	   }else if(AireaderData.getInstance().getDisplay_w()>=480){
			switch (imgId) {
			case 6:
				return 480;
			case 11:
				return 100;	
			case 10:
				return 480;
			case 8:
				return 116;
			case 9:
				return 75;
			default:
				return 89;
			}
		   
	   }else{
			switch (imgId) {
			case 6:
				return 480;
			case 11:
				return 100;	
			case 10:
				return 480;
			case 8:
				return 116;
			case 9:
				return 75;
			default:
				return 89;
			}	   
	   }
    }

    /**
     * Follows the same layout as the width lookup: 800 for id 6, 227 for 10, 100 for 11 and 9, 155
     * for 8 and 118 otherwise. Id 8, for example, gives a fixed size of 116 by 155.
     */
    public int getImageFixHeight(String imageTypeId) {
    	int imgId=Integer.parseInt(imageTypeId);
	   if(AireaderData.getInstance().getDisplay_w()<=240){
           switch (imgId) {
               case 6:
                   return 800;
               case 10:
                   return 227;
               case 11:
                   return 100;
               case 8:
                   return 155;
               case 9:
                   return 100;
               default:
                   return 118;
           }
	   } else	if(AireaderData.getInstance().getDisplay_w()>=480){
            switch (imgId) {
                case 6:
                    return 800;
                case 10:
                    return 227;
                case 11:
                    return 100;
                case 8:
                    return 155;
                case 9:
                    return 100;
                default:
                    return 118;
            }

       }else{
           switch (imgId) {
               case 6:
                   return 800;
               case 10:
                   return 227;
               case 11:
                   return 100;
               case 8:
                   return 155;
               case 9:
                   return 100;
               default:
                   return 118;
           }

       }
        
    }

    /**
     * Unlike set_imsi, this setter also stores the value in prefs under "imei".
     */
    public void set_imei(String val) {
        imei = val;
        AireaderPrefs.getInstance().setString("imei", val);

        Log.d(TAG, "set_imei:" + imei);
    }

    public String get_imei() {
        return imei;
    }

    public void set_manufactor(String val) {
        manufactor = val;
    }

    public String get_manufactor() {
        return manufactor;
    }


    public void set_q(String q) {
        this.q = q;
    }

    public String get_q() {
        return q;
    }


    public void set_c(String c) {
        this.c = c;
    }

    public String get_c() {
        return c;
    }

    public void set_o(int o) {
        this.o = o;
    }

    public int get_o() {
        return o;
    }

    public void set_l(int l) {
        this.l = l;
    }

    public int get_l() {
        return l;
    }


    public void set_imagePkgIds(String imagePkgIds) {
        this.imagePkgIds = imagePkgIds;
    }

    public String get_imagePkgIds() {
        return imagePkgIds;
    }

    public void set_w(int w) {
        this.w = w;
    }

    public int get_w() {
        return w;
    }

    public void set_h(int h) {
        this.h = h;
    }

    public int get_h() {
        return h;
    }

    public void set_imageTypeIds(String imageTypeIds) {
        this.imageTypeIds = imageTypeIds;
    }

    public String get_imageTypeIds() {
        return imageTypeIds;
    }

    public void set_client(String val) {
        client = val;
    }

    public String get_client() {
        return client;
    }

    public void set_os(int os) {
        this.os = os;
    }

    public int get_os() {
        return os;
    }

    public void set_memory(int memory) {
        this.memory = memory;
    }

    public int get_memory() {
        return memory;
    }

    public void set_category(int category) {
        this.category = category;
    }

    public int get_category() {
        return category;
    }


    public BooksDatabase getMyDatabase() {
        return myDatabase;
    }

    public void setMyDatabase(BooksDatabase myDatabase) {
        this.myDatabase = myDatabase;
    }



	/**
	 * Registers each .yzl or .yzl1 file found in the embed folder of the main book directory as a
	 * shelf book that uses one shared default cover. myDatabase must be set first, for example by
	 * init.
	 */
	public void initEmbededShelf(Context ctxt) {
		Log.i(TAG, "initEmbededShelf");
		String coverPath="";
		coverPath=Paths.mainBookDirectory()+"/bookcover/listbook_normal.png";
		String embededBooksPath = Paths.mainBookDirectory()+"/embed";
		File f = new File(embededBooksPath);
		// The extension test is made on the lower-cased name, so "Story.YZL1" is accepted too;
		// listFiles returns null when the folder is missing, and the loop is then skipped.
		File[] files = f.listFiles(new FileFilter() {

			@Override
			public boolean accept(File file) {
				final String lcFilename = file.getName().toLowerCase();
				return lcFilename.endsWith(".yzl") || lcFilename.endsWith(".yzl1");
			}
		});
		if (files != null && files.length>0) {
			final int count = files.length;
			for (int i = 0; i < count; ++i) {
				File file= files[i];
		          final String filename = file.getName();
		          // The title is the name up to the last dot, so "story.yzl1" is stored as
		          // "story"; the filter guarantees that a dot exists.
		          final int index = filename.lastIndexOf('.');
		          final URI uri = file.toURI();
			      // The file URI is stored as the book location together with the file size in
			      // bytes.
			      long ret = myDatabase.insertYzlBookInfo(file.getName(),filename.substring(0, index),0, 0,coverPath,
				        		  file.length(), uri.toString(), 0, "","11");
			    	Log.d("TAG", "initEmbededShelf insertYzlBookInfo ret " + ret);
				}
		}

		
	}

}
