/*
 * Shows the song that PlayControlImpl reports. A callback is registered when the view is created
 * and removed when the view is destroyed, so the callback's life matches the views it writes.
 * onStart starts and refreshes PlayControlImpl, and onPause pauses it. The callback stores the
 * duration so each current-time report can show elapsed over total through
 * MusicFragment.formatTime. It also fills in the title, artist and cover, and ignores the other
 * reports.
 */
package com.jieli.jl_aimate.ui.entertainment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jieli.ai_commonlib.playcontrol.PlayControlCallback;
import com.jieli.ai_commonlib.playcontrol.PlayControlImpl;
import com.jieli.audio.media_player.JL_PlayMode;
import com.jieli.iflytekdeepbrain.R;
import com.jieli.jl_aimate.ui.base.BaseFragment;

/**
 * The playing song in full: cover, title, artist and time.
 */
public class MusicDetailFragment extends BaseFragment {

    private ImageView ivCover;
    private TextView tvTitle;
    private TextView tvArtist;
    private TextView tvTime;
    /**
     * The last duration reported, in ms. It is 0 until the first report, so the total reads 00:00
     * until then.
     */
    private int duration;

    public static MusicDetailFragment newInstance() {
        return new MusicDetailFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_music_detail, container, false);
        ivCover = view.findViewById(R.id.detail_cover);
        tvTitle = view.findViewById(R.id.detail_title);
        tvArtist = view.findViewById(R.id.detail_artist);
        tvTime = view.findViewById(R.id.detail_time);
        // Registered after the views are found, because the callback writes to them.
        PlayControlImpl.getInstance().registerPlayControlListener(playControlCallback);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        PlayControlImpl.getInstance().onStart();
        // refresh follows onStart on every start of the page.
        PlayControlImpl.getInstance().refresh();
    }

    @Override
    public void onPause() {
        PlayControlImpl.getInstance().onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        PlayControlImpl.getInstance().unregisterPlayControlListener(playControlCallback);
        super.onDestroyView();
    }

    private PlayControlCallback playControlCallback = new PlayControlCallback() {
        @Override
        public void onPlayStateChange(boolean isPlay) {
        }

        @Override
        public void onDurationTimeChange(int duration) {
            // Only stored; the new total appears with the next current-time report.
            MusicDetailFragment.this.duration = duration;
        }

        @Override
        public void onCurrentTimeChange(int current) {
            // For example, current 65432 and duration 245000 give "01:05 / 04:05".
            tvTime.setText(MusicFragment.formatTime(current, duration));
        }

        @Override
        public void onPlayModeChange(JL_PlayMode playMode) {
        }

        @Override
        public void onModeChange(int mode) {
        }

        @Override
        public void onTitleChange(String title) {
            tvTitle.setText(title);
        }

        @Override
        public void onArtistChange(String artist) {
            tvArtist.setText(artist);
        }

        @Override
        public void onValumeChange(int current, int max) {
        }

        @Override
        public void onCoverChange(Bitmap cover) {
            // A null cover falls back to the ic_music image, so an old cover is not left in place.
            if (cover != null) {
                ivCover.setImageBitmap(cover);
            } else {
                ivCover.setImageResource(R.mipmap.ic_music);
            }
        }

        @Override
        public void onFailed(String msg) {
        }

        @Override
        public void onDownloadStateChange(boolean downloading) {
        }
    };
}
