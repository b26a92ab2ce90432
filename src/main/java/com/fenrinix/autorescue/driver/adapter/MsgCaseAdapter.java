/*
 * Shows a list of image paths or URLs as image cells, loading each one through Glide into a
 * recycled view. The list reference is kept and replaced whole by notifyDataSetChanged(List), and
 * the count comes from ListUtils.getSize.
 */
package com.fenrinix.autorescue.driver.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.android.annotation.ViewInject;
import com.android.annotation.ViewUtils;
import com.android.utils.ListUtils;
import com.bumptech.glide.Glide;
import com.fenrinix.autorescue.driver.R;

import java.util.List;

public class MsgCaseAdapter extends BaseAdapter {
	private List<String> list;
	private Context context;

	public MsgCaseAdapter(Context context, List<String> imglist) {
		this.context = context;
		this.list = imglist;
	}

	public void notifyDataSetChanged(List<String> imglist) {
		this.list = imglist;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return ListUtils.getSize(list);
	}

	@Override
	public String getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		ViewHolder holder;
		if (null == view) {
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.item_msg_img, viewGroup, false);
			ViewUtils.inject(holder, view);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// Paths load exactly as given, with no host prefix added, unlike in ShowImageAdapter.
		String path = list.get(i);
		Glide.with(context).load(path).into(holder.iv_img);
		return view;
	}

	private class ViewHolder {
		@ViewInject(R.id.iv_img)
		private ImageView iv_img;
	}
}
