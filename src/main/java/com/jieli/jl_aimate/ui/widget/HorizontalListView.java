/*
 * Shows every adapter item side by side in one row, scrolls the row by horizontal drags and turns
 * a tap on an item into an item click. setAdapter builds one child per item up front. onMeasure
 * sizes each child, and onLayout places the children left to right, shifted by mScrollOffset, and
 * totals their widths into mContentWidth. Every touch passes through the gesture detector first;
 * its drag handler moves mScrollOffset within the range the last layout allows and requests a new
 * layout.
 */
package com.jieli.jl_aimate.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ScrollView;

/**
 * 横向列表：子项从左到右排开，手指横向拖动滚动，点击子项回调 OnItemClickListener。
 * 横向拖动时不让外层 ScrollView 抢走触摸事件。
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter mAdapter;
    private ScrollView mScrollView;
    private int mScrollOffset;
    private int mContentWidth;
    private GestureDetector mGestureDetector;

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Only mostly horizontal drags scroll. distanceX is the previous X minus the
                // current X, so dragging left gives a positive value and moves the content left.
                if (Math.abs(distanceX) > Math.abs(distanceY)) {
                    if (mScrollView != null) {
                        // Keeps the ScrollView from intercepting the rest of this gesture, so a
                        // vertical wobble mid-drag does not pass the touch to it.
                        mScrollView.requestDisallowInterceptTouchEvent(true);
                    }
                    // The offset stays in 0..(content minus view width). With content 900 wide in
                    // a 300 view, an offset of 590 plus a 20 drag becomes 600. Content narrower
                    // than the view pins the offset at 0.
                    int max = Math.max(0, mContentWidth - getWidth());
                    mScrollOffset = Math.max(0, Math.min(max, mScrollOffset + (int) distanceX));
                    requestLayout();
                }
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    // The child index equals the adapter position because setAdapter adds exactly
                    // one child per item, in order.
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        performItemClick(child, i, mAdapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    public void setScrollView(ScrollView scrollView) {
        mScrollView = scrollView;
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        mScrollOffset = 0;
        // Each item view is built with no convertView. Passing true to addViewInLayout skips its
        // own layout request, so a single requestLayout follows the loop.
        removeAllViewsInLayout();
        if (mAdapter != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                View child = mAdapter.getView(i, null, this);
                addViewInLayout(child, -1, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT), true);
            }
        }
        requestLayout();
        invalidate();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            // Width is unconstrained, so each item takes the width it wants. Height is forced to
            // the inner height, never below 0.
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // With left padding 10, offset 50 and child widths 100 and 120, the children start at -40
        // and 60, and mContentWidth becomes 220, padding excluded.
        int x = getPaddingLeft() - mScrollOffset;
        mContentWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
            mContentWidth += child.getMeasuredWidth();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Events the detector consumes never reach the children; only events it returns false for
        // go through super.
        return mGestureDetector.onTouchEvent(ev) || super.dispatchTouchEvent(ev);
    }
}
