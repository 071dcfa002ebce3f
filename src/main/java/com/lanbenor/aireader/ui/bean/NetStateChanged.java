/*
 * Reports a change in network state: whether a connection exists and an integer network type.
 */
package com.lanbenor.aireader.ui.bean;

public class NetStateChanged {
	boolean isConnected = false;
	int type = -1; // 网络的类型，cmwap 3GWap cdma wifi 之类的。
	
	public NetStateChanged(boolean isConnected , int which){
		this.isConnected = isConnected;
		this.type = which;
	}
	
	/**
	 * Without a type, -1 is stored, the same as the field default.
	 */
	public NetStateChanged(boolean isConnected){
		this.isConnected = isConnected;
		this.type = -1;
	}
	
	public boolean isConnected() {
		return isConnected;
	}
	public void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}
	/**
	 * getWhich and setWhich read and write the type field.
	 */
	public int getWhich() {
		return type;
	}
	public void setWhich(int which) {
		this.type = which;
	}
}
