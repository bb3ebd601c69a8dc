/*
 * Shows toasts with the application context stored by init. A call from any other thread is posted
 * to the main looper and run there. Before init, nothing is shown.
 */
package com.jieli.component.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Toasts from any thread; they are shown on the main thread with the context given to init().
 */
public class ToastUtil {
    /**
     * The application context, so no activity is held.
     */
    private static Context sContext;
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static void showToastShort(String msg) {
        show(msg, Toast.LENGTH_SHORT, false);
    }

    public static void showToastShort(int resId) {
        // This is checked before getString, which would fail on a null context.
        if (sContext == null) return;
        show(sContext.getString(resId), Toast.LENGTH_SHORT, false);
    }

    public static void showToastTop(String msg, int duration) {
        show(msg, duration, true);
    }

    private static void show(final String msg, final int duration, final boolean top) {
        // Before init, the toast is dropped silently.
        if (sContext == null) return;
        // Off the main thread, the same call is reposted to the main looper and then runs on the
        // main branch.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    show(msg, duration, top);
                }
            });
            return;
        }
        Toast toast = Toast.makeText(sContext, msg, duration);
        if (top) {
            // Top toasts sit 80 dp below the top edge, centred horizontally.
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, ValueUtil.dp2px(sContext, 80));
        }
        toast.show();
    }
}
