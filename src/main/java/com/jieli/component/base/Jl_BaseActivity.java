package com.jieli.component.base;

import android.support.v7.app.AppCompatActivity;

/**
 * Base activity. A screen whose page can take over the back press (MainActivity) overrides
 * setCustomBackPress and consults the handler in onBackPressed.
 */
public class Jl_BaseActivity extends AppCompatActivity {

    public interface CustomBackPress {
        /**
         * @return true when the press was consumed
         */
        boolean onBack();
    }

    public void setCustomBackPress(CustomBackPress customBackPress) {
    }
}
