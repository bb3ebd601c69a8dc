package com.jieli.component.callbacks;

import android.app.Activity;
import android.support.v4.app.Fragment;

/**
 * Told by a hosted page when its activity is created and when it is shown again.
 */
public class OnFragmentLifeCircle {

    public void onActivityCreated(Fragment fragment, Activity activity) {
    }

    public void onShow(Fragment fragment, Activity activity) {
    }
}
