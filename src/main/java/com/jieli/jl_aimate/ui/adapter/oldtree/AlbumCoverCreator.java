/*
 * Supplies the banner with album cover pages. Each holder inflates a page with a cover and a
 * title, then binds an AlbumInfo by setting the title and loading the cover through
 * RecommendAlbumAdapter.loadCover. The creator records every cover view its holders make, so
 * cancelLoadTask can clear their Glide loads and forget the views.
 */
package com.jieli.jl_aimate.ui.adapter.oldtree;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jieli.iflytekdeepbrain.R;
import com.oldtree.talk.AlbumInfo;
import com.zhouwei.mzbanner.holder.MZHolderCreator;
import com.zhouwei.mzbanner.holder.MZViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 发现页轮播图的专辑封面页
 */
public class AlbumCoverCreator implements MZHolderCreator<AlbumCoverCreator.CoverViewHolder> {
    /**
     * Cover views from all holders of this creator; only cancelLoadTask empties it.
     */
    private List<ImageView> mCoverViews = new ArrayList<>();

    @Override
    public CoverViewHolder createViewHolder() {
        return new CoverViewHolder();
    }

    /**
     * 取消所有封面加载
     */
    public void cancelLoadTask() {
        for (ImageView imageView : mCoverViews) {
            // Uses the application context, as loadCover does, so the clear goes through the same
            // Glide request manager that started the load.
            Glide.with(imageView.getContext().getApplicationContext()).clear(imageView);
        }
        mCoverViews.clear();
    }

    public class CoverViewHolder implements MZViewHolder<AlbumInfo> {
        private ImageView mCover;
        private TextView mTitle;

        @Override
        public View createView(Context context) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_oldtree_banner, null);
            mCover = view.findViewById(R.id.banner_cover);
            mTitle = view.findViewById(R.id.banner_title);
            // Registers the cover so cancelLoadTask can reach it later.
            mCoverViews.add(mCover);
            return view;
        }

        @Override
        public void onBind(Context context, int position, AlbumInfo data) {
            mTitle.setText(data.getTitle());
            RecommendAlbumAdapter.loadCover(context, data.getCoverUrl(), mCover);
        }
    }
}
