/*
 * Shows albums in a GridView as square covers with titles. getView reuses or inflates the album
 * item, sizes the cover to the grid's current column width, and loads the image through loadCover.
 * The other album adapters also call loadCover, so their covers get the same placeholder for
 * loading, failure and a null URL.
 */
package com.jieli.jl_aimate.ui.adapter.oldtree;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jieli.iflytekdeepbrain.R;
import com.oldtree.talk.AlbumInfo;

/**
 * 发现页的推荐专辑网格，封面按网格列宽显示为正方形
 */
public class RecommendAlbumAdapter extends ArrayAdapter<AlbumInfo> {
    /**
     * The grid whose column width sets each cover's side.
     */
    private GridView mGridView;

    public RecommendAlbumAdapter(Context context, GridView gridView) {
        super(context, R.layout.item_oldtree_album);
        mGridView = gridView;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_oldtree_album, parent, false);
        }
        AlbumInfo albumInfo = getItem(position);
        ImageView cover = convertView.findViewById(R.id.album_item_cover);
        // The column width is read on every bind, so covers follow the grid when its columns
        // change.
        int size = mGridView.getColumnWidth();
        // A width of 0 or less, as before the grid is measured, leaves the layout's own cover
        // size.
        if (size > 0) {
            cover.getLayoutParams().width = size;
            cover.getLayoutParams().height = size;
        }
        ((TextView) convertView.findViewById(R.id.album_item_title)).setText(albumInfo.getTitle());
        loadCover(getContext(), albumInfo.getCoverUrl(), cover);
        return convertView;
    }

    static void loadCover(Context context, String url, ImageView imageView) {
        // The same image is shown while loading (placeholder), when loading fails (error) and when
        // the URL is null (fallback).
        RequestOptions options = new RequestOptions().placeholder(R.mipmap.bg_default_short)
                .error(R.mipmap.bg_default_short)
                .fallback(R.mipmap.bg_default_short);
        // Loading through the application context keeps the request from being tied to an
        // activity's lifecycle.
        Glide.with(context.getApplicationContext()).load(url).apply(options).into(imageView);
    }
}
