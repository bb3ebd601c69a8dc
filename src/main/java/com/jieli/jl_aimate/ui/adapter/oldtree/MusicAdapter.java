/*
 * Lists an album's Music items and highlights the selected ones. convert adds a play sign and an
 * accent colour to a selected title, and shows the artist with the duration as m:ss. Both
 * setSelectedMusic methods rewrite the selected flag on every item and then redraw the whole list.
 */
package com.jieli.jl_aimate.ui.adapter.oldtree;

import android.content.Context;
import android.graphics.Color;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.jieli.audio.media_player.Music;
import com.jieli.iflytekdeepbrain.R;

import java.util.List;
import java.util.Locale;

/**
 * 专辑的歌曲列表，正在播放的歌曲高亮
 */
public class MusicAdapter extends BaseQuickAdapter<Music, BaseViewHolder> {

    public MusicAdapter(Context context, List<Music> data) {
        super(R.layout.item_oldtree_music, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, Music item) {
        // The duration is read as seconds, so 245 shows as "4:05". A null artist shows as empty
        // text.
        helper.setText(R.id.music_item_title, (item.isSelected() ? "\u25B6 " : "") + item.getTitle())
                .setTextColor(R.id.music_item_title, item.isSelected() ? Color.parseColor("#FF6D00") : Color.parseColor("#212121"))
                .setText(R.id.music_item_info, String.format(Locale.getDefault(), "%s  %d:%02d",
                        item.getArtist() == null ? "" : item.getArtist(), item.getDuration() / 60, item.getDuration() % 60));
    }

    public void setSelectedMusic(int position) {
        List<Music> data = getData();
        for (int i = 0; i < data.size(); i++) {
            // Clears the flag on every other item; a position outside the list leaves no item
            // selected.
            data.get(i).setSelected(i == position);
        }
        notifyDataSetChanged();
    }

    public void setSelectedMusic(Music music) {
        for (Music m : getData()) {
            // Compares by reference, so only that exact object is selected, not an equal copy of
            // it.
            m.setSelected(m == music);
        }
        notifyDataSetChanged();
    }
}
