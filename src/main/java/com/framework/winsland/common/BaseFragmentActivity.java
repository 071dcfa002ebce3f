/*
 * Posts observer updates, timer ticks and protocol responses for a FragmentActivity to one
 * Handler, which dispatches them on its looper to onUpdate, onTimer or onEvent. onProtocolResponse
 * fills in an error for failed calls before posting. The handler derives bSuccess from the result
 * code and whether data is present, and can overwrite the error. startTimer and killTimer track
 * timers in timerList, which onCreate creates and onDestroy cancels and empties.
 */
package com.framework.winsland.common;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.framework.winsland.common.actionbarsherlock.app.SherlockFragmentActivity;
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
 * 说明：FragmentActivity基类。业务逻辑层FragmentActivity类从BaseFragmentActivity继
 *      承。该类接收与FragmentActivity作用相关的消息并加以处理，实现两个抽象接口onEvent
 *      和onUpdate，其他FragmentActivity派生类需要实现这两个接口。该类提供了一个Timer
 *      的抽象工具类，实现了一个多线程同步处理窗口消息的机制，FragmentActivity类可重载
 *      此类以方便处理其他消息。
 */
public abstract class BaseFragmentActivity extends SherlockFragmentActivity implements Observer, 
        SendMessageIF, OnProtocolResponseListener {
	
	private static final String TAG = BaseFragmentActivity.class.getSimpleName();
	private static final String NETWORK_ERR_INFO = "网络连接失败！";
	private static final String PARSE_ERR_INFO = "服务器返回数据格式错误，解析失败！";
	
	//-------------------Tiemr相关变量-----------------------
	
	/** 定时器容器 */
	private List<TimerNode> timerList;
	
	//-------------------------------------------------------
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The timer list exists only after this point, so startTimer or killTimer must not run
		// before onCreate.
		timerList = new ArrayList<TimerNode>();
	}
	
	/**
	 * @Description: 初始化页面
	 * @return void
	 */
	public abstract void initViews();
	
	/**
	 * 说明：在onDestroy中清除所有的定时器，需要继承此类
	 *      的子类自己在自己的onDestroy方法中实现删除观察者类的功能。
	 */
	protected void onDestroy() {
		
		// Tracked timers are cancelled before the superclass teardown, so none remains recorded
		// for this activity afterward.
		clearAllTimer();
		super.onDestroy();
	}
	
	public abstract void onUpdate(Observable o, Object arg);
	
	public void update(Observable o, Object arg) {
		
		// Posting instead of calling directly puts onUpdate on the handler's looper. onUpdate
		// receives ObSender.getInstance(), not the Observable passed in.
		sendMessage(SysMessageCode.MSG_UPDATE, 0, 0, arg);
	}
	
	/**
	 * Bound at construction to the constructing thread's looper through the no-argument
	 * constructor, so every dispatch below runs on that thread.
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
            	
            // Every what other than MSG_UPDATE and MSG_TIMER is treated as a protocol response. A
            // non-BaseProtocol obj throws on the cast, the catch logs it, and onEvent is skipped.
            default:
            	
            	try{
            		
                	boolean bSuccess;
                	
                	if(msg.arg1 == BaseProtocol.PROTOCOL_OK) {
                		
                		bSuccess = true;
                	}
                	
                	else {
                		
                		bSuccess = false;
                	}
                	
                	// Both values are read before the fallbacks, so a later fallback sees the
                	// original error, not one set just above.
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
                		
    					// Null data overrides a PROTOCOL_OK result and any existing error.
    					// Example: a format failure with null data arrives at onEvent with the
    					// server-error message.
    					bSuccess = false;
    					((BaseProtocol) msg.obj).setError(
    							new LanbenorError(-1,
    									0,
    									"服务器异常,请稍后重试!"));
    				}
                	
                	// The error is read again so onEvent receives the final one.
                	onEvent(msg.what, bSuccess, data, ((BaseProtocol) msg.obj).getError());
            		
            	} catch(Throwable e) {
            		
            		// Logged and swallowed so a throwing onEvent does not propagate out of
            		// handleMessage.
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
    	
    	// Only a failure with no error set gets one: ERRCODE_NET and ERRCODE_RSPFMT map to their
    	// own messages, and any other code maps to -1 with a generic message.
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
    	
    	// Posted with what = the message code, arg1 = nResult and arg2 = nErrCode. A code equal to
    	// MSG_UPDATE or MSG_TIMER would bypass onEvent.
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
		
	    Message msg = handler.obtainMessage(msgType, arg1, arg2, obj);
	    
		// The result is Handler.sendMessage's, which is false once the looper is quitting.
		return handler.sendMessage(msg);
	}
    
    public void startTimer(int timerId, long delay, Object obj) {
    	
    	int nTimerCount = timerList.size();
    	TimerNode timer;
    	boolean bTimerExist = false;
    	
    	for(int i=0; i<nTimerCount; i++) {
    		
    		timer = timerList.get(i);
    		// Duplicates need the same timerId and the same obj reference. Example: startTimer(3,
    		// 200, x) twice keeps one timer, the second delay is ignored, and startTimer(3, 200,
    		// y) adds another.
    		if(timer.getTimerId()==timerId && timer.obj==obj) {
    			
    			bTimerExist = true;
    			break;
    		}
    	}
    	
    	if(!bTimerExist) {
    		
    		// The node is started in TimerMgr and also kept locally so killTimer and clearAllTimer
    		// can reach it.
    		timer = new TimerNode(this, timerId, obj);
    		TimerMgr.getInstance().startTimer(timer, delay);
    		timerList.add(timer);
    	}   	     	
    }
    
    public void killTimer(int timerId) {
    	
    	Log.d(TAG, "killTimer");
    	int nTimerCount = timerList.size();
    	TimerNode timer;
    	
    	for(int i=0; i<nTimerCount; i++) {
    		
    		timer = timerList.get(i);
    		// Only the first node with this id is cancelled and removed, whatever its obj. The
    		// break also keeps the cached count from indexing past the shortened list.
    		if(timer.getTimerId() == timerId) {
    			
    			timer.cancel();
    			timerList.remove(i);
    			break;
    		}
    	}
    }
    
    private void clearAllTimer() {
    	
    	int nTimerCount = timerList.size();
    	TimerNode timer;
    	
    	for(int i=0; i<nTimerCount; i++) {
    		
    		timer = timerList.get(i);
			timer.cancel();
    	}
    	
    	// The list is emptied after every node has been cancelled.
    	timerList.clear();
    }
    
    public void onBackPressed() {
    	
    	// Adds nothing to the superclass behavior; subclasses can override it to change back
    	// handling.
    	super.onBackPressed();
    }
}
