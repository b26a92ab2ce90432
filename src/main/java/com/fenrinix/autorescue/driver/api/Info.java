/*
 * Carries one picture, either as a network URL or as a local image code, together with an isNet
 * flag that starts at 1.
 */
package com.fenrinix.autorescue.driver.api;

public class Info {
	private int isNet = 1;
	private String picUrl; //网络图片
	
	private int picCode; //本地图片
	
	public int getIsNet() {
		return isNet;
	}
	public void setIsNet(int isNet) {
		this.isNet = isNet;
	}
	
	public String getPicUrl() {
		return picUrl;
	}
	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}
	public int getPicCode() {
		return picCode;
	}
	public void setPicCode(int picCode) {
		this.picCode = picCode;
	}
}
