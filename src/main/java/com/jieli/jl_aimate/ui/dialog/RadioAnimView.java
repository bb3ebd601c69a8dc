/*
 * A white "recording" label with a background, laid over an activity's decor view. showView adds
 * it centred and starts an endless pulse that scales it up to 1.2 times around its centre and
 * back. dismissView stops the pulse and removes the label from its parent, so it can be shown
 * again later.
 */
package com.jieli.jl_aimate.ui.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jieli.iflytekdeepbrain.R;

/**
 * The recording animation: a pulsing label laid over an activity's decor view while a voice
 * input runs.
 */
public class RadioAnimView extends TextView {

    public RadioAnimView(Context context) {
        super(context);
        setText(R.string.recording);
        setTextColor(Color.WHITE);
        setTextSize(18);
        setGravity(Gravity.CENTER);
        setBackgroundResource(R.drawable.bg_radio_anim);
        // Converts 24 dp to pixels; on a screen with density 2 that is 48 px on each side.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
    }

    public void showView(View decorView) {
        // Skips a decor view that is not a ViewGroup, and skips a second show while attached, so
        // the label is never added twice.
        if (!(decorView instanceof ViewGroup) || getParent() != null) return;
        ((ViewGroup) decorView).addView(this, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        ScaleAnimation pulse = new ScaleAnimation(1f, 1.2f, 1f, 1.2f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // 500 ms each way with REVERSE mode gives one grow and one shrink per second.
        pulse.setDuration(500);
        pulse.setRepeatCount(Animation.INFINITE);
        pulse.setRepeatMode(Animation.REVERSE);
        startAnimation(pulse);
    }

    public void dismissView() {
        // Stops the pulse before detaching the view.
        clearAnimation();
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
