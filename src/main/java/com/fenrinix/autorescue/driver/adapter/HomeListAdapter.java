/*
 * Binds order maps to item_list rows on the home list. Each row shows an id, site, creation date,
 * full timestamp, car type, status, a formatted price, the driver's name and mobile, and a nested
 * grid of car images. Two JSON strings inside each map are parsed on every bind: driver_data
 * through JsonParser, and imgurl through Gson into a path list for GridViewCarAdapter. Tapping a
 * row packs the order map and its driver into a Bundle and opens OrderCaseAty through whichever of
 * the activity or fragment built the adapter.
 */
package com.fenrinix.autorescue.driver.adapter;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.annotation.ViewInject;
import com.android.annotation.ViewUtils;
import com.android.app.page.BaseActivity;
import com.android.app.page.BaseFragment;
import com.android.json.JsonParser;
import com.android.utils.DateUtils;
import com.android.utils.ListUtils;
import com.android.view.MeasureGridView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenrinix.autorescue.driver.R;
import com.fenrinix.autorescue.driver.order.OrderCaseAty;
import com.fenrinix.autorescue.driver.utils.TimeUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HomeListAdapter extends BaseAdapter {

	private List<Map<String, String>> list;
	private Context context ;
	/**
	 * Each constructor sets exactly one of fgt and aty. Both the nested grid and the detail launch
	 * check aty first and otherwise use fgt.
	 */
	private BaseFragment fgt;
	private BaseActivity aty;
	/**
	 * username2 and mobile2 are overwritten by every bound row that has driver_data, and imgurl by
	 * every bound row. They therefore describe the last row bound, not necessarily the row being
	 * tapped.
	 */
	private String username2,mobile2,imgurl;

	public HomeListAdapter(List<Map<String, String>> list, BaseFragment fgt) {
		super();
		this.list = list;
		this.fgt = fgt;
		this.context = fgt.getContext();
	}
	
	public HomeListAdapter(List<Map<String, String>> list, BaseActivity aty) {
		super();
		this.list = list;
		this.aty = aty;
		this.context = aty;
	}

	public void notifyDataSetChanged(List<Map<String, String>> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return ListUtils.getSize(list);
	}

	@Override
	public Map<String, String> getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated and its holder is stored as the tag. A recycled row reuses that
		// holder, so each field below must be set on every bind to avoid showing another order's
		// values.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_list, parent, false);
			ViewUtils.inject(holder, convertView);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, String> map = getItem(position);
		String jyid = map.get("jyid");
		// jyid is shown only when present and not the text "null"; otherwise the text is cleared,
		// so a recycled row does not keep another order's.
		if (jyid != null && !jyid.equals("null")) {
			holder.tv_content.setText(jyid);
		} else {
			holder.tv_content.setText("");
		}
		
		String site = map.get("site");
		holder.tv_site.setText(site);
		
		String create_time = map.get("create_time");
		// create_time must parse as a long. It is shown once as a date and once in full as
		// yyyy-MM-dd HH:mm:ss.
		holder.tv_create_time.setText(DateUtils.parseFromTimestamp(create_time, "yyyy-MM-dd"));
		
		String type_text = map.get("types");
		Log.e("result", "===========types=========="+ type_text);
		holder.tv_type.setText(type_text);
		String car_type = map.get("typeid");
		//string转long
		long longtime = Long.parseLong(create_time);
		String text_time = TimeUtils.longTimeToString(longtime, "yyyy-MM-dd HH:mm:ss");
		holder.text_time.setText(text_time);
		holder.tv_car_type.setText(car_type);
		
		// Every listed status makes the text black and hides ll_carimg. A status outside the list,
		// or a null one, leaves both as the recycled row had them.
		if (type_text != null) {
			switch (type_text) {
				case "已派单":
					holder.tv_type.setTextColor(context.getResources().getColor(R.color.colorBlack));
					holder.ll_carimg.setVisibility(View.GONE);
					break;
				case "未派单":
					holder.tv_type.setTextColor(context.getResources().getColor(R.color.colorBlack));
					holder.ll_carimg.setVisibility(View.GONE);
					break;
				case "已接单":
					holder.ll_carimg.setVisibility(View.GONE);
					holder.tv_type.setTextColor(context.getResources().getColor(R.color.colorBlack));
					break;
				case "开始救援":
					holder.ll_carimg.setVisibility(View.GONE);
					holder.tv_type.setTextColor(context.getResources().getColor(R.color.colorBlack));
					break;
				case "完成救援":
					holder.ll_carimg.setVisibility(View.GONE);
					holder.tv_type.setTextColor(context.getResources().getColor(R.color.colorBlack));
					break;
				case "已付款":
					holder.ll_carimg.setVisibility(View.GONE);
					holder.tv_type.setTextColor(context.getResources().getColor(R.color.colorBlack));
					break;
				case "已挂账":
					holder.ll_carimg.setVisibility(View.GONE);
					holder.tv_type.setTextColor(context.getResources().getColor(R.color.colorBlack));
					break;
				case "已完成":
					holder.ll_carimg.setVisibility(View.GONE);
					holder.tv_type.setTextColor(context.getResources().getColor(R.color.colorBlack));
					break;
			}
		}
		
		String price = map.get("price");
		// A present price must parse as a float. It is shown with two decimals, so "12.5"
		// shows "12.50"; without one the price is left empty.
		holder.tv_price.setText(price != null ? String.format(Locale.CHINA, "%.2f", Float.parseFloat(price)) : "");
		
		String driver_data = getItem(position).get("driver_data");
		// driver_data is a JSON object string holding username and mobile. Without it the name
		// views are cleared.
		if (driver_data != null) {
			// JsonParser turns the driver JSON object into a string map. Its username and mobile
			// fill the two name views and are also kept in the fields for the tap handler below.
			Map<String,String> driver = JsonParser.parseJSONObject(driver_data);
			//驾驶员
			username2 = driver.get("username");
			holder.tv_car_name.setText(username2);
			//手机号
			mobile2 = driver.get("mobile");
			holder.tv_car_name_phone.setText(mobile2);
		} else {
			holder.tv_car_name.setText("");
			holder.tv_car_name_phone.setText("");
		}
		// driver of this row, not of the row bound last
		String itemUsername = driver_data != null ? username2 : null;
		String itemMobile = driver_data != null ? mobile2 : null;
		
		
		imgurl = getItem(position).get("imgurl");
		Gson gson = new Gson();
		// imgurl holds a JSON array of relative paths, for example ["/a.jpg","/b.jpg"], which Gson
		// turns into a List<String>. A new GridViewCarAdapter is attached on every bind so the
		// nested grid always matches this row.
		List<String> carList = gson.fromJson(imgurl, new TypeToken<List<String>>(){}.getType());
		holder.gv.setAdapter(aty != null ? new GridViewCarAdapter(aty, carList) : new GridViewCarAdapter(fgt, carList));
	    //跳转详情
        convertView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // Runs at tap time using the position and driver captured at bind. The cast
                // requires each item map to be a HashMap, because the Bundle stores it as a
                // Serializable.
                HashMap<String,String>orderCase = (HashMap<String, String>) list.get(position);
                Bundle bundle = new Bundle();
                bundle.putString("username2",itemUsername);
                bundle.putString("mobile2",itemMobile);
                bundle.putSerializable("orderCase", orderCase);
                // OrderCaseAty is opened through the activity when one was given, otherwise
                // through the fragment. Either way it receives the order map plus this row's
                // driver name and mobile.
                if(aty!=null){
                    aty.startActivity(OrderCaseAty.class, bundle);
                }else {
                    if(fgt != null){
                        fgt.startActivity(OrderCaseAty.class, bundle);
                    }
                }
            }
        });
		return convertView;
	}


	private class ViewHolder {
		@ViewInject(R.id.tv_site)
		private TextView tv_site;
		@ViewInject(R.id.tv_content)
		private TextView tv_content;
		@ViewInject(R.id.tv_car_type)
		private TextView tv_car_type;
		@ViewInject(R.id.tv_type)
		private TextView tv_type;
		@ViewInject(R.id.tv_create_time)
		private TextView tv_create_time;
		@ViewInject(R.id.gv)
		private MeasureGridView gv;
		@ViewInject(R.id.tv_car_name)
		private TextView tv_car_name;
		@ViewInject(R.id.tv_car_name_phone)
		private TextView tv_car_name_phone;
		@ViewInject(R.id.tv_price)
		private TextView tv_price;
		@ViewInject(R.id.ll_carimg)
		private LinearLayout ll_carimg;
		@ViewInject(R.id.text_time)
		private TextView text_time;
	}


}
