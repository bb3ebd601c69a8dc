/*
 * Unlike the library's footer, there is no fail status, and the loading view shows in every status
 * but end.
 */
package com.chad.library.adapter.base.loadmore;

import com.chad.library.R;
import com.chad.library.adapter.base.BaseViewHolder;

/**
 * Stand-in for com.chad.library's default load-more footer: the loading view, or the
 * end view once loading has ended.
 */
public final class SimpleLoadMoreView {
    public static final int STATUS_DEFAULT = 1;
    public static final int STATUS_LOADING = 2;
    public static final int STATUS_END = 4;

    private int mLoadMoreStatus = STATUS_DEFAULT;

    public int getLoadMoreStatus() {
        return mLoadMoreStatus;
    }

    public void setLoadMoreStatus(int loadMoreStatus) {
        this.mLoadMoreStatus = loadMoreStatus;
    }

    public int getLayoutId() {
        return R.layout.quick_view_load_more;
    }

    public void convert(BaseViewHolder holder) {
        holder.setVisible(R.id.load_more_loading_view, mLoadMoreStatus != STATUS_END);
        holder.setVisible(R.id.load_more_load_end_view, mLoadMoreStatus == STATUS_END);
    }
}
