/*
 * Binds a list of string maps, one per order, to rows of the item_list layout, showing each
 * order's content, site, creation date, status text and price. Rows are reused through a
 * ViewHolder kept as the view's tag. The status text also chooses the status color.
 * notifyDataSetChanged(list) swaps in a new list and redraws.
 */
package com.fenrinix.autorescue.driver.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.annotation.ViewInject;
import com.android.annotation.ViewUtils;
import com.android.utils.DateUtils;
import com.android.utils.ListUtils;
import com.fenrinix.autorescue.driver.R;

import java.util.List;
import java.util.Map;

/**
 * @ 加单列表适配器
 */
public class AddOrderListAdpter extends BaseAdapter {

	/**
	 * Backing rows. getCount reads the size through ListUtils.getSize, while getItem indexes the
	 * list directly.
	 */
	private List<Map<String, String>> list;
	private Context context;
	private int orderType;

	public AddOrderListAdpter(List<Map<String, String>> list, Context context, int type) {
		super();
		this.list = list;
		this.context = context;
		this.orderType = type;
	}

	/**
	 * Points the adapter at the given list, without copying it, and then asks every visible row to
	 * rebind.
	 */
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
		// A new row inflates item_list, injects the annotated TextViews into a fresh holder and
		// stores it as the tag. A recycled row only reads the holder back, so each value set below
		// overwrites what the previous order left in that row.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_list, parent, false);
			ViewUtils.inject(holder, convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, String> map = getItem(position);
		String content = map.get("content");
		holder.tv_content.setText(content);

		String site = map.get("site");
		holder.tv_site.setText(site);

		String create_time = map.get("create_time");
		// create_time is a timestamp string, and only its date part is shown in yyyy-MM-dd form.
		holder.tv_create_time.setText(DateUtils.parseFromTimestamp(create_time, "yyyy-MM-dd"));

		int type = orderType;
		String type_text = map.get("types");
		holder.tv_type.setText(type_text);
		// Each known status text gets its own color, and the accepted and rescue-started texts
		// share orange. Any other non-null text gets colorLs. A null status leaves whatever color
		// the recycled row already had.
		if (type_text != null) {
			if (type_text.equals("已派单")) {
				holder.tv_type.setTextColor(context.getResources().getColor(R.color.colorBlack));
			} else if (type_text.equals("未派单")) {
				holder.tv_type.setTextColor(context.getResources().getColor(R.color.colorHs));
			} else if (type_text.equals("已接单")) {
				holder.tv_type.setTextColor(context.getResources().getColor(R.color.colorOrange));
			} else if (type_text.equals("开始救援")) {
				holder.tv_type.setTextColor(context.getResources().getColor(R.color.colorOrange));
			} else {
				holder.tv_type.setTextColor(context.getResources().getColor(R.color.colorLs));
			}
		}

		String price = map.get("price");
		holder.tv_price.setText(price);

		String id = map.get("id");
		String longitude = map.get("report_longitude");
		String dimensionality = map.get("report_dimensionality");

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
		@ViewInject(R.id.tv_price)
		private TextView tv_price;
	}

}
