/*
 * After inflation, onFinishInflate searches the children depth-first for the first ListView and
 * installs a scroll listener on it. Pull-down still goes to the listener set through
 * setOnSwipeRefreshListener. The loading flag gates load-more: the scroll listener sets it before
 * calling OnSwipeLoadListener, and the caller clears it with setLoading(false) when the next page
 * arrives.
 */
package com.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Pull-down refresh plus load-more: when the user stops scrolling its ListView at the last item,
 * OnSwipeLoadListener fires once until setLoading(false).
 */
public class SwipeRequestLayout extends SwipeRefreshLayout {
    private OnSwipeLoadListener onSwipeLoadListener;
    private boolean loading;

    public interface OnSwipeRefreshListener {
        void onSwipeRefresh();
    }

    public interface OnSwipeLoadListener {
        void onSwipeLoad();
    }

    public SwipeRequestLayout(Context context) {
        super(context);
    }

    public SwipeRequestLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ListView listView = findListView(this);
        // Without a ListView among the inflated children, load-more never fires; a ListView added
        // later is not found.
        if (listView == null) return;
        // This replaces any scroll listener the ListView already had.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fires only when scrolling settles, nothing is loading or refreshing, and the
                // last item is visible: with 20 items, last visible position 19 qualifies and 18
                // does not.
                if (scrollState == SCROLL_STATE_IDLE && onSwipeLoadListener != null && !loading && !isRefreshing()
                        && view.getCount() > 0 && view.getLastVisiblePosition() == view.getCount() - 1) {
                    // Set before the callback runs, so a setLoading(false) inside the callback
                    // still takes effect.
                    loading = true;
                    onSwipeLoadListener.onSwipeLoad();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    private static ListView findListView(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // The first match in child order wins, and each child's subtree is searched before its
            // later siblings.
            if (child instanceof ListView) return (ListView) child;
            if (child instanceof ViewGroup) {
                ListView listView = findListView((ViewGroup) child);
                if (listView != null) return listView;
            }
        }
        return null;
    }

    public void setOnSwipeRefreshListener(final OnSwipeRefreshListener listener) {
        // Adapts the app's listener to SwipeRefreshLayout's; null removes it.
        setOnRefreshListener(listener == null ? null : listener::onSwipeRefresh);
    }

    public void setOnSwipeLoadListener(OnSwipeLoadListener listener) {
        this.onSwipeLoadListener = listener;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }
}
