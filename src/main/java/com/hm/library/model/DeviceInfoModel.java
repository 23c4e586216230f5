/*
 * Holds device, app, network and screen details as public serializable fields, set by either
 * constructor or directly, and maps the screen density to an Android density bucket name. toString
 * prints only the ten fields the first constructor sets.
 */
package com.hm.library.model;

import java.io.Serializable;

public class DeviceInfoModel implements Serializable
{
	/**
	 * Changing this value makes streams written with the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1;

	/**
	 * 应用版本
	 */
	public String app_version;
	
	/**
	 * 应用名称
	 */
	public String app_name;
	/**
	 * 手机设备型号
	 * */
	public String device_modle;
	
	/**
	 * 操作系统类型,如android ,ios
	 * */
	public String os_type;
	
	/**
	 * 操作系统版本
	 * */
	public String os_version;
	
	/**
	 * 运营商<br/>
	 * */
	public String carrier;
	
	/**
	 * 设备唯一标识
	 * */
	public String uuid;
	
	/**
	 * 接入模式：wifi,2g,3g
	 * */
	public String access_model;
	
	/**
	 * 屏幕宽度-像素
	 * */
	public int screenwidth;
	
	/**
	 * 屏幕高度-像素
	 * */
	public int screenheight;

	/**
	 * 屏幕密度
     */
	public float density;

	/**
	 *  屏幕密度Dpi
     */
	public int densityDpi;

	/**
	 * 状态栏高度
     */
	public int statusBarHeight;

	/**
	 * 版本名
	 */
	public String app_versionName;

	/**
	 * dpi
	 * @return 如 "xxhdpi"
     */
	public String dpi(){
		// A density not listed below, such as 2.625, leaves the result empty.
		String dpi = "";
		// These are exact float comparisons, so the density must equal one of the constants
		// precisely.
		if(density == 0.75f){
			dpi = "ldpi";
		}else if(density == 1.0f){
			dpi = "mdpi";
		}else if(density == 1.5f){
			dpi = "hdpi";
		}else if(density == 2.0f){
			dpi = "xhdpi";
		}else if(density == 3.0f || density == 4.0f){
			dpi = "xxhdpi";
		}
		return dpi;
	}

	/**
	 * Leaves every field at its default of null or zero, for callers that assign fields directly.
	 */
	public DeviceInfoModel() {
		super();
	}

	public DeviceInfoModel(String app_name,String app_version, String device_modle, String os_type, String os_version,
			String carrier, String uuid, String access_model,int screenwidth,int screenheight) {
		super();
		this.app_name = app_name;
		this.app_version = app_version;
		this.device_modle = device_modle;
		this.os_type = os_type;
		this.os_version = os_version;
		this.carrier = carrier;
		this.uuid = uuid;
		this.access_model = access_model;
		this.screenwidth = screenwidth;
		this.screenheight = screenheight;
	}

	/**
	 * Same as the ten-argument constructor but also sets app_versionName; density, densityDpi and
	 * statusBarHeight stay zero in both.
	 */
	public DeviceInfoModel(String app_name,String app_version,String app_versionName, String device_modle, String os_type, String os_version,
			String carrier, String uuid, String access_model,int screenwidth,int screenheight) {
		super();
		this.app_name = app_name;
		this.app_version = app_version;
		this.app_versionName = app_versionName;
		this.device_modle = device_modle;
		this.os_type = os_type;
		this.os_version = os_version;
		this.carrier = carrier;
		this.uuid = uuid;
		this.access_model = access_model;
		this.screenwidth = screenwidth;
		this.screenheight = screenheight;
	}

	@Override
	public String toString() {
		return "DeviceInfo [app_version=" + app_version + ", app_name="
				+ app_name + ", device_modle=" + device_modle + ", os_type="
				+ os_type + ", os_version=" + os_version + ", carrier="
				+ carrier + ", uuid=" + uuid + ", access_model=" + access_model
				+ ", screenwidth=" + screenwidth + ", screenheight=" + screenheight + "]";
	}

	
}
