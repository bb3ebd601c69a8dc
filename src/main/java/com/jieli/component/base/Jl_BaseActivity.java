package com.jieli.component.base;

import android.support.v7.app.AppCompatActivity;

/**
 * Base activity whose back press can be taken over by a page (e.g. a web view walking its
 * history).
 */
public class Jl_BaseActivity extends AppCompatActivity {

    public interface CustomBackPress {
        /**
         * @return true when the press was consumed
         */
        boolean onBack();
    }

    private CustomBackPress mCustomBackPress;

    public void setCustomBackPress(CustomBackPress customBackPress) {
        mCustomBackPress = customBackPress;
    }

    @Override
    public void onBackPressed() {
        if (mCustomBackPress != null && mCustomBackPress.onBack()) return;
        super.onBackPressed();
    }
}
