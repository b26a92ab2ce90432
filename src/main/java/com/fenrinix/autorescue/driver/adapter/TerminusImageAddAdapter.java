/*
 * Feeds an image grid or list from a list of maps, each cell read by its "img" key. The value
 * "add" shows a placeholder image, and clicking it asks the owning TaksOrderAty to check storage
 * and camera permissions; any other value is loaded by Glide as the image source. Passing a new
 * list to notifyDataSetChanged swaps the backing list before the refresh.
 */
package com.fenrinix.autorescue.driver.adapter;

import android.Manifest;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.android.annotation.ViewInject;
import com.android.annotation.ViewUtils;
import com.bumptech.glide.Glide;
import com.fenrinix.autorescue.driver.R;
import com.fenrinix.autorescue.driver.taks.TaksOrderAty;

import java.util.List;
import java.util.Map;

public class TerminusImageAddAdapter extends BaseAdapter {
	
	private TaksOrderAty context;
	private List<Map<String, String>> addlist;
	
	public TerminusImageAddAdapter(TaksOrderAty context, List<Map<String, String>> addlist) {
		this.context = context;
		this.addlist = addlist;
	}
	
	/**
	 * Swaps in the given list so later counts and bindings read it, then redraws.
	 */
	public void notifyDataSetChanged(List<Map<String, String>> addlist) {
		this.addlist = addlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return addlist.size();
	}

	@Override
	public Map<String, String> getItem(int position) {
		return addlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// Only new rows are inflated and injected; recycled rows get their holder back from the
		// tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_image_add, parent, false);
			ViewUtils.inject(holder, convertView);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}

		// Each map needs a non-null "img" value, because equals is called on it.
		final String img = addlist.get(position).get("img");
		
		if (img.equals("add")) {
			Glide.with(context).load(R.mipmap.ic_addimg).into(holder.iv_add);
		}else{
			Glide.with(context).load(img).into(holder.iv_add);
		}
		
		// Set on every bind so a recycled row drops the previous cell's click; clicks on other
		// cells do nothing.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (img.equals("add")) {
					context.checkRunTimePermissions(new String[]{
							Manifest.permission.WRITE_EXTERNAL_STORAGE,
	        				Manifest.permission.READ_EXTERNAL_STORAGE,
	        				Manifest.permission.CAMERA});
				}	
			}
		});
		
		return convertView;
	}

	private class ViewHolder{
		@ViewInject(R.id.iv_add)
		private ImageView iv_add;
	}
}
