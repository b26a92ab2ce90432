/*
 * Shows a grid of car images from relative paths. Glide loads each one from the fixed base
 * address, and each cell is sized to a quarter of the screen width. Tapping an image builds the
 * full address of every image and opens ShowImageListActivity at the tapped index. The adapter can
 * be built from an activity or from a fragment. Either way, the stored context inflates, loads,
 * measures the screen and starts the viewer.
 */
package com.fenrinix.autorescue.driver.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.annotation.ViewInject;
import com.android.annotation.ViewUtils;
import com.android.app.page.BaseActivity;
import com.android.app.page.BaseFragment;
import com.bumptech.glide.Glide;
import com.fenrinix.autorescue.driver.R;
import com.fenrinix.autorescue.driver.bigimage.ShowImageListActivity;

import java.util.ArrayList;
import java.util.List;

public class GridViewCarAdapter extends BaseAdapter {

	private Context context;
	private List<String> carList;
	/**
	 * Address list handed to the viewer. It is cleared and refilled on each tap, so it holds
	 * exactly the current carList entries at tap time.
	 */
	private ArrayList<String> images = new ArrayList<String>();// 图片集合
	private BaseActivity aty;
	private BaseFragment fgt;

	public GridViewCarAdapter(BaseActivity aty, List<String> carList) {
		this.carList = carList;
		this.aty = aty;
		this.context = aty;
	}

	/**
	 * The context comes from the fragment. getW casts it to Activity, so it has to be an activity
	 * when rows are drawn.
	 */
	public GridViewCarAdapter(BaseFragment fgt, List<String> carList) {
		this.carList = carList;
		this.fgt = fgt;
		this.context = fgt.getContext();
	}

	public void notifyDataSetChanged(List<String> carList) {
		this.carList = carList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// The size is read directly, so carList must not be null.
		return carList.size();
	}

	@Override
	public String getItem(int position) {
		return carList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			ViewHolder holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_order_case, parent, false);// 载入布局
			ViewUtils.inject(holder, convertView);
			convertView.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();
		// Each cell is a square a quarter of the display width on a side: a 1080 px display gives
		// 270 px cells.
		int width = getW(context) / 4;
		holder.iv_carimg.setLayoutParams(new LinearLayout.LayoutParams(width, width));

		String url = carList.get(position);
		// Stored paths are relative, so the base address is prefixed here for the thumbnail and
		// again for the viewer list.
		Glide.with(context).load("http://rescue-api.example" + url).into(holder.iv_carimg);
		holder.iv_carimg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				images.clear();
				int size = carList.size();
				for (int i = 0; i < size; i++) {
					String s = carList.get(i);
					images.add("http://rescue-api.example" + s);
				}
				imageBrower(position, images);
			}
		});

		return convertView;
	}

	private class ViewHolder {
		@ViewInject(R.id.iv_carimg)
		private ImageView iv_carimg;

	}

	/**
	 * Casts the context to Activity to reach its window manager, and returns the default display's
	 * width in pixels.
	 */
	private int getW(Context context) {
		Activity activity = (Activity) context;
		return activity.getWindowManager().getDefaultDisplay().getWidth();
	}

	/**
	 * 打开图片查看器
	 * 
	 * @param position
	 * @param images
	 *            路径
	 */
	protected void imageBrower(int position, ArrayList<String> images) {
		// The viewer gets the images under "list" and the starting index under
		// "position".
		Intent intent = new Intent(context, ShowImageListActivity.class);
		intent.putExtra("list", images);
		intent.putExtra("position", position);
		context.startActivity(intent);
	}

}
