/*
 * Shows a splash screen that moves on to the next screen only after two things: a 3000 ms delay
 * has passed and, when needed, the account authorization chain has finished. onStart prepares the
 * local book data, posts the delayed timeout and starts the chain. Each protocol response is
 * turned into an onEvent call, which either sends the next request or posts an OK or FAIL message.
 * The main-thread handler records each message in shared fields and calls tryStartActivity, which
 * picks the next screen from those fields.
 */
package com.lanbenor.aireader.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;

import com.framework.winsland.R;
import com.framework.winsland.common.BaseActivity;
import com.framework.winsland.common.bean.LanbenorError;
import com.framework.winsland.common.protocol.BaseProtocol;
import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.framework.winsland.common.statistics.CFunctionList;
import com.umeng.analytics.MobclickAgent;
import com.lanbenor.aireader.AireaderData;
import com.lanbenor.aireader.AireaderPrefs;
import com.lanbenor.aireader.AireaderProtocol;
import com.lanbenor.aireader.BookDownload;
import com.lanbenor.aireader.CmreadData;
import com.lanbenor.aireader.MessageCode;
import com.lanbenor.aireader.NetCheck;
import com.lanbenor.aireader.protocol.AireaderAuth;
import com.lanbenor.aireader.protocol.AireaderAuth2;
import com.lanbenor.aireader.protocol.AireaderRegister;
import com.lanbenor.aireader.protocol.bean.Auth;
import com.lanbenor.aireader.protocol.bean.Register;
import com.lanbenor.aireader.service.AistoreAuthThread;
import com.lanbenor.aireader.service.CmreadAuthThread;
import com.lanbenor.aireader.service.CommonObserverService;
import com.lanbenor.android.fbreader.library.SQLiteBooksDatabase;
import com.lanbenor.fbreader.library.BooksDatabase;

import java.util.Observable;

public class LoadingActivity extends BaseActivity {
    private static final int MSG_SPLASH_TIMEOUT = 0;
    private static final int MSG_AUTH_OK        = 1;
    private static final int MSG_AUTH_FAIL      = 2;
    private static final int MSG_NO_NET         = 3;
    /**
     * Splash time in milliseconds; the next screen is never started before this delay has posted
     * MSG_SPLASH_TIMEOUT.
     */
    private static final int SPLASH_DISPLAY_DELAY = 3000;

    private static final String TAG = LoadingActivity.class.getSimpleName();
    /**
     * Read once when the class is initialised, so later changes to the login mode are not seen
     * here. The register branch of onEvent reads the mode again instead.
     */
    private static final int LoginMethod = AireaderData.getInstance().get_loginMode();
    private BooksDatabase myDatabase;

    private Handler msgHandler = null;
    private Runnable delayRun = null;

    /**
     * Set by the timeout message; tryStartActivity does nothing until this is true.
     */
    private boolean  splashTimeout = false;
    private boolean  netNotConnected = false;
    /**
     * 0 means no auth result yet, 1 means auth succeeded and 2 means auth failed; it is set only
     * by the handler.
     */
    private int      AuthState  = 0;
    /**
     * Counts retries of the first auth request. It allows at most one retry per failure run and is
     * reset when auth2 succeeds.
     */
    private int      retryAuth  = 0;
    /**
     * Set once the next screen is started, and in onDestroy, so messages still queued afterwards
     * are ignored.
     */
    private int      activityFinishFlag = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.ar_loading);
        CmreadData.getInstance().setCouter(0);
    }

    /**
     * Called after every handled message, so whichever of timeout and auth result comes last
     * triggers the switch. On a first entry, success leads to the tips screen, failure leads to
     * the shelf, and no result leads to the shelf only when there was no network; otherwise it
     * keeps waiting. On later entries it goes to the shelf as soon as the timeout fires.
     */
    private void tryStartActivity() {
        Intent intent = null;

        if (splashTimeout == true) {
            if(AireaderPrefs.getInstance().getBoolean("first_enter")) {
                if (AuthState == 1) {
                    intent = new Intent(this, FirstEnterTipsActivity.class);
                } else if (AuthState == 2) {
                    intent = new Intent(this, BookShelfActivity.class);
                    Log.e(TAG, "tryStartActivity Auth fail");
                } else {
                    if (netNotConnected == true) {
                        intent = new Intent(this, BookShelfActivity.class);
                    } else {
                        Log.d(TAG, "waiting for auth result ... ");
                    }
                }
            } else {
                intent = new Intent(this, BookShelfActivity.class);
            }
            Log.d(TAG, "tryStartActivity splashTimeout AuthState="+AuthState);
            if (intent != null) {
                CFunctionList.getInstance(getApplicationContext()).Appstart("aireader");
                startActivity(intent);
                overridePendingTransition(R.anim.slide_rightin, R.anim.slide_leftout);
                // The flag is set so that any messages still queued, such as a late auth result,
                // are dropped by the handler.
                finish();
                activityFinishFlag = 1;
            }
        }
    }

    /**
     * Needs msgHandler, which is created in onStart, so this must not run before onStart.
     */
    private void mySendMessage(int what) {
        Message message = msgHandler.obtainMessage();
        message.what = what;
        msgHandler.sendMessage(message);
    }

    protected void onStart() {
        // The local library database and the embedded shelf are only prepared on a first entry.
        // The embedded shelf is loaded once, because its flag is cleared right after.
        if(AireaderPrefs.getInstance().getBoolean("first_enter")) {
            myDatabase = SQLiteBooksDatabase.Instance();
            if(myDatabase == null){
                myDatabase = new SQLiteBooksDatabase(getApplicationContext(), "LIBRARY");
            }
            if (AireaderPrefs.getInstance().getBoolean("embeded_needload")) {
                AireaderData.getInstance().initEmbededShelf(this.getApplicationContext());
                AireaderPrefs.getInstance().setBoolean("embeded_needload",false);
            }
        }
        BookDownload.Instance().initBookList(1,getApplicationContext());
        // Created with no Looper argument, so it is bound to the main thread that runs onStart.
        // Messages posted from protocol callbacks are therefore handled on that thread, one at a
        // time. Each onStart builds a new handler, posts a fresh timeout and restarts auth.
        msgHandler = new Handler() {
            public void handleMessage(Message msg) {
                // Drops messages that arrive after the next screen is started or after onDestroy,
                // so no screen is started twice or from a destroyed activity.
                if (activityFinishFlag == 1) {
                    return;
                }
                switch (msg.what) {
                    case MSG_SPLASH_TIMEOUT:
                        Log.i(TAG,"MSG_SPLASH_TIMEOUT");
                        splashTimeout = true;
                        tryStartActivity();
                        break;
                    case MSG_AUTH_OK:
                        Log.i(TAG,"MSG_AUTH_OK");
                        AuthState = 1;
                        tryStartActivity();
                        break;
                    case MSG_AUTH_FAIL:
                        Log.i(TAG,"MSG_AUTH_FAIL");
                        AuthState = 2;
                        tryStartActivity();
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
        delayRun = new Runnable() {
            public void run() {
                mySendMessage(MSG_SPLASH_TIMEOUT);
            }
        };
        msgHandler.postDelayed(delayRun, SPLASH_DISPLAY_DELAY);

        // A nonzero result from checkCurrNet is treated as connected. Without a network, auth is
        // skipped and only the timeout can move the screen on.
        if(AireaderProtocol.checkCurrNet(this.getApplicationContext()) != 0) {
            netNotConnected = false;
            // On a first entry, responses go to the activity itself as a listener; otherwise they
            // go to protRspCallback, which forwards them to onEvent.
            if(AireaderPrefs.getInstance().getBoolean("first_enter")) {
                aireader_auth_start(LoginMethod,this);
            } else {
                aireader_auth_start(LoginMethod,protRspCallback);
            }
        } else {
            netNotConnected = true;
        }
        BookDownload.Instance().startUpMarkThread();

        Intent it = new Intent(getApplicationContext(),CommonObserverService.class);
        startService(it);

        super.onStart();
    }

    public void onDestroy() {
        activityFinishFlag = 1;
        // Drops the pending timeout so that it does not fire after the activity is gone.
        this.msgHandler.removeCallbacks(delayRun);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses and resumes the analytics session together with the activity.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    public void onUpdate(Observable observable, Object data) {
    }

    /**
     * Handles the auth (10102), register (10104) and auth2 (10103) responses. Any request it sends
     * reuses curCallback, so the whole chain reports to the listener chosen in
     * aireader_auth_start. A nonzero error code posts FAIL first, but the switch below still runs.
     */
    public void onEvent(int msgCode, boolean success, Object data, LanbenorError error) {
        if (error != null && error.getErrorCode() != 0) {
            mySendMessage(MSG_AUTH_FAIL);
        }

        // Request chain: auth (10102) -> register (10104) -> auth2 (10103)
        switch(msgCode) {
            case MessageCode.MSG_LOADING_AIREADERREGISTER:
                if (data instanceof Register) {
                    Register register = (Register)data;
                    // In login mode 2 the nickname and image package are left untouched; only the
                    // device token is saved.
                    if(AireaderData.getInstance().get_loginMode() != 2) {
                        long imgpkg  = AireaderData.getInstance().get_user_imgpkg();
                        AireaderData.getInstance().set_user_nick(register.nick_name);
                        // A new user image is flagged only when the server sends a package id that
                        // differs from the stored one. For example, with 5 stored and 7 received,
                        // the flag becomes true and 7 is stored. With 5 received, or no value, the
                        // flag is cleared.
                        if ((register.image_pkg != null) && (imgpkg != register.image_pkg)) {
                            AireaderData.getInstance().set_haveNewUserImg(true);
                            AireaderData.getInstance().set_user_imgpkg(register.image_pkg);
                        } else {
                            AireaderData.getInstance().set_haveNewUserImg(false);
                        }
                    }
                    AireaderData.getInstance().set_device_token(register.device_token);
                    new AireaderAuth2(MessageCode.MSG_LOADING_AIREADERAUTH2, curCallback);
                } else {
                    Log.e(TAG,"onEvent instance error msgCode=" + msgCode);
                    mySendMessage(MSG_AUTH_FAIL);
                }
                break;
            case MessageCode.MSG_LOADING_AIREADERAUTH2:
                if (data instanceof Auth) {
                    retryAuth = 0;
                    Auth auth = (Auth)data;
                    AireaderData.getInstance().set_access_token(auth.access_token);
                    String imsi = AireaderData.getInstance().get_imsi();
                    // The IMSI is saved only when it is non-empty, while the IMEI is always saved.
                    if (imsi != null && imsi.length() > 0) {
                        AireaderPrefs.getInstance().setString("imsi", imsi);
                    }
                    AireaderPrefs.getInstance().setString("imei",AireaderData.getInstance().get_imei());
                    // Only on later entries with a network does it start a background store auth.
                    // Carrier 1 or login mode 2 uses the Cmread auth thread instead. Both threads
                    // run apart from this screen's result.
                    if((AireaderPrefs.getInstance().getBoolean("first_enter") == false) &&
                       (NetCheck.isNetworkAvailable(getApplicationContext()))){
                        NetCheck mNet= new NetCheck(getApplicationContext(), "");
                        if((mNet.getCarrier() != 1) &&
                                (LoginMethod != 2)) {
                            AistoreAuthThread aistore_auth = new AistoreAuthThread(LoginMethod);
                            aistore_auth.start();
                        } else {
                            AireaderProtocol.checkCurrNet(this.getApplicationContext());
                            CmreadAuthThread cmread_auth = new CmreadAuthThread(null);
                            cmread_auth.start();
                        }
                    }
                    mySendMessage(MSG_AUTH_OK);
                } else {
                    // When auth2 fails, the chain starts again from auth at most once. For
                    // example, with retryAuth 0 a failure sets it to 1 and re-sends auth. If auth
                    // then fails again, retryAuth is already 1, so FAIL is posted.
                    if (retryAuth < 1) {
                        ++retryAuth;
                        new AireaderAuth(MessageCode.MSG_LOADING_AIREADERAUTH, curCallback);
                    } else {
                        mySendMessage(MSG_AUTH_FAIL);
                    }
                }
                break;
            case MessageCode.MSG_LOADING_AIREADERAUTH:
                if (data instanceof Auth) {
                    Auth auth = (Auth)data;
                    AireaderData.getInstance().set_access_token(auth.access_token);
                    // The new access token is saved before register is sent, and register's
                    // response then leads to auth2.
                    new AireaderRegister(MessageCode.MSG_LOADING_AIREADERREGISTER, curCallback);
                } else {
                    if (retryAuth < 1) {
                        ++retryAuth;
                        new AireaderAuth(MessageCode.MSG_LOADING_AIREADERAUTH, curCallback);
                    } else {
                        mySendMessage(MSG_AUTH_FAIL);
                    }
                    Log.e(TAG,"onEvent instance error msgCode=" + msgCode);
                }
                break;
            default:
                Log.e(TAG,"unknown MessageCode: " + msgCode);
                break;
        }
    }

    /**
     * Holds the listener given to aireader_auth_start; the follow-up requests in onEvent are sent
     * with it.
     */
    OnProtocolResponseListener curCallback = null;
    OnProtocolResponseListener protRspCallback = new OnProtocolResponseListener() {
        public void onProtocolResponse(BaseProtocol protocol, int result, int errCode) {
            Object obj = protocol.getResultData();
            // Turns a raw protocol response into onEvent's arguments. A failure that has no error
            // object gets a generic error. Result data that is null always counts as failure, even
            // when the protocol reported OK, so onEvent never gets a null payload marked as a
            // success.
            boolean success = result == BaseProtocol.PROTOCOL_OK;
            LanbenorError error = protocol.getError();
            if (!success && error == null) {
                error = new LanbenorError(-1, 0, "数据异常,请重新尝试!");
            }
            if (obj == null) {
                success = false;
                error = new LanbenorError(-1, 0, "服务器异常,请稍后重试!");
            }

            LoadingActivity.this.onEvent(protocol.getMessageCode(), success, obj, error);
        }
    };

    /**
     * Stored tokens let the chain skip straight to auth2, but only in login modes 0 or 2 and only
     * when both tokens are non-null and non-empty. In every other case, such as mode 1 or a
     * missing device token, the full auth, register, auth2 chain runs.
     */
    private void aireader_auth_start(int LoginMethod,OnProtocolResponseListener callback) {
        // Saved before any request is sent, so that onEvent sends the later steps to the same
        // listener.
        this.curCallback = callback;
        String access_token = AireaderData.getInstance().get_access_token();
        String device_token = AireaderData.getInstance().get_device_token();

        if (((LoginMethod == 0) || (LoginMethod == 2))
            && (access_token != null) && (access_token.length() > 0) && (device_token != null) && (device_token.length() > 0)
           ) {
            new AireaderAuth2(MessageCode.MSG_LOADING_AIREADERAUTH2, callback);
        } else {
            new AireaderAuth(MessageCode.MSG_LOADING_AIREADERAUTH, callback);
        }
    }
}
