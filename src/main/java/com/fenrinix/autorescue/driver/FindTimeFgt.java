/*
 * Lists the driver's orders for a chosen time range and shows their total in tt. onPrepare binds
 * FindTimeAdapter to the list field and sends an online_inquire request with no dates.
 * Pull-to-refresh repeats that undated request, while the search button sends one with the two
 * dates picked into et_start and et_end. Each successful reply reaches onHttpSucceed, which closes
 * the loading dialog and the refresh spinner, then replaces the list and hands it to the adapter.
 * The tv_amend button flips isShow to open or close the search bar.
 */
package com.fenrinix.autorescue.driver;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.annotation.OnClick;
import com.android.annotation.ViewInject;
import com.android.app.dialog.SelectorDialog;
import com.android.json.JsonParser;
import com.android.net.HttpResponse;
import com.fenrinix.autorescue.driver.adapter.FindTimeAdapter;
import com.fenrinix.autorescue.driver.api.User;
import com.fenrinix.autorescue.driver.base.ProFragment;
import com.fenrinix.autorescue.driver.utils.StatusBarUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*
 * 查询时间订单
 * */
public class FindTimeFgt extends ProFragment{
	@ViewInject(R.id.swipeRefreshView)
	SwipeRefreshLayout swipeRefreshView;
	@ViewInject(R.id.tv_amend)
	private TextView tv_amend;
	@ViewInject(R.id.ll_seek)
	private LinearLayout ll_seek;
	@ViewInject(R.id.et_start)
	private EditText et_start;
	@ViewInject(R.id.et_end)
	private EditText et_end;
	@ViewInject(R.id.tv_search)
	private TextView tv_search;
	@ViewInject(R.id.lv_time)
	private ListView lv_time;
	private FindTimeAdapter findTimeAdapter;
	/**
	 * Replaced rather than changed in place on each reply, so the adapter has to be given the new
	 * list through notifyDataSetChanged(list).
	 */
	private List<Map<String,String>> list=new ArrayList<>();
	@ViewInject(R.id.tt)
	private TextView tt;
	private User user;
	private Context context;
	@ViewInject(R.id.back)
	private ImageView back;
	private boolean isShow;//是否展开查询栏
	@Override
	protected int setContentLayoutById() {
		return R.layout.fgt_find;
	}

	@Override
	protected void onPrepare() {
		super.onPrepare();
		// The last three calls run after this block and set the same properties again, leaving an
		// orange bar with fits-system-windows off.
		StatusBarUtil.setRootViewFitsSystemWindows(getActivity(), true);
		StatusBarUtil.setTranslucentStatus(getActivity());
		if (!StatusBarUtil.setStatusBarDarkTheme(getActivity(), true)) {
			StatusBarUtil.setStatusBarColor(getActivity(), 0x55000000);
		}
		StatusBarUtil.setRootViewFitsSystemWindows(getActivity(), false);
        StatusBarUtil.setStatusBarColor(getActivity(), getResources().getColor(R.color.orange));
        StatusBarUtil.setStatusBarDarkTheme(getActivity(), false);
		user=new User();
		findTimeAdapter=new FindTimeAdapter(list,getContext());
		lv_time.setAdapter(findTimeAdapter);
		String uid = getUserInfo().get("uid");
        // Null start and end dates request the undated query; onHttpSucceed closes the loading
        // dialog again.
        user.online_inquire(uid, "2", null, null, this);
        showLoadDialog();
		// Refresh reads the uid again and repeats the undated query, so dates typed in the search
		// bar are not used here; onHttpSucceed stops the spinner.
		swipeRefreshView.setOnRefreshListener(()->{
			String uid1 = getUserInfo().get("uid");
	        user.online_inquire(uid1, "2", null, null, this);
	        showLoadDialog();
		});
		
	}

	@OnClick({R.id.back,R.id.tv_amend,R.id.et_start,R.id.et_end,R.id.tv_search})
	private void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			// Back opens MainAty instead of finishing the host activity.
			startActivity(MainAty.class, null);
			break;
		case R.id.tv_amend:
			// isShow starts false, so the first tap opens the search bar and the next tap closes
			// it.
			isShow=!isShow;
			isShowAmend();
			break;
		case R.id.et_start:// 开始时间
			SelectorDialog.showDateTimeSelector(getContext(), 1, new SelectorDialog.BackData() {
				@Override
				public void selectorBackData(String str) {
					et_start.setText(str);
				}
			});
			break;
		case R.id.et_end:// 结束时间
			SelectorDialog.showDateTimeSelector(getContext(), 1, new SelectorDialog.BackData() {
				@Override
				public void selectorBackData(String str) {
					et_end.setText(str);
				}
			});
			break;
		case R.id.tv_search:
			  // 开始日期
            String date_start = et_start.getText().toString();
              // 结束日期
            String date_end = et_end.getText().toString();
              // 判断有没有日期
            if(TextUtils.isEmpty(date_start)){showToast("请选择开始日期");return;}
            // An empty field shows a toast and returns before any request or loading dialog.
            if(TextUtils.isEmpty(date_end)){showToast("请选择结束日期");return;}
            String uid = getUserInfo().get("uid");
            // The dates go out as the selector's text; String.valueOf on a String gives back the
            // same text.
            user.online_inquire(uid, "2", String.valueOf(date_start), String.valueOf(date_end), this);
            showLoadDialog();
			break;

		default:
			break;
		}
	}
	@Override
	public void onHttpSucceed(HttpResponse response) {
		super.onHttpSucceed(response);
		dissDialog();
		// Stops the spinner for any reply, including one whose code is not 200.
		swipeRefreshView.setRefreshing(false);
		String body=response.body();
		Log.i("result", "body---------"+body);
		Map<String, String> jsonObject = JsonParser.parseJSONObject(body);
		String code = jsonObject.get("code");
		String msg = jsonObject.get("msg");
		if(code.equals("200")){
			if(response.url().contains("online_inquire")){
				Map<String, String> data = JsonParser.parseJSONObject(jsonObject.get("data"));
		        String listJson = data.get("list");
		        // A list value equal to the text "null" means no records: the adapter gets a fresh
		        // empty list and a toast is shown, while tt keeps its previous total.
		        if(!listJson.equals("null")){
			        list = JsonParser.parseJSONArray(data.get("list"));
			        // Passing the list is needed because reassigning the field does not change the
			        // list the adapter was built with.
			        findTimeAdapter.notifyDataSetChanged(list);
			        String aggregate = data.get("aggregate");
			        tt.setText(aggregate);
		        }else{
		        	list=new ArrayList<>();
		        	findTimeAdapter.notifyDataSetChanged(list);
		        	showToast("没有相关数据");
		        }
			}
			
		}else{
			showToast(msg);
		}
	}
	private void isShowAmend() {
		// Open bar: label 收起 and layout visible; closed bar: label 查询 and layout gone, taking no
		// space.
		tv_amend.setText(isShow?"收起":"查询");
		ll_seek.setVisibility(isShow?View.VISIBLE:View.GONE);
		
	}
}
