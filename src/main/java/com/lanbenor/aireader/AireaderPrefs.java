/*
 * Wraps one Android SharedPreferences file for the reader app, and keeps the file and its editor
 * in static fields shared by every caller. init must run first: it opens either the normal or the
 * guest file, seeds default values on first entry, and resets SERIAL_CHECK. The instance returned
 * by getInstance then reads and writes that same static file, and each setter commits at once.
 */
package com.lanbenor.aireader;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanbenor.fbreader.fbreader.ScrollingPreferences;
import com.lanbenor.zlibrary.core.view.ZLView;

public class AireaderPrefs {
    private static AireaderPrefs ourInstance = null;

    /**
     * Lazily creates the single instance, which holds no state of its own because the preference
     * file and its editor are static.
     */
    public static AireaderPrefs getInstance() {
        if(ourInstance == null) {
            ourInstance = new AireaderPrefs();
        }
        return ourInstance;
    }

    static final String PREF_NAME = "aireader";
    static final String GUEST_PREF_NAME = "aireader_guest";
    /**
     * Null until init runs, and every getter and setter dereferences sp or editor, so calling them
     * before init throws NullPointerException.
     */
    static private SharedPreferences sp = null;
    static private SharedPreferences.Editor editor = null;

    public static final String FIRST_ENTER = "first_enter";
    public static final String SERIAL_CHECK = "serial_check";
    public static final String EMBEDED_NEEDLOAD = "embeded_needload";

    /* 第一次阅读 */
    public static final String FIRST_READ = "first_read";
    public static final String LAST_NO_SIM = "last_no_sim";

    static public final String IMEI = "imei";
    static public final String IMSI = "imsi";
    static public final String UP_TIME = "up_time";

    /* 业务数据 */
    public static final String CUR_FAVORITE = "cur_favorite";
    public static final String FAVORITE = "favorite";

    public static final String FAVORITE_ORIGINAL = "original";
    public static final String FAVORITE_PUBLISH = "publish";

    public static final String AIREADER_ACCESS_CODE = "aireader_access_code";
    public static final String AIREADER_DEVICE_CODE = "aireader_device_code";
    public static final String AISTORE_ACCESS_CODE = "aistore_access_code";
    public static final String AISTORE_DEVICE_CODE = "aistore_device_code";

    public static final String KEY_ANIMATION = "key_animation";

    public static final String KEY_WIFI = "key_wifi";

    public static final String KEY_USER_NICKNAME = "user_nickname";
    public static final String KEY_USER_IMG_PKG = "user_img_pkg";
    public static final String KEY_READER_LIGHT_VALUE = "reader_light_value";

    public static final String CMREAD_TIMESTAMP = "cmread_timestamp";
    public static final String CMREAD_REGCODE = "cmread_regcode";
    public static final String CMREAD_USERID = "cmread_userid";
    public static final String CMREAD_MSISDN = "cmread_msisdn";
    public static final String CMREAD_TOKEN = "cmread_token";
    public static final String CMREAD_COUNTER = "cmread_counter";

    /* 偏好设置初始化，无SIM卡时使用访客偏好空间 */
    static public void init(Context ctxt, boolean bForce, boolean bNoSim) {
        boolean firstEnter = false;
        boolean embededNeedload = false;
        String prefName;

        if (bNoSim) {
            prefName = GUEST_PREF_NAME;
        } else {
            prefName = PREF_NAME;
        }

        /* bForce为真，则表示以上下文变化处理，则新建偏好数据 */
        if (bForce || sp == null) {
            sp = ctxt.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            editor = sp.edit();
        }

        // bForce treats the call as a first entry, so defaults are rewritten into the newly opened
        // file; otherwise a missing FIRST_ENTER counts as true.
        firstEnter = bForce ? true : sp.getBoolean(FIRST_ENTER, true);
        embededNeedload = sp.getBoolean(EMBEDED_NEEDLOAD, true);

        // FIRST_ENTER is written back as true here, so these defaults are reapplied on every init
        // until something stores FIRST_ENTER as false.
        if (firstEnter) {
            editor.putBoolean(FIRST_ENTER, true);

            // A stored false is left untouched; only a missing or true value is written as true.
            if(embededNeedload)
                editor.putBoolean(EMBEDED_NEEDLOAD, true);
            editor.putBoolean(FIRST_READ, true);
            editor.putString(FAVORITE, FAVORITE_PUBLISH);

            editor.putBoolean(KEY_ANIMATION, false);
            // Besides the preference file, this also sets the reader's page-turn animation option
            // to slide.
            ScrollingPreferences.Instance().AnimationOption.setValue(ZLView.Animation.slide);

            editor.putString(KEY_USER_NICKNAME, "书糖用户");
            editor.putLong(KEY_USER_IMG_PKG, 0);
            editor.putInt(KEY_READER_LIGHT_VALUE, 0xFFFFFFFF);
        }

        // Written and committed on every init call, whether or not it is a first entry.
        editor.putBoolean(SERIAL_CHECK, false);
        editor.commit();
    }

    static public void init(Context ctxt){
        init(ctxt, false, false);
    }

    /**
     * A missing key gives false here; getInt and getLong give 0 and getString gives null, and each
     * setter commits synchronously.
     */
    public boolean getBoolean(String Key) {
        return sp.getBoolean(Key, false);
    }

    public void setBoolean(String Key, boolean bVal) {
        editor.putBoolean(Key, bVal);
        editor.commit();
    }


    public int getInt(String Key){
        return sp.getInt(Key, 0);
    }

    public void setInt(String Key, int val) {
        editor.putInt(Key, val);
        editor.commit();
    }

    public Long getLong(String Key){
        return sp.getLong(Key, 0);
    }

    public void setLong(String Key, long val) {
        editor.putLong(Key, val);
        editor.commit();
    }


    public String getString(String Key) {
        return sp.getString(Key, null);
    }

    public void setString(String Key, String value) {
        editor.putString(Key, value);
        editor.commit();
    }

    /**
     * True unless CUR_FAVORITE holds exactly "publish": a missing key or "original" both give
     * true, while "publish" gives false.
     */
    public boolean curFavoriteOrg() {
        return getString(CUR_FAVORITE) == null || !getString(CUR_FAVORITE).equals(FAVORITE_PUBLISH);
    }

}
