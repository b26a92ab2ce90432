package com.fenrinix.autorescue.driver.api;

import android.util.Log;

import com.android.net.OkHttp;
import com.android.net.OnHttpListener;
import com.android.net.RequestParams;
import com.google.gson.Gson;

import java.util.Map;

public class User {
	
	/**
	 * 登录
	 * @param mobile 手机号
	 * @param password 密码
	 * @param type 1货主，2司机
	 * @param did
	 * @param onHttpListener
	 */
	public void login(String mobile, String password, String type, String did, OnHttpListener onHttpListener) {
		RequestParams params = new RequestParams();
		params.add("mobile", mobile);
		params.add("password", password);
		params.add("type", type);
		params.add("did", did);
		new OkHttp().post("https://api.example/App/Public/login", params, onHttpListener);
	}
	
	/**
	 * 忘记密码/修改资料
	 * @param mobile 手机号
	 * @param password 密码
	 * @param tPassword 提现密码
	 * @param yzm 验证码
	 * @param type 1货主，2司机
	 * @param onHttpListener
	 * @param uid 用户id
	 */
	public void forget(String mobile, String password, String tPassword, String yzm, String type, OnHttpListener onHttpListener, String uid) {
		RequestParams params = new RequestParams();
		params.add("mobile", mobile);
		params.add("password", password);
		params.add("t_password", tPassword);
		params.add("yzm", yzm);
		params.add("type", type);
		params.add("uid", uid);
		new OkHttp().post("https://api.example/App/Public/forget", params, onHttpListener);
	}
	
	/**
	 * 验证码
	 * @param mobile 
	 * @param type 值为1为用户，值为2为管理员
	 * @param onHttpListener
	 */
	public void yzm(String mobile, String type, OnHttpListener onHttpListener) {
		RequestParams params = new RequestParams();
		params.add("mobile", mobile);
		params.add("type", type);
		new OkHttp().post("https://api.example/app/public/yzm", params, onHttpListener);
	}

	/**
	 * 绑定手机验证码
	 * @param mobile 手机号
	 * @param type
	 * @param onHttpListener
	 */
	public void bangPhoneYzm(String mobile, String type, OnHttpListener onHttpListener) {
		RequestParams params = new RequestParams();
		params.add("mobile", mobile);
		params.add("type", type);
		params.add("u_type", "2");
		new OkHttp().post("https://api.example/app/public/yzm", params, onHttpListener);
	}
	
	/**
	 * 第三方登录
	 * @param telUnique 手机唯一vcode，或微信/QQ/sinaID
	 * @param username 昵称
	 * @param type 3微信，4qq，5sina
	 * @param onHttpListener
	 */
	public void three(String telUnique, String username, String type, OnHttpListener onHttpListener) {
		RequestParams params = new RequestParams();
		params.add("tel_unique", telUnique);
		params.add("username", username);
		params.add("type", type);
		new OkHttp().post("https://api.example/App/Public/three", params, onHttpListener);
	}
	
	/**
	 * 完善信息
	 * @param uid 用户id
	 * @param icon 头像名称
	 * @param type 1用户，2管理员
	 * @param sex 性别
	 * @param username 昵称
	 * @param onHttpListener
	 */
	public void editUser(String uid, String icon, String type, String sex, String username, OnHttpListener onHttpListener) {
		RequestParams params = new RequestParams();
		params.add("uid", uid);
		params.add("icon", icon);
		params.add("type", type);
		params.add("sex", sex);
		params.add("username", username);
		new OkHttp().post("https://api.example/App/user/edit_user", params, onHttpListener);
	}
	
	/**
	 * 修改密码
	 * @param uid 
	 * @param pwd 新密码
	 * @param password 旧密码
	 * @param tPassword 提现密码
	 * @param type 1用户，2管理员
	 * @param onHttpListener
	 */
	public void changePwd(String uid, String pwd, String password, String tPassword, String type, OnHttpListener onHttpListener) {
		RequestParams params = new RequestParams();
		params.add("uid", uid);
		params.add("password", password);
		params.add("type", type);
		params.add("pwd", pwd);
		params.add("t_password", tPassword);
		new OkHttp().post("https://api.example/App/user/forget", params, onHttpListener);
	}
	
	/**
	 * 我的消息
	 * @param uid
	 * @param type 1货主，2司机
	 * @param page 页码（分页）
	 * @param num 条数（分页）
	 * @param onHttpListener
	 */
	public void myMsg(String uid, String type, String page, String num, OnHttpListener onHttpListener) {
		RequestParams params = new RequestParams();
		params.add("uid", uid);
		params.add("type", type);
		params.add("page", page);
		params.add("num", num);
		new OkHttp().post("https://api.example/App/news/message", params, onHttpListener);
	}
	
	/**
	 * 我的消息详情
	 * @param uid
	 * @param type  1货主，2司机
	 * @param id  消息Id
	 * @param onHttpListener
	 */
	public void message_shop(String uid, String type, String id, OnHttpListener onHttpListener) {
		Log.i("result", "-----"+uid+"------"+type+"------"+id);
		RequestParams params = new RequestParams();
		params.add("uid", uid);
		params.add("type", type);
		params.add("id", id);
		new OkHttp().post("https://api.example/App/news/message_shop", params, onHttpListener);
	}
	
	/**
	 * 司机接到的转单工单
	 * @param uid
	 * @param type 1货主，2司机
	 * @param onHttpListener 
	 */
	public void my_list(String uid, String type, OnHttpListener onHttpListener) {
		RequestParams params = new RequestParams();
		params.add("uid", uid);
		params.add("type", type);
		new OkHttp().post("https://api.example/App/report/my_list", params, onHttpListener);
	}
	
	/**
	 * 在线开关(开始/有空)
	 * @param uid
	 * @param type 1货主，2司机
	 * @param status 在线状态
	 * @param longitude 经度
	 * @param dimensionality 纬度
	 * @param site 地址
	 * @param onHttpListener
	 */
	public void online(String uid, String type, String status, String longitude, String dimensionality, String site, OnHttpListener onHttpListener) {
		RequestParams params = new RequestParams();
		params.add("uid", uid);
		params.add("type", type);
		params.add("status", status);
		params.add("longitude", longitude);
		params.add("dimensionality", dimensionality);
		params.add("site", site);
		new OkHttp().post("https://api.example/App/report/online", params, onHttpListener);
	}
	
	/**
	 * 明细列表
	 * @param uid
	 * @param type 1货主，2司机
	 * @param startTime 开始时间
	 * @param finishTime 结束时间
	 * @param onHttpListener
	 */
	public void online_inquire(String uid, String type, String startTime, String finishTime, OnHttpListener onHttpListener) {
		RequestParams params = new RequestParams();
		params.add("uid", uid);
		params.add("type", type);
		if (startTime!=null) {
			params.add("start_time", startTime);
		}
		if (finishTime!=null) {
			params.add("finish_time", finishTime);
		}
		new OkHttp().post("https://api.example/App/report/online_inquire", params, onHttpListener);
	}
	
	/**
	 * 抢单大厅
	 * @param uid
	 * @param type 1货主，2司机
	 * @param onHttpListener
	 */
	public void await(String uid, String type, OnHttpListener onHttpListener) {
		RequestParams params = new RequestParams();
		params.add("uid", uid);
		params.add("type", type);
		new OkHttp().post("https://api.example/App/report/await", params, onHttpListener);
	}
	
	/**
	 * 启动/关闭抢单
	 * @param uid
	 * @param type 1货主，2司机
	 * @param status 1启动抢单，2关闭抢单
	 * @param longitude 经度
	 * @param dimensionality 纬度
	 * @param site 地址
	 * @param onHttpListener
	 */
	public void start_stop(String uid, String type, String status, String longitude, String dimensionality, String site, OnHttpListener onHttpListener) {
		RequestParams params = new RequestParams();
		params.add("uid", uid);
		params.add("type", type);
		params.add("status", status);
		params.add("longitude", longitude);
		params.add("dimensionality", dimensionality);
		params.add("site", site);
		new OkHttp().post("https://api.example/App/report/start_stop", params, onHttpListener);
	}
	
	/**
	 * 运送关闭/运送启动
	 * @param uid
	 * @param type 2司机
	 * @param status 2运送关闭，5运送启动
	 * @param onHttpListener
	 */
	public void news_send(String uid, String type, String status, OnHttpListener onHttpListener) {
		RequestParams params = new RequestParams();
		params.add("uid", uid);
		params.add("type", type);
		params.add("status", status);
		new OkHttp().post("https://api.example/App/report/news_send", params, onHttpListener);
	}
	
	/**
	 *  转单活动给我派单抢单的状态
	 * @param uid
	 * @param type 2司机
	 * @param onHttpListener
	 */
	public void news_status(String uid, String type, OnHttpListener onHttpListener) {
		RequestParams params = new RequestParams();
		params.add("uid", uid);
		params.add("type", type);
		new OkHttp().post("https://api.example/App/report/status", params, onHttpListener);
	}
	
	/*
	 * 开始运送(出发)
	 * @param uid
	 * @param type 2司机
	 * @param id 订单Id
	 * @param status
	 * @param	longitude 经度
	 * @param dimensionality 纬度
	 * @param site 地址
	 * @param state
	 * @param onHttpListener
	 */
	public void send(String uid, String type, String id, String status, String longitude, String dimensionality, String site, String state, OnHttpListener onHttpListener) {
		RequestParams params = new RequestParams();
		params.add("uid", uid);
		params.add("type", type);
		params.add("id", id);
		params.add("status", status);
		params.add("state", state);
		params.add("longitude", longitude);
		params.add("dimensionality", dimensionality);
		params.add("site", site);
		Log.i("result", "---------"+new Gson().toJson(params));
		new OkHttp().post("https://api.example/App/report/send", params, onHttpListener);
	}
	
	/**
	 *已到达现场
	 * @param uid
	 * @param type 2司机
	 * @param id 订单Id
	 * @param state 1支付宝，2微信支付，5未支付
	 * @param onHttpListener
	 */
	public void scene(String uid, String type, String id, String state, OnHttpListener onHttpListener) {
		RequestParams params = new RequestParams();
		params.add("uid", uid);
		params.add("type", type);
		params.add("id", id);
		params.add("state", state);
		new OkHttp().post("https://api.example/App/report/scene", params, onHttpListener);
	}
	
	/**
	 * 开始救援
	 * @param uid
	 * @param type 1货主，2司机
	 * @param id 工单ID
	 * @param status 状态
	 * @param longitude 当前经度
	 * @param dimensionality 当前纬度
	 * @param imgArr 照片
	 * @param destination 目的地地址
	 * @param mddLongitude 目的地经度
	 * @param mddDimensionality 目的地纬度
	 * @param noId
	 * @param content
	 * @param state
	 * @param onHttpListener
	 */
	public void start(String uid, String type, String id, String status, String longitude, String dimensionality,
						String imgArr, String destination, String mddLongitude, String mddDimensionality, String noId, String content, String state,OnHttpListener onHttpListener) {
		RequestParams params = new RequestParams();
		params.add("uid", uid);
		params.add("type", type);
		params.add("id", id);
		params.add("status", status);
		params.add("longitude", longitude);
		params.add("dimensionality", dimensionality);
		params.add("imgarr", imgArr);
		params.add("destination", destination);
		params.add("mdd_longitude", mddLongitude);
		params.add("mdd_dimensionality", mddDimensionality);
		params.add("no_id", noId);
		params.add("content", content);
		params.add("state", state);
		new OkHttp().post("https://api.example/App/report/start", params, onHttpListener);
	}
	
	/**
	 * 提交救援前的汽车照片
	 * @param uid 
	 * @param type 1货主，2司机
	 * @param id 工单id
	 * @param imgArr 照片
	 * @param icon 司机照片
	 * @param onHttpListener
	 */
	public void edit_order(String uid, String type, String id, String imgArr, String icon,OnHttpListener onHttpListener) {
		RequestParams params = new RequestParams();
		params.add("uid", uid);
		params.add("type", type);
		params.add("id", id);
		params.add("imgarr", imgArr);
		params.add("icon", icon);
		Log.i("result", "修改照片信息-----type------"+type+"---id----"+id+"---imageArr-----"+imgArr+"---icon----"+icon);
		new OkHttp().post("https://api.example/App/report/update_icon", params, onHttpListener);
	}
	
	/**
	 * 修改公里数
	 * @param uid
	 * @param type
	 * @param id
	 * @param mileage
	 * @param state
	 * @param onHttpListener
	 */
	public void update_mileage(String uid, String type, String id, String mileage, String state, OnHttpListener onHttpListener) {
		RequestParams params = new RequestParams();
		params.add("uid", uid);
		params.add("type", type);
		params.add("id", id);
		params.add("mileage", mileage);
		params.add("state", state);
		Log.i("result", "参数--------uid="+uid+"----type="+type+"-----id="+id+"----ds="+mileage+"-----state="+state);
		new OkHttp().post("https://api.example/App/report/update_mileage", params, onHttpListener);
	}
	
	/**
	 * 完成救援
	 * @param uid
	 * @param type 1货主，2司机
	 * @param icon 货主签名名称
	 * @param id 工单Id
	 * @param driverIcon 司机签名名称
	 * @param waiterIcon 服务人员签名名称
	 * @param ownerIcon 货主现场确认签名名称
	 * @param longitude 经度
	 * @param dimensionality 纬度
	 * @param site 地址
	 * @param content 备注
	 * @param state
	 * @param onHttpListener
	 */
	public void accomplish(String uid, String type, String icon, String id, String driverIcon, String waiterIcon, 
			String ownerIcon, String longitude, String dimensionality, String site, String content, String state, OnHttpListener onHttpListener) {
		RequestParams params = new RequestParams();
		params.add("uid", uid);
		params.add("type", type);
		params.add("icon", icon);
		params.add("id", id);
		params.add("driver_icon", driverIcon);
		params.add("waiter_icon", waiterIcon);
		params.add("owner_icon", ownerIcon);
		params.add("longitude", longitude);
		params.add("dimensionality", dimensionality);
		params.add("site", site);
		params.add("content", content);
		params.add("state", state);
		Map<String, String> map = params.getStringParams();
		StringBuilder sb = new StringBuilder();
		for(String key : map.keySet()){
			sb.append(key+"="+map.get(key)+",");
		}
		Log.i("result", "----------" + sb.toString());
		new OkHttp().post("https://api.example/App/report/accomplish", params, onHttpListener);
	}
	
	/**
	 *  是否支付
	 * @param uid
	 * @param type 1货主，2司机
	 * @param id 工单Id
	 * @param status 1支付成功，2支付失败
	 * @param state 1支付宝，2微信
	 * @param onHttpListener
	 */
	public void is_payment(String uid, String type, String id, String status, String state, OnHttpListener onHttpListener) {
		RequestParams params = new RequestParams();
		params.add("uid", uid);
		params.add("type", type);
		params.add("id", id);
		params.add("status", status);
		params.add("state", state);
		new OkHttp().post("https://api.example/App/report/is_payment", params, onHttpListener);
	}
	
	/**
	 * 正常救援 /应急救援
	 * @param uid
	 * @param type 1货主，2司机
	 * @param status 1正常救援，2应急救援
	 * @param beginTime 开始时间
	 * @param endTime 结束时间
	 * @param onHttpListener
	 */
	public void status_list(String uid, String type, String status, String beginTime, String endTime, OnHttpListener onHttpListener) {
		RequestParams params = new RequestParams();
		params.add("uid", uid);
		params.add("type", type);
		params.add("status", status);
		params.add("start_time", beginTime);
		params.add("finish_time", endTime);
		Log.i("result", "result-------" +params.toString());
		new OkHttp().post("https://api.example/App/report/status_list", params, onHttpListener);
	}
	
	/**
	 * 添加路线
	 * @param id
	 * @param content
	 * @param onHttpListener
	 */
	public void saveIndex(String id, String content, OnHttpListener onHttpListener) {
		RequestParams params = new RequestParams();
		params.add("id", id);
		params.add("content", content);
		new OkHttp().post("https://api.example/App/Report/add_road", params, onHttpListener);
	}
	
	/**
	 * 上传司机经纬度
	 * @param uid
	 * @param lat
	 * @param lng
	 * @param onHttpListener
	 */
	public void saveLatLng(String uid, double lat, double lng, OnHttpListener onHttpListener) {
		RequestParams params = new RequestParams();
		params.add("uid", uid);
		params.add("lat", String.valueOf(lat));
		params.add("log", String.valueOf(lng));
		new OkHttp().post("https://api.example/App/report/reportLatLog", params, onHttpListener);
	}
}
