/*
 * The music controls page. Its view sends the previous, next, play and mode clicks, and the volume
 * bar's final position, to PlayControlImpl. It registers a PlayControlCallback through which
 * PlayControlImpl reports state, and removes it with the view. onStart starts and refreshes
 * PlayControlImpl, and onPause pauses it. Reports update the play icon, time, mode label, title,
 * artist and volume bar, and failures appear as a short toast. formatTime is shared with
 * MusicDetailFragment.
 */
package com.jieli.jl_aimate.ui.entertainment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jieli.ai_commonlib.playcontrol.PlayControlCallback;
import com.jieli.ai_commonlib.playcontrol.PlayControlImpl;
import com.jieli.audio.media_player.JL_PlayMode;
import com.jieli.component.utils.ToastUtil;
import com.jieli.iflytekdeepbrain.R;
import com.jieli.jl_aimate.ui.base.BaseFragment;

import java.util.Locale;

/**
 * The music tab: the music that PlayControlImpl controls (the speaker's in its music mode,
 * otherwise the phone player's) with title, artist, time, play/pause, previous, next, play mode
 * and volume.
 */
public class MusicFragment extends BaseFragment {

    private TextView tvTitle;
    private TextView tvArtist;
    private TextView tvTime;
    private TextView tvMode;
    private ImageButton ibPlay;
    private SeekBar sbVolume;
    /**
     * The last duration reported, in ms, kept for formatting each current-time report.
     */
    private int duration;

    public static MusicFragment newInstance() {
        return new MusicFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_music, container, false);
        tvTitle = view.findViewById(R.id.music_title);
        tvArtist = view.findViewById(R.id.music_artist);
        tvTime = view.findViewById(R.id.music_time);
        tvMode = view.findViewById(R.id.music_mode);
        ibPlay = view.findViewById(R.id.music_play);
        sbVolume = view.findViewById(R.id.music_volume);
        view.findViewById(R.id.music_prev).setOnClickListener(mOnClickListener);
        view.findViewById(R.id.music_next).setOnClickListener(mOnClickListener);
        ibPlay.setOnClickListener(mOnClickListener);
        tvMode.setOnClickListener(mOnClickListener);
        sbVolume.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        // Registered only after every view is found, because each report writes to one of them.
        PlayControlImpl.getInstance().registerPlayControlListener(playControlCallback);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        PlayControlImpl.getInstance().onStart();
        // Asks for the current state each time the page starts.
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

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each control maps to a single PlayControlImpl call; the mode button steps to the
            // next play mode.
            int id = v.getId();
            if (id == R.id.music_play) {
                PlayControlImpl.getInstance().playOrPause();
            } else if (id == R.id.music_prev) {
                PlayControlImpl.getInstance().playPre();
            } else if (id == R.id.music_next) {
                PlayControlImpl.getInstance().playNext();
            } else if (id == R.id.music_mode) {
                PlayControlImpl.getInstance().setNextPlaymode();
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The volume is sent once, when the drag ends, not on every step. Because
            // onProgressChanged does nothing, the setProgress call in onValumeChange does not send
            // the value back.
            PlayControlImpl.getInstance().setVolume(seekBar.getProgress());
        }
    };

    /** "mm:ss / mm:ss" of the current time and the duration, both in ms. */
    static String formatTime(int current, int duration) {
        // Negative values clamp to 0, and ms are truncated to whole seconds, so 59999 gives
        // "00:59". Minutes are not capped: 3725000 ms gives "62:05".
        int c = Math.max(current, 0) / 1000;
        int d = Math.max(duration, 0) / 1000;
        return String.format(Locale.US, "%02d:%02d / %02d:%02d", c / 60, c % 60, d / 60, d % 60);
    }

    /** The play modes' names in JL_PlayMode's order. */
    private static final int[] MODE_TEXTS = {R.string.play_mode_none, R.string.play_mode_all_loop,
            R.string.play_mode_device_loop, R.string.play_mode_one_loop, R.string.play_mode_random,
            R.string.play_mode_folder_loop};

    private PlayControlCallback playControlCallback = new PlayControlCallback() {
        @Override
        public void onPlayStateChange(boolean isPlay) {
            // Shows the pause icon while playing and the play icon otherwise.
            ibPlay.setImageResource(isPlay ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        }

        @Override
        public void onDurationTimeChange(int duration) {
            MusicFragment.this.duration = duration;
        }

        @Override
        public void onCurrentTimeChange(int current) {
            tvTime.setText(formatTime(current, duration));
        }

        @Override
        public void onPlayModeChange(JL_PlayMode playMode) {
            // A null mode shows the first entry. The enum ordinal indexes MODE_TEXTS directly, so
            // the array must follow JL_PlayMode's order and have an entry for each mode.
            tvMode.setText(MODE_TEXTS[playMode == null ? 0 : playMode.ordinal()]);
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
            // The max is set before the progress because SeekBar clamps progress to the current
            // max; the other order could cut a value above the old max.
            sbVolume.setMax(max);
            sbVolume.setProgress(current);
        }

        @Override
        public void onCoverChange(Bitmap cover) {
        }

        @Override
        public void onFailed(String msg) {
            // Shows the failure message as a short toast.
            ToastUtil.showToastShort(msg);
        }

        @Override
        public void onDownloadStateChange(boolean downloading) {
        }
    };
}
