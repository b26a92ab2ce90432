/*
 * ViewDragHelper drives the handle. Touches reach the helper through onInterceptTouchEvent and
 * onTouchEvent. Its callback clamps the handle between its laid-out left and the right edge and
 * records the offset, and computeScroll steps the settle animation after release. onLayout
 * reapplies the recorded offset so the handle keeps its place through relayouts.
 */
package com.fenrinix.autorescue.driver.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

/**
 * Slide-to-confirm bar. Child 0 is the background label, child 1 the handle. Dragging the handle
 * to within one handle width of the right end and letting go fires the listener and parks it at the
 * end; otherwise it springs back. showAgain() puts it back at the start.
 */
public class SlideRightViewDragHelper extends FrameLayout {
    private ViewDragHelper helper;
    private OnReleasedListener onReleasedListener;
    private View handle;
    private int homeLeft, offset;

    public SlideRightViewDragHelper(Context context) {
        this(context, null);
    }

    public SlideRightViewDragHelper(Context context, AttributeSet attrs) {
        super(context, attrs);
        helper = ViewDragHelper.create(this, 1.0f, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                return child == handle;
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                // Keeps left within homeLeft..maxLeft(); for example, a 300 px bar with no right
                // padding and a 60 px handle laid out at 0 allows 0 to 240.
                return Math.max(homeLeft, Math.min(left, maxLeft()));
            }

            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                return child.getTop();
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                // A positive range lets the helper treat horizontal movement past the touch slop
                // as a drag.
                return maxLeft() - homeLeft;
            }

            @Override
            public void onViewPositionChanged(View child, int left, int top, int dx, int dy) {
                offset = left - homeLeft;
            }

            @Override
            public void onViewReleased(View child, float xvel, float yvel) {
                // With maxLeft 240 and a 60 px handle, a release from left 180 onward counts as
                // done. The listener fires at release, before the handle has settled at the end.
                boolean done = child.getLeft() >= maxLeft() - child.getWidth();
                helper.settleCapturedViewAt(done ? maxLeft() : homeLeft, child.getTop());
                // The invalidate starts the computeScroll loop that carries the settle animation
                // forward.
                invalidate();
                if (done && onReleasedListener != null) onReleasedListener.onReleased();
            }
        });
    }

    private int maxLeft() {
        // Uses measured widths, so it means something only after layout, and it needs the handle
        // found in onFinishInflate, which is the last child.
        return getWidth() - getPaddingRight() - handle.getWidth();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        handle = getChildAt(getChildCount() - 1);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (handle == null) return;
        // super.onLayout has put the handle back at its laid-out position, so its left is the home
        // position. Shifting it by offset restores a drag or the parked end position that a
        // relayout would otherwise lose.
        homeLeft = handle.getLeft();
        handle.offsetLeftAndRight(offset);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return helper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        helper.processTouchEvent(event);
        // Returning true keeps the rest of the gesture coming to the helper.
        return true;
    }

    @Override
    public void computeScroll() {
        if (helper.continueSettling(true)) ViewCompat.postInvalidateOnAnimation(this);
    }

    public void showAgain() {
        // abort stops any settle in progress so it cannot move the handle again after the reset.
        helper.abort();
        handle.offsetLeftAndRight(homeLeft - handle.getLeft());
        offset = 0;
        invalidate();
    }

    public void setOnReleasedListener(OnReleasedListener onReleasedListener) {
        this.onReleasedListener = onReleasedListener;
    }

    public interface OnReleasedListener {
        void onReleased();
    }
}
