/*
 * Shows one time record per row in item_find_time: a start date, the creation and finish clock
 * times with an AM or PM suffix, and a duration. Each record is a string map in which an absent
 * value arrives as the text "null". In that case the clock fields show a placeholder, the duration
 * shows 0, and the start field keeps its previous text. Rows reuse a ViewHolder kept as the view's
 * tag.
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
import com.fenrinix.autorescue.driver.utils.TimeUtils;

import java.util.List;
import java.util.Map;

public class FindTimeAdapter extends BaseAdapter {

	private List<Map<String, String>> list;
	private Context context;

	public FindTimeAdapter(List<Map<String, String>> list, Context context) {
		super();
		this.list = list;
		this.context = context;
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
		// holder, so stale text stays wherever a branch below does not set a value.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_find_time, parent, false);
			ViewUtils.inject(holder, convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, String> map = getItem(position);
		String start_time = map.get("start_time");
		// start_time is compared with the literal text "null", so the key has to be present in the
		// map. A real timestamp is shown as a date only.
		if (!start_time.equals("null")) {
			holder.tv_start.setText(DateUtils.parseFromTimestamp(start_time, "yyyy-MM-dd"));
		}
		String finish_time = map.get("finish_time");
		if (!finish_time.equals("null")) {
			// finish_time is parsed as a long and formatted as 24-hour HH:mm. The hour before the
			// colon decides the suffix: "14:05" has hour 14, which is at least 12, so it shows
			// "14:05PM". "09:30" shows "09:30AM". The digits themselves stay in 24-hour form.
			String fin = TimeUtils.longTimeToString(Long.parseLong(finish_time), "HH:mm");
			String[] fins = fin.split(":");
			if (fin != null && !fin.equals("")) {
				int finishHour = Integer.parseInt(fins[0]);
				if (finishHour >= 12) {
					holder.tv_finish.setText(fin + "PM");
				}else {
					holder.tv_finish.setText(fin + "AM");
				}
			}else {
				holder.tv_finish.setText("暂无");
			}
		} else {
			holder.tv_finish.setText("暂无");
		}
		//创建时间
		String create_time = map.get("create_time");
		if (!create_time.equals("null")) {
			// The creation time goes through the same conversion as the finish time: 24-hour
			// digits plus an AM or PM suffix chosen by the hour.
			String ti = TimeUtils.longTimeToString(Long.parseLong(create_time), "HH:mm");
			String[] tis = ti.split(":");
			if (ti != null && !ti.equals("")) {
				int createHour = Integer.parseInt(tis[0]);
				if (createHour >= 12) {
					holder.tv_create.setText(ti + "PM");
				}else {
					holder.tv_create.setText(ti + "AM");
				}
			}else {
				holder.tv_create.setText("暂无");
			}
		} else {
			holder.tv_create.setText("暂无");
		}
		
		String duration = map.get("duration");
		// The duration text is shown as given. Both null and the text "null" fall back to "0".
		if (duration != null && !duration.equals("null")) {
			holder.tv_duration.setText(duration);
		}else {
			holder.tv_duration.setText("0");
		}
		//id
		String id = map.get("id");
		String uid = map.get("uid");
		
		return convertView;
	}

	private class ViewHolder {
		@ViewInject(R.id.tv_start)
		private TextView tv_start;
		@ViewInject(R.id.tv_create)
		private TextView tv_create;
		@ViewInject(R.id.tv_finish)
		private TextView tv_finish;
		@ViewInject(R.id.tv_duration)
		private TextView tv_duration;
	}

}
