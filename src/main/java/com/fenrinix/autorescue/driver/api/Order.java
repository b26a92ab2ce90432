package com.fenrinix.autorescue.driver.api;

import com.android.net.OkHttp;
import com.android.net.OnHttpListener;
import com.android.net.RequestParams;

import java.io.File;

public class Order {

	/**
	 * 上传图片
	 * @param file
	 * @param onHttpListener
	 */
	public void uploads(File file, OnHttpListener onHttpListener) {
		RequestParams params = new RequestParams();
		params.add("pic", file);	//上传的图片
		new OkHttp().post("https://api.example/App/Public/uploads", params, onHttpListener);
	}
	
	/**
	 * 车型类别
	 * @param onHttpListener
	 */
	public void carType(OnHttpListener onHttpListener) {
		RequestParams params = new RequestParams();
		new OkHttp().post("https://api.example/App/user/type_list", params, onHttpListener);
	}
	
	/**
	 * 下单
	 * @param uid
	 * @param site 地址
	 * @param typeId 车型分类
	 * @param content 内容
	 * @param license 车牌号
	 * @param username 联系人
	 * @param mobile 联系人电话
	 * @param hot
	 * @param cranePrice 吊车金额
	 * @param imgArr 上传的图片
	 * @param type
	 * @param longitude 经度
	 * @param latitude 纬度
	 * */
	public void addOrder(String uid, String site, String typeId, String content, String license, String username, 
			String mobile, String hot, String cranePrice,  String imgArr, String type, String longitude, String latitude, OnHttpListener onHttpListener) {
		RequestParams params = new RequestParams();
		params.add("uid", uid);
		params.add("site", site);
		params.add("typeid", typeId);
		params.add("content", content);
		params.add("license", license);
		params.add("username", username);
		params.add("mobile", mobile);
		params.add("hot", hot);
		params.add("crane_price", cranePrice);
		params.add("imgarr", imgArr);
		params.add("type", type);
		params.add("longitude", longitude);
		params.add("dimensionality", latitude);
		new OkHttp().post("https://api.example/App/news/add_news", params, onHttpListener);
	}
	
	/**
	 * 查看现在是否有无工单
	 * @param onHttpListener
	 */
	public void no_list(OnHttpListener onHttpListener) {
		RequestParams params = new RequestParams();
		new OkHttp().post("https://api.example/App/report/no_list", params, onHttpListener);
	}
	
	/**
	 * 是否支付
	 * @param uid
	 * @param type 1司机，2货主
	 * @param id 工单Id
	 * @param status 1支付成功，2支付失败
	 * @param state 1支付宝，2微信
	 * @param onHttpListener
	 */
	public void payment(String uid, String type, String id, String status, String state, OnHttpListener onHttpListener) {
		RequestParams params = new RequestParams();
		params.add("uid", uid);
		params.add("type", type);
		params.add("id", id);
		params.add("status", status);
		params.add("state", state);
		new OkHttp().post("https://api.example/App/report/is_payment", params, onHttpListener);
	}
}
