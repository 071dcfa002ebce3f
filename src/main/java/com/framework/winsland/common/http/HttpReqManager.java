/*
 * Runs HTTP requests from a fixed pool of 15 HttpElement slots, with one shared instance from
 * getInstance. Every public startTask overload calls the private startTask. It takes a free
 * element, fills it in, creates and starts an HttpAction the first time that element is used, and
 * registers the element under a new positive id. Results come back through notifyHttpResult, which
 * calls the element's callback unless the task was cancelled. notifyHttpExit then returns the
 * element to the free pool. cancelTask only marks the element and stops its action.
 */
package com.framework.winsland.common.http;

import android.util.Log;

import com.framework.winsland.common.bean.ResponseEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HttpReqManager {
	/**
	 * Holds the active requests by id. A pooled element is either here or in freeHttpList, never
	 * both.
	 */
	private HashMap<Integer,HttpElement> httpList;
	private ArrayList<HttpElement> freeHttpList;
	
	/**
	 * The pool cap: while 15 requests are active, startTask returns -1.
	 */
	private static final int MAX_REQNUM = 15;
	
	private int idIndex;
	private static HttpReqManager instance = null;
	
	/**
	 * Fills the pool with MAX_REQNUM fresh elements. The constructor is public, so a separate
	 * manager with its own pool can exist beside the singleton.
	 */
	public HttpReqManager(){
		super();
		
		httpList = new HashMap<Integer,HttpElement>();
		freeHttpList = new ArrayList<HttpElement>(MAX_REQNUM);
		for(int i=0;i<MAX_REQNUM;i++){
			HttpElement httpElement = new HttpElement();
			freeHttpList.add(httpElement);
		}
		idIndex = 0;
	}
	
	public static synchronized HttpReqManager getInstance() {
        if ( instance == null ) {
            instance = new HttpReqManager();
        }
        return instance;
    }
	
	/**
	 * Only clears the static reference; the next getInstance builds a new pool and leaves the old
	 * elements untouched.
	 */
	public static synchronized void deInstance() {
        if ( instance != null ) {
        	instance = null;
        }
    }
	
	/**
	 * Notify that a request has finished; its element goes back to the free pool
	 */
	public synchronized void  notifyHttpExit(HttpElement httpElement){
		
		httpList.remove(httpElement.getId());
		httpElement.reset();
		// The action stays with the element, and startTask reuses it because it only creates one
		// when getHttpAction() is null.
		httpElement.getHttpAction().reset();
		freeHttpList.add(httpElement);
	}
	
	/**
	 * Notification request is executed
	 */
	public synchronized void  notifyHttpResult(HttpElement httpElement,int ret,int retCode, ResponseEntity respEntity){
		
		// A cancelled task gets no callback; deleteCache runs on it instead.
		if(httpElement.getSetExit()){
			
			httpElement.deleteCache();
			
		}else{
			
			HttpCallback notifyObj = httpElement.getHttpCallback();
			if(notifyObj != null)
				notifyObj.onHttpResult(httpElement.getId(),httpElement.getObj(), ret,retCode, respEntity);
		}
		
	}
	
	/**
	 * To discard a request to send
	 */
	public synchronized void cancelTask(int taskId, boolean deleteCache) {
		// Ids that are unknown or already finished are ignored.
		HttpElement httpElement = httpList.get(taskId); 
		if(httpElement == null)
			return;
		// Cancelling a task a second time does nothing.
		if(!httpElement.getSetExit()){
			httpElement.setSetExit(true, deleteCache);
			
			if(httpElement.getHttpAction() != null)
				httpElement.getHttpAction().stopTask();
		}
	}
	
	/**
	 * Ids always stay at least 1, so -1 can mean failure. When idIndex is Integer.MAX_VALUE, the
	 * increment wraps to MIN_VALUE, which is reset to 1; if id 1 is still active, the loop moves
	 * on to 2. At most 15 ids are in use, so the loop ends.
	 */
	private synchronized int getHttpId(){
		
		HttpElement em;
		while(true){
			idIndex ++;
			if(idIndex < 1){
				idIndex = 1;
			}
			em = httpList.get(idIndex);
			if(em == null){
				break;
			}
		}
		
		return idIndex;
	}
	
	public synchronized Object getHttpObject(int id){
		
		HttpElement em = httpList.get(id);
		if(em == null){
			return null;
		}else{
			return em.getObj();
		}
	}
	
	/**
	 * This method is not synchronized itself; it relies on every public overload holding the
	 * manager lock.
	 */
	private  int  startTask(String url,String proxyIp,int proxyPort,Map<String,String> headersMap, byte[] postBody,
			String PostContentType,
			boolean fileOrBuf,
			String savePath,
			int cacheIndex,
			HttpCallback callback,Object obj,
			boolean trunc,
			int timeOut){
		int freeHttpListSize = freeHttpList.size();
				
		if(freeHttpListSize == 0){
			
			Log.e("HttpReqManager","startTask freeHttpList.size() == 0");
			
			return -1;
		}

		HttpElement httpElement = freeHttpList.remove(freeHttpListSize -1);
		httpElement.setUrl(url);
		httpElement.setProxyIp(proxyIp);
		httpElement.setProxyPort(proxyPort);
		if(headersMap != null)
			httpElement.setHeadersMap(headersMap);
		httpElement.setPostBody(postBody);
		// A null PostContentType sets the flag to true (GET); any other value sets it to false and
		// stores the type (POST).
		if(PostContentType != null){
			httpElement.setGetOrPost(false);
			httpElement.setPostContentType(PostContentType);
		}else{
			httpElement.setGetOrPost(true);
		}
		
		// Only one target is set: savePath for file mode, or cacheIndex for buffer mode.
		if(fileOrBuf){
			httpElement.setSavePath(savePath);
		}else{
			httpElement.setCacheIndex(cacheIndex);
		}
		httpElement.setFileOrBuf(fileOrBuf);
		httpElement.setTrunc(trunc);
		httpElement.setTimeOut(timeOut);
		
		httpElement.setHttpCallback(callback);
		httpElement.setObj(obj);
		
		HttpAction ha = httpElement.getHttpAction();
		if(ha == null){
			ha = new HttpAction(httpElement);
			ha.start();
			httpElement.setHttpAction(ha);
		}
		
		// If starting fails, the element goes back to the pool without an id and the caller gets
		// -1.
		if(!ha.startTask()){
			Log.e("HttpReqManager","startTask httpAction.startTask() fail");
			freeHttpList.add(httpElement);
			return -1;
		}
		
		// Any notify call on this manager waits for the lock, so no result is handled before the
		// id is set and registered.
		httpElement.setId(getHttpId());
		httpList.put(httpElement.getId(), httpElement);
		
		return httpElement.getId();		
	}
	
	/**
	 * File download with the caller's trunc choice, and no proxy, headers or body.
	 */
	public synchronized int startTask(String url,
			String PostContentType,
			String savePath,
			HttpCallback callback,
			Object obj,
			boolean trunc,
			int timeOut){
		return startTask(url,
				null,0,null,null,
				PostContentType,
				true,
				savePath,
				-1,
				callback,obj,trunc,timeOut);
	}
	/**
	 * Same as above but with trunc fixed to true.
	 */
	public synchronized int startTask(String url,
			String PostContentType,
			String savePath,
			HttpCallback callback,
			Object obj,
			int timeOut){
		return startTask(url,
				null,0,null,null,
				PostContentType,
				true,
				savePath,
				-1,
				callback,obj,true,timeOut);
	}
	
	/**
	 * Buffer mode, which stores the response under cacheIndex instead of a file.
	 */
	public synchronized int startTask(String url,
			String PostContentType,
			int cacheIndex,
			HttpCallback callback,
			Object obj,
			int timeOut){
		return startTask(url,
				null,0,null,null,
				PostContentType,
				false,
				null,
				cacheIndex,
				callback,obj,true,timeOut);
	}
	
	
	/**
	 * File mode with no user object, so callbacks receive null as obj.
	 */
	public synchronized int startTask(String url,
			String PostContentType,
			String savePath,
			HttpCallback callback,
			int timeOut){
		return startTask(url,
				null,0,null,null,
				PostContentType,
				true,
				savePath,
				-1,
				callback,null,true,timeOut);
	}
	

	/**
	 * Buffer mode with custom headers and a request body.
	 */
	public synchronized int startTask(String url,
			Map<String,String> headersMap, byte[] postBody,
			String PostContentType,
			int cacheIndex,
			HttpCallback callback,
			int timeOut){
		return startTask(url,
				null,0,
				headersMap, postBody,
				PostContentType,
				false,
				null,
				cacheIndex,
				callback,null,true,timeOut);
	}
	
	/**
	 * Buffer mode through a proxy given by proxyIp and proxyPort.
	 */
	public synchronized int startTask(String url, String proxyIp,int proxyPort,
			Map<String,String> headersMap, byte[] postBody,
			String PostContentType,
			int cacheIndex,
			HttpCallback callback,
			int timeOut){
		return startTask(url,proxyIp,proxyPort,
				headersMap, postBody,
				PostContentType,
				false,
				null,
				cacheIndex,
				callback,null,true,timeOut);
	}
	
	/**
	 * Result codes for callers; this class never references them itself.
	 */
	public static final int HTTP_OK = 0;
	public static final int HTTP_ERR = 1;
	public static final int HTTP_EXIT = 2;
}
