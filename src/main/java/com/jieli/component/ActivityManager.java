/*
 * Keeps the app's activities in a list fed by lifecycle callbacks. init registers those callbacks
 * once on the application, so every later create, resume and destroy updates the list. The getters
 * and popAllActivity read or empty that shared state. Nothing is tracked until init has been
 * called.
 */
package com.jieli.component;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the app's live activities in creation order, fed by the application's lifecycle
 * callbacks. The top activity is the one created last; the current one is the one resumed last.
 */
public class ActivityManager {

    /**
     * Created lazily by getInstance, so init and every caller share one list.
     */
    private static ActivityManager instance;
    /**
     * New activities go on the end, so the last element is the newest one still alive.
     */
    private final List<Activity> activities = new ArrayList<>();
    /**
     * Null until the first resume, and again after popAllActivity.
     */
    private Activity currentActivity;

    public static void init(Application application) {
        application.registerActivityLifecycleCallbacks(getInstance().callbacks);
    }

    public static synchronized ActivityManager getInstance() {
        if (instance == null) {
            instance = new ActivityManager();
        }
        return instance;
    }

    public Activity getTopActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void popAllActivity() {
        // The loop walks a copy, so changes to the live list while finishing cannot break it.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        // Cleared at once, so getTopActivity returns null before the destroy callbacks arrive;
        // those callbacks then find nothing left to remove.
        activities.clear();
        currentActivity = null;
    }

    private final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            activities.add(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            activities.remove(activity);
            if (currentActivity == activity) {
                // Falls back to the newest live activity, or null when the list is empty.
                currentActivity = getTopActivity();
            }
        }
    };
}
