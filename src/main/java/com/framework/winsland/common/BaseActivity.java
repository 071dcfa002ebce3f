/*
 * Gives each subclassing Activity one message loop that routes three kinds of input to subclass
 * callbacks: observer updates go to onUpdate, timer ticks go to onTimer, and protocol responses go
 * to onEvent with a success flag, result data and an error. update and onProtocolResponse only
 * post messages through sendMessage, and the private handler dispatches them on its looper. Timers
 * are tracked in timerList from onCreate until onDestroy. An exit broadcast receiver registered in
 * onCreate finishes the activity, and onDestroy unregisters it.
 */
package com.framework.winsland.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.framework.winsland.common.bean.LanbenorError;
import com.framework.winsland.common.debug.Debugger;
import com.framework.winsland.common.log.Logger;
import com.framework.winsland.common.protocol.BaseProtocol;
import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.framework.winsland.common.protocol.ProtocolErrCode;
import com.framework.winsland.common.timer.TimerMgr;
import com.framework.winsland.common.timer.TimerNode;
import com.framework.winsland.common.util.JavaUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 说明：Activity基类。业务逻辑层Activity类从BaseActivity继承。该类接收与Activity
 *      作用相关的消息并加以处理，实现两个抽象接口onEvent和onUpdate，其他Activity派
 *      生类需要实现这两个接口。该类提供了一个Timer的抽象工具类，实现了一个多线程同步
 *      处理窗口消息的机制，Activity类可重载此类以方便处理其他消息。
 */
public abstract class BaseActivity extends Activity implements Observer, SendMessageIF, OnProtocolResponseListener {
	
	private static final String TAG = BaseActivity.class.getSimpleName();
	private static final String NETWORK_ERR_INFO = "网络连接失败！";
	private static final String PARSE_ERR_INFO = "服务器返回数据格式错误，解析失败！";
	private BroadcastReceiver exitReceiver;

	//-------------------Tiemr相关变量-----------------------
	
	/** 定时器容器 */
	private List<TimerNode> timerList;
	
	/**
	 * Action that registerExitReceiver listens for; broadcasting an intent with it finishes any
	 * instance whose onCreate has run and whose onDestroy has not.
	 */
	private final String ACTION_EXIT_APP = "com.lanbenor.sendBroadcast.exitApp";
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The list exists only from here on, so startTimer, killTimer and clearAllTimer must not
		// be called before onCreate.
		timerList = new ArrayList<TimerNode>();
		
		registerExitReceiver();
	}
	
	/**
	 * 说明：在onDestroy中清除所有的定时器并注销退出广播接收器，需要继承此类
	 *      的子类自己在自己的onDestroy方法中实现删除观察者类的功能。
	 */
	protected void onDestroy() {
		
		// Tracked timers are cancelled first. The receiver registered in onCreate is unregistered
		// here as its pair; unregistering one that was never registered would throw.
		clearAllTimer();
		unregisterReceiver(exitReceiver);
		super.onDestroy();
	}
	
	public abstract void onUpdate(Observable o, Object arg);
	
	/**
	 * Posts instead of calling onUpdate, so onUpdate runs on the handler's looper whatever thread
	 * notified the observer. The Observable passed in is not forwarded; onUpdate receives
	 * ObSender.getInstance() instead.
	 */
	public void update(Observable o, Object arg) {
		
		sendMessage(SysMessageCode.MSG_UPDATE, 0, 0, arg);
	}
	
	/**
	 * The no-argument Handler constructor runs during instance construction, so it binds to the
	 * looper of the constructing thread, and every handleMessage call runs there.
	 */
	private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	
            switch(msg.what) { 
            
            case SysMessageCode.MSG_UPDATE:
            	
            	onUpdate(ObSender.getInstance(), msg.obj);
            	
            	break;
            	
            case SysMessageCode.MSG_TIMER:
            	
            	onTimer(msg.arg1);
            	
            	break;
            	
            // Any other what is treated as a protocol response: msg.obj must be a BaseProtocol and
            // arg1 carries nResult. Any other obj makes the cast throw, the catch below only logs
            // it, and onEvent is not called.
            default:
            	
            	try{
            		
                	boolean bSuccess;
                	
                	// Success starts from the result code alone: PROTOCOL_OK gives true and
                	// anything else gives false.
                	if(msg.arg1 == BaseProtocol.PROTOCOL_OK) {
                		
                		bSuccess = true;
                	}
                	
                	else {
                		
                		bSuccess = false;
                	}
                	
                	// The error is read once, before the fallbacks below. A failed result with no
                	// error gets a generic retry message, and null data then forces failure and
                	// replaces whatever error is set. For example, a network failure whose data is
                	// null reaches onEvent with the server-error message, not the network one.
                	LanbenorError err = ((BaseProtocol) msg.obj).getError();
                	Object data = ((BaseProtocol) msg.obj).getResultData();
                	
                	//只要有错误就表示不成功
                	if(err == null && !bSuccess){
                		
    					((BaseProtocol) msg.obj).setError(
    							new LanbenorError(-1,
    									0,
    									"数据异常,请重新尝试!"));
    				}
                	
                	//数据为空时也表示不成功
                	if(data == null){
                		
    					// Null data overrides even a PROTOCOL_OK result, so onEvent sees bSuccess
    					// true only when arg1 was PROTOCOL_OK and data is non-null.
    					bSuccess = false;
    					((BaseProtocol) msg.obj).setError(
    							new LanbenorError(-1,
    									0,
    									"服务器异常,请稍后重试!"));
    				}
                	
                	// The error is read again so onEvent gets whichever error the steps above left
                	// in place.
                	onEvent(msg.what, bSuccess, data, ((BaseProtocol) msg.obj).getError());
            		
            	} catch(Throwable e) {
            		
            		// Any Throwable from the casts or from onEvent is logged and swallowed, so the
            		// handler keeps processing later messages.
            		Logger.e(TAG, JavaUtil.getDetailFromThrowable(e));
            	}
            	
            	break;
            }

            super.handleMessage(msg);
        }
    };
    
    /**
     * 说明：处理线程消息
     */
    public abstract void onEvent(int what, boolean bSuccess, Object data, LanbenorError err);
    
    /**
     * 说明：协议层回调函数的接口实现。将消息存入消息队列，消息的真正处理在handle函数中。
     * 		必须以消息的形式处理该函数，保证在主线程中处理，从而规避线程安全的问题。
     */
    public void onProtocolResponse(BaseProtocol obj, int nResult, int nErrCode) {
    	
    	Debugger.Assert(obj != null, "error: BaseProtocol can not be null");
    	
    	// An error is filled in only when the protocol failed and none is set yet; the message is
    	// chosen by nErrCode, and any unlisted code maps to -1. An error the protocol already set
    	// is kept.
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
    	
    	// Posted with what set to the protocol's message code, arg1 = nResult and arg2 = nErrCode.
    	// A message code equal to MSG_UPDATE or MSG_TIMER would be routed to those branches
    	// instead of onEvent.
    	sendMessage(obj.getMessageCode(), nResult, nErrCode, obj);
    }
    
    /**
     * 说明：事件响应函数，子类重载这些函数响应时间。
     */
    public void onTimer(int nTimerId) {}
    
	/**
	 * 说明：发消息到消息队列
	 * 输入参数：msgType消息的标识；arg1和arg2根据实际的需要传入参数；
	 * 		obj可以传入任意对象，也可以为空
	 */
	public boolean sendMessage(int msgType, int arg1, int arg2, Object obj) {
		
	    // obtainMessage takes a Message from the shared pool. The returned boolean is
	    // Handler.sendMessage's result, which is false once the looper is quitting.
	    Message msg = handler.obtainMessage(msgType, arg1, arg2, obj);
	    
		return handler.sendMessage(msg);
	}
    
    /**
     * 说明：开始一个定时器，若定时器已存在则不重复开启定时器
     */
    public void startTimer(int timerId, long delay, Object obj) {
    	
    	int nTimerCount = timerList.size();
    	TimerNode timer;
    	boolean bTimerExist = false;
    	
    	for(int i=0; i<nTimerCount; i++) {
    		
    		timer = timerList.get(i);
    		// A timer counts as a duplicate only if timerId matches and obj is the same reference
    		// (==, not equals); a duplicate call's delay is ignored. Example: startTimer(5, 1000,
    		// a) then startTimer(5, 500, a) keeps one timer, but startTimer(5, 500, b) adds a
    		// second.
    		if(timer.getTimerId()==timerId && timer.obj==obj) {
    			
    			bTimerExist = true;
    			break;
    		}
    	}
    	
    	if(!bTimerExist) {
    		
    		// The new node is handed to TimerMgr and also recorded locally, so killTimer and
    		// clearAllTimer can cancel it later.
    		timer = new TimerNode(this, timerId, obj);
    		TimerMgr.getInstance().startTimer(timer, delay);
    		timerList.add(timer);
    	}   	     	
    }
    
    /**
     * 说明：取消并移除指定id的第一个定时器
     */
    public void killTimer(int timerId) {
    	
    	Log.d(TAG, "killTimer");
    	int nTimerCount = timerList.size();
    	TimerNode timer;
    	
    	for(int i=0; i<nTimerCount; i++) {
    		
    		timer = timerList.get(i);
    		// Matches on timerId only, ignoring obj, and stops at the first hit. With timers (5,a)
    		// and (5,b), one call cancels and removes (5,a) and leaves (5,b). Breaking right after
    		// remove also keeps the loop from reading past the shortened list.
    		if(timer.getTimerId() == timerId) {
    			
    			timer.cancel();
    			timerList.remove(i);
    			break;
    		}
    	}
    }
    
    /**
     * 说明：清除活动内所有定时器
     */
    private void clearAllTimer() {
    	
    	int nTimerCount = timerList.size();
    	TimerNode timer;
    	
    	for(int i=0; i<nTimerCount; i++) {
    		
    		timer = timerList.get(i);
			timer.cancel();
    	}
    	
    	// Every node has been cancelled by now, so the list can be emptied in one step.
    	timerList.clear();
    }
    
	private void registerExitReceiver() {  
        // Each instance registers its own receiver, so one exit broadcast finishes every activity
        // whose receiver is registered.
        exitReceiver = new IreaderExitReceiver();        
        IntentFilter mFilter = new IntentFilter(ACTION_EXIT_APP);    
         
        registerReceiver(exitReceiver, mFilter);
    }

	public class IreaderExitReceiver extends BroadcastReceiver{  
        @Override  
        public void onReceive(Context context, Intent intent) {  
            // finish() starts normal teardown, and the onDestroy that follows unregisters this
            // receiver.
            finish();  
        }
    }
}
