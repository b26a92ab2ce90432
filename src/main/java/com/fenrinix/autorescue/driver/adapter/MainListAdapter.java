/*
 * Binds a list of order records, each one a string map, to list rows, and opens the order detail
 * screen when a row is tapped. One of two constructors ties the adapter to either an activity or a
 * fragment host. That host starts the detail screen and is also passed to the nested car-picture
 * grid adapter. Each bind parses create_time as a number, price as a float, and driver_data and
 * imgurl as JSON, so malformed values in those fields throw during binding. The row click passes
 * the row's map and the driver's name and phone to the detail screen in a Bundle.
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

public class MainListAdapter extends BaseAdapter {
	private List<Map<String, String>> list;
	private Context context;
	private BaseActivity aty;
	private BaseFragment fgt;
	private String username2;
	private String mobile2;
	private String imgurl;

	/**
	 * Each constructor sets exactly one of aty and fgt, so the row click starts the detail screen
	 * through only one host.
	 */
	public MainListAdapter(List<Map<String, String>> list, BaseFragment fgt) {
		super();
		this.list = list;
		this.fgt = fgt;
		this.context = fgt.getContext();
	}

	public MainListAdapter(List<Map<String, String>> list, BaseActivity aty) {
		super();
		this.list = list;
		this.aty = aty;
		this.context = aty;
	}

	/**
	 * Replaces the backing list reference and redraws; getCount reads the new list's size through
	 * ListUtils.
	 */
	public void notifyDataSetChanged(List<Map<String, String>> list) {
		this.list = list;
		this.notifyDataSetChanged();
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
	public View getView(int position, View convertview, ViewGroup parent) {
		ViewHolder holder;
		// The row is inflated and its holder injected only once, then reused through the view tag
		// on later binds.
		if (null == convertview) {
			holder = new ViewHolder();
			convertview = LayoutInflater.from(context).inflate(
					R.layout.item_list, parent, false);
			ViewUtils.inject(holder, convertview);
			convertview.setTag(holder);
		} else {
			holder = (ViewHolder) convertview.getTag();
		}

		Map<String, String> map = getItem(position);
		String content = map.get("jyid");
		// A missing jyid or the literal string "null" clears the text, so a recycled row does not
		// keep another order's.
		if (content != null && !content.equals("null")) {
			holder.tv_content.setText(content);
		} else {
			holder.tv_content.setText("");
		}
		String site =map.get("site");
		holder.tv_site.setText(site);

		String create_time = map.get("create_time");
		String text_time = DateUtils.parseFromTimestamp(create_time, "yyyy-MM-dd");
		holder.tv_create_time.setText(text_time);



		String type = map.get("types");
		Log.i("result","===========types=========="+type);

		holder.tv_type.setText(type);
		String typeid = map.get("typeid");

		// create_time must be a numeric string, since Long.parseLong throws on null or non-numeric
		// text; the same value feeds both date labels.
		Long times=Long.parseLong(create_time);
		holder.text_time.setText(TimeUtils.longTimeToString(times,"yyyy-MM-dd HH:mm:ss"));
		holder.tv_car_type.setText(typeid);
			// The car-picture block is hidden on every row, whatever the data.
			holder.ll_carimg.setVisibility(View.GONE);
		holder.tv_type.setTextColor(context.getResources().getColor(R.color.colorBlack));
		String price = map.get("price");
		if (price != null) {
			// The price shows two decimals, e.g. "12.5" becomes "12.50"; a non-numeric price
			// throws NumberFormatException.
			holder.tv_price.setText(String.format(Locale.CHINA, "%.2f", Float.parseFloat(price)));
		} else {
			holder.tv_price.setText("");
		}

		String id = map.get("id");

		String report_longitude = map.get("report_longitude");
		String report_dimensionality = map.get("report_dimensionality");
		String driver_data = getItem(position).get("driver_data");
		if (driver_data != null) {
			// driver_data is parsed as a JSON object whose username and mobile fill the driver
			// labels; a row without it clears them.
			Map<String, String> driver = JsonParser.parseJSONObject(driver_data);
			username2 = driver.get("username");
			holder.tv_car_name.setText(username2);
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

Gson gson=new Gson();
		// imgurl is expected to be a JSON array of strings. The grid adapter gets the host this
		// list was built with.
		List<String> carList=gson.fromJson(imgurl,new TypeToken<List<String>>(){}.getType());
		holder.gv.setAdapter(aty!=null?new GridViewCarAdapter(aty,carList):new GridViewCarAdapter(fgt,carList));
		convertview.setOnClickListener(v -> {
				// Entries must be HashMap instances for this cast; the map goes into the Bundle as
				// a Serializable under "orderCase".
				HashMap<String, String> hashMap = (HashMap<String, String>) list.get(position);
				Bundle bundle = new Bundle();
				bundle.putString("username2", itemUsername);
				bundle.putString("mobile2", itemMobile);
				bundle.putSerializable("orderCase", hashMap);
				if(aty!=null) {
					aty.startActivity(OrderCaseAty.class, bundle);
				}
				if(fgt!=null){
					fgt.startActivity(OrderCaseAty.class, bundle);
				}
		});

		return convertview;
	}

	private class ViewHolder {
		@ViewInject(R.id.tv_site)
		private TextView tv_site;
		@ViewInject(R.id.tv_content)
		private TextView tv_content;
		@ViewInject(R.id.tv_create_time)
		private TextView tv_create_time;
		@ViewInject(R.id.tv_car_name)
		private TextView tv_car_name;
		@ViewInject(R.id.tv_car_name_phone)
		private TextView tv_car_name_phone;
		@ViewInject(R.id.tv_type)
		private TextView tv_type;
		@ViewInject(R.id.gv)
		private MeasureGridView gv;
		@ViewInject(R.id.ll_carimg)
		private LinearLayout ll_carimg;
		@ViewInject(R.id.tv_car_type)
		private TextView tv_car_type;
		@ViewInject(R.id.tv_price)
		private TextView tv_price;
		@ViewInject(R.id.text_time)
		private TextView text_time;
	}
}
