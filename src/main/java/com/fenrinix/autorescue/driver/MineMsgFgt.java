/*
 * Shows the user's message list ten at a time, with swipe-to-refresh and swipe-to-load-more. Each
 * onResume clears the list, resets to page 1 and requests with the stored uid. A load-more
 * advances page, and a failure winds it back. onHttpSucceed replaces the list for page 1, appends
 * for later pages, and stops both swipe indicators. Tapping a row opens the message detail screen
 * with that row's id.
 */
package com.fenrinix.autorescue.driver;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.annotation.OnClick;
import com.android.annotation.ViewInject;
import com.android.json.JsonParser;
import com.android.net.HttpResponse;
import com.android.widget.SwipeRequestLayout;
import com.fenrinix.autorescue.driver.adapter.MainMsgListAdapter;
import com.fenrinix.autorescue.driver.api.User;
import com.fenrinix.autorescue.driver.base.ProFragment;
import com.fenrinix.autorescue.driver.mine.MineMsgCaseAty;
import com.fenrinix.autorescue.driver.utils.StatusBarUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MineMsgFgt extends ProFragment implements SwipeRequestLayout.OnSwipeRefreshListener, SwipeRequestLayout.OnSwipeLoadListener, AdapterView.OnItemClickListener {

    @ViewInject(R.id.iv_back)
    private ImageView iv_back;

    @ViewInject(R.id.br)
    private SwipeRequestLayout br;

    @ViewInject(R.id.lv_msg)
    private ListView lv_msg;
    /**
     * Row maps shared with the adapter. A page-1 response swaps this reference for a new list,
     * which is why the current list is handed to the adapter on every update.
     */
    private List<Map<String,String>> list=new ArrayList<>();
    private MainMsgListAdapter mainMsgListAdapter;
    /**
     * 1-based page number; limit is the page size sent with each request.
     */
    private int page=1;
    private int limit=10;
    /**
     * Read from the user info in onResume and reused by refresh and load-more.
     */
    private String uid;
    private User user;
    @Override
    protected int setContentLayoutById() {
        return R.layout.fgt_msg;
    }

    @Override
    protected void onPrepare() {
        super.onPrepare();
        // Later status-bar calls override earlier ones, so the bar ends up orange with dark theme
        // off and the root view not fitting system windows.
        StatusBarUtil.setRootViewFitsSystemWindows(getActivity(), true);
        StatusBarUtil.setTranslucentStatus(getActivity());
        if (!StatusBarUtil.setStatusBarDarkTheme(getActivity(), true)) {
            StatusBarUtil.setStatusBarColor(getActivity(), 0x55000000);
        }
        StatusBarUtil.setRootViewFitsSystemWindows(getActivity(), false);
        StatusBarUtil.setStatusBarColor(getActivity(), getResources().getColor(R.color.orange));
        StatusBarUtil.setStatusBarDarkTheme(getActivity(), false);
        user=new User();
        br.setOnSwipeLoadListener(this);
        br.setOnSwipeRefreshListener(this);
        lv_msg.setOnItemClickListener(this);
        mainMsgListAdapter=new MainMsgListAdapter(getContext(),list);
        lv_msg.setAdapter(mainMsgListAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the list and resetting the page on every resume reloads from the first page,
        // including after returning from a message's detail screen.
        list.clear();
        page=1;
        uid=getUserInfo().get("uid");
        user.myMsg(uid,"2",String.valueOf(page),String.valueOf(limit),this);
        // The loading dialog opened here is closed in onHttpSucceed.
        showLoadDialog();
    }


    @OnClick({R.id.iv_back})
    private void onClick(View view) {
        if (view.getId() == R.id.iv_back) {
            // The back icon starts MainAty with no extras instead of popping this fragment.
            startActivity(MainAty.class,null);
        }
    }

    @Override
    public void onHttpSucceed(HttpResponse response) {
        super.onHttpSucceed(response);
        dissDialog();
        String result=response.body();
        Log.i("result","我的消息---------"+result);
        if(result!=null){
            Map<String,String> map= JsonParser.parseJSONObject(result);
            String data=map.get("data");
            if(data!=null){
                // On page 1 the rows are replaced; on later pages they are appended. For example,
                // a second page of 10 rows after a first page of 10 leaves 20 rows.
                if(page==1){
                    list=JsonParser.parseJSONArray(data);
                }else{
                    list.addAll(JsonParser.parseJSONArray(data));
                }
                mainMsgListAdapter.notifyDataSetChanged(list);
            }
        }
        // Both indicators are stopped whichever swipe started the request.
        br.setRefreshing(false);
        br.setLoading(false);
    }

    @Override
    public void onHttpFailure(HttpResponse response) {
        super.onHttpFailure(response);
        // A failed load-more takes the page counter back, so the same page is asked for again.
        if (page > 1) page--;
        br.setRefreshing(false);
        br.setLoading(false);
    }

    @Override
    public void onSwipeRefresh() {
        // The list is not cleared here; the page-1 response replaces it when it arrives.
        page=1;
        user.myMsg(uid,"2",String.valueOf(page),String.valueOf(limit),this);

    }

    @Override
    public void onSwipeLoad() {
        // The page counter moves ahead before the request; a failure takes it back.
        page++;
        user.myMsg(uid,"2",String.valueOf(page),String.valueOf(limit),this);
    }

    @Override
    public void onHttpRequest() {
        super.onHttpRequest();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the same list the adapter shows, and the row's id is passed to the
        // detail screen as msgId.
        String msgId=list.get(position).get("id");
        Bundle bundle=new Bundle();
        bundle.putString("msgId",msgId);
        startActivity(MineMsgCaseAty.class,bundle);
    }
}
