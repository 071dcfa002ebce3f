/*
 * Sets up crash handling, logging, DataManager and FileLoader before the subclass's own
 * onDoCreate, and tears down through onDoTerminate and then DataManager.destroy. It also listens
 * for protocol responses: onProtocolResponse fills in a missing error and passes the result to
 * sendMessage. Here sendMessage has no Handler and calls onTimer or onEvent directly on the
 * calling thread.
 */
package com.framework.winsland.common;

import android.app.Application;
import android.os.Environment;
import android.util.Log;

import com.framework.winsland.common.bean.LanbenorError;
import com.framework.winsland.common.debug.Debugger;
import com.framework.winsland.common.debug.UnhandledExceptionHandler;
import com.framework.winsland.common.log.Logger;
import com.framework.winsland.common.protocol.BaseProtocol;
import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.framework.winsland.common.protocol.ProtocolErrCode;
import com.framework.winsland.common.util.JavaUtil;

/**
 * 说明：Application基类
 * usage:
 *      BaseApplication的派生类需要implement抽象接口：
 *      onEvent(int msgType, boolean bSuccess, Object data, LanbenorError err);
 *      onDoCreate();
 *      onDoTerminate();
 *      		其中onDoCreate()和onDoTerminate()是一些App子类自己特有的构造和析构操作；
 *      		onEvent与各Activity中的onEvent一样，用于处理各种网络消息；
 */
public abstract class BaseApplication extends Application implements OnProtocolResponseListener {

	private static final String TAG = BaseApplication.class.getSimpleName();
	private static final int CWJ_HEAP_SIZE = 8388608;
	private static final String SHOW_WAITING_INFO = "正在获取数据...";
	private static final String NETWORK_ERR_INFO = "网络连接失败！";
	private static final String PARSE_ERR_INFO = "服务器返回数据格式错误，解析失败！";
	
	@Override
	public void onCreate() {
		
		Log.d(TAG, "MainApplication.onCreate()");
		super.onCreate();
		
		new UnhandledExceptionHandler();

		Logger.setLogLevel(Log.WARN);
		//外部存储未挂载时日志写入应用私有目录
		String logPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/bobome/log/bobome";
		// The external-storage path is built first and then replaced by the private files
		// directory when external storage is not mounted.
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			logPath = getFilesDir().getAbsolutePath() + "/" + "bobome";
		Logger.start(logPath);
		
		DataManager.setApplication(this);
		FileLoader.getInstance().start();
		// Runs last, so a subclass's setup can rely on the logger, DataManager and FileLoader
		// already being started.
		onDoCreate();
	}
	
	//创建函数，子类重载用来做自己特有的初始化
	public abstract void onDoCreate();
	
	
	
	//中止函数，子类重载用来Clear数据

	@Override
	public void onTerminate() {
		
		// Subclass cleanup runs before DataManager.destroy, the reverse of onCreate's order, so it
		// can still use DataManager.
		onDoTerminate();
		DataManager.destroy();
		
		super.onTerminate();
	}
	
	public abstract void onDoTerminate();
	
	public void onProtocolResponse(BaseProtocol obj, int nResult, int nErrCode) {
		
		Debugger.Assert(obj != null, "error: BaseProtocol can not be null");
		
		// Missing errors are filled in the same way as in the activity and fragment bases. Network
		// and format failures get their fixed messages, and any other code gets a generic one with
		// code -1.
		if(nResult == BaseProtocol.PROTOCOL_ERR && obj.getError() == null) {
			
			switch(nErrCode) {
			
			case ProtocolErrCode.ERRCODE_NET:
				
				obj.setError(
						new LanbenorError(ProtocolErrCode.ERRCODE_NET,
								0,
								NETWORK_ERR_INFO));
				
				break;
				
			case ProtocolErrCode.ERRCODE_RSPFMT:
				
				obj.setError(
						new LanbenorError(ProtocolErrCode.ERRCODE_RSPFMT,
								0, 
								PARSE_ERR_INFO));
				
				break;
				
			default:
				
				obj.setError(
						new LanbenorError(-1,
								0,
								"未知错误"));
				
				break;
			}
		}    	  	
		
		// There is no message queue here: sendMessage runs immediately, so onEvent executes on the
		// thread that delivered the response.
		sendMessage(obj.getMessageCode(), nResult, nErrCode, obj);
	}
	
	/**
     * 说明：处理线程消息
     */
    public abstract void onEvent(int msgType, boolean bSuccess, Object data, LanbenorError err);
	    
    /**
     * 说明：处理线程消息
     */
    
	public void sendMessage(int msgType, int arg1, int arg2, Object obj) {
		
		boolean bSuccess;
		
		// There is no MSG_UPDATE branch. Any msgType other than MSG_TIMER is treated as a protocol
		// response, and obj must be a BaseProtocol, otherwise the cast throws and the catch only
		// logs it.
		switch(msgType) {
		
		case SysMessageCode.MSG_TIMER:
                	
        	onTimer(arg1);
        	break;
        	
        default:
        	
        	try{
        		
	        	if(arg1 == BaseProtocol.PROTOCOL_OK) {
	        		
	        		bSuccess = true;
	        	}
	        	
	        	else {
	        		
	        		bSuccess = false;
	        	}
    
	        	//只要有错误就表示不成功
	        	LanbenorError err = ((BaseProtocol) obj).getError();	        	
	        	Object data = ((BaseProtocol) obj).getResultData();
	        	// err is read before the fallbacks, so null data replaces any error set just above
	        	// or by onProtocolResponse. onEvent therefore gets bSuccess true only for
	        	// PROTOCOL_OK with non-null data.
	        	if(err == null && !bSuccess){
					bSuccess = false;
					((BaseProtocol) obj).setError(
							new LanbenorError(-1,
									0,
									"数据异常,请重新尝试!"));
				}
	        	
	        	//数据为空时也表示不成功
				if(data == null){
					
					bSuccess = false;
					((BaseProtocol) obj).setError(
							new LanbenorError(-1,
									0,
									"服务器异常,请稍后重试!"));
				}
	        	
	        	onEvent(msgType, bSuccess, data, ((BaseProtocol) obj).getError());
        		
        	} catch(Throwable e) {
        		
        		// A throwing onEvent is logged and swallowed here, so the exception never reaches
        		// the caller of onProtocolResponse.
        		Logger.e(TAG, JavaUtil.getDetailFromThrowable(e));
        	}
        	
        	break;
		}
	}
	
    /**
     * Empty by default; MSG_TIMER calls arrive here with the timer id passed as arg1.
     */
    public void onTimer(int nTimerId) {}
	
}
