/*
 * Binds message records, each one a string map, to rows that show title, description, content,
 * date and an unread dot. Rows are inflated once and reused through the view tag, and
 * notifyDataSetChanged(List) swaps the whole backing list before redrawing.
 */
package com.fenrinix.autorescue.driver.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.annotation.ViewInject;
import com.android.annotation.ViewUtils;
import com.android.utils.DateUtils;
import com.android.utils.ListUtils;
import com.fenrinix.autorescue.driver.R;

import java.util.List;
import java.util.Map;

public class MainMsgListAdapter extends BaseAdapter {
	private List<Map<String, String>> list;
	private Context context;

	public MainMsgListAdapter(Context context,List<Map<String, String>> list) {
		this.context=context;
		this.list=list;
	}
	public void  notifyDataSetChanged(List<Map<String, String>> list){
		this.list=list;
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
	public View getView(int i, View view, ViewGroup viewGroup) {
		ViewHolder holder;
		if(null==view){
			holder=new ViewHolder();
			view= LayoutInflater.from(context).inflate(R.layout.item_msg,viewGroup,false);
			ViewUtils.inject(holder,view);
			view.setTag(holder);
		}else{
			holder=(ViewHolder)view.getTag();
		}
		Map<String, String> map = getItem(i);
		String content =map.get("content");
 holder.tv_content.setText(content);
 String describe=map.get("describe");
 holder.tv_describe.setText(describe);
 String title=map.get("title");
holder.tv_title.setText(title);
String create_time = map.get("create_time");
// Only the date part of create_time is shown, using the yyyy-MM-dd pattern passed to the shared
// helper.
String text_time = DateUtils.parseFromTimestamp(create_time, "yyyy-MM-dd");
holder.tv_time.setText(text_time);
// see_status must be numeric: 1 hides the dot and any other number shows it, while null or
// non-numeric text makes Integer.parseInt throw.
int see_state=Integer.parseInt(map.get("see_status"));
if(see_state==1){
	holder.imageViewPoint.setVisibility(View.GONE);
}else{
	holder.imageViewPoint.setVisibility(View.VISIBLE);
}

		return view;
	}
	private class ViewHolder {
		@ViewInject(R.id.tv_content)
		private TextView tv_content;
		@ViewInject(R.id.tv_title)
		private TextView tv_title;
		@ViewInject(R.id.tv_time)
		private TextView tv_time;
		@ViewInject(R.id.tv_describe)
		private TextView tv_describe;
        @ViewInject(R.id.imageViewPoint)
		ImageView imageViewPoint;
	}
}
