/*
 * Binds each AlbumInfo in a quick-adapter list to the album item layout, showing its title and
 * loading its cover through RecommendAlbumAdapter.loadCover.
 */
package com.jieli.jl_aimate.ui.adapter.oldtree;

import android.content.Context;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.jieli.iflytekdeepbrain.R;
import com.oldtree.talk.AlbumInfo;

/**
 * 分类下的专辑列表
 */
public class AlbumListAdapter extends BaseQuickAdapter<AlbumInfo, BaseViewHolder> {

    public AlbumListAdapter(Context context) {
        // With null data, BaseQuickAdapter starts from an empty list, and items are supplied
        // later.
        super(R.layout.item_oldtree_album, null);
    }

    @Override
    protected void convert(BaseViewHolder helper, AlbumInfo item) {
        helper.setText(R.id.album_item_title, item.getTitle());
        ImageView cover = helper.getView(R.id.album_item_cover);
        RecommendAlbumAdapter.loadCover(cover.getContext(), item.getCoverUrl(), cover);
    }
}
