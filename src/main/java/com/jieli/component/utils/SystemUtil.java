package com.jieli.component.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * 系统相关工具
 */
public class SystemUtil {

    /**
     * Transparent status bar drawn over the content; darkFont asks for dark status bar icons
     * (API 23+).
     */
    public static void setImmersiveStateBar(Window window, boolean darkFont) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (darkFont && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        window.getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * The bytes of a raw resource, or null when it cannot be read.
     */
    public static byte[] getFromRaw(Context context, int resId) {
        try (InputStream in = context.getResources().openRawResource(resId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Starts the launcher activity whose label is appName. A label equal to the name wins; with
     * fuzzy, a label containing the name is taken when none is equal.
     *
     * @return false when no launcher activity matches
     */
    public static boolean startAppByName(Context context, String appName, boolean ignoreCase, boolean fuzzy) {
        if (context == null || TextUtils.isEmpty(appName)) return false;
        PackageManager pm = context.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String name = ignoreCase ? appName.trim().toLowerCase() : appName.trim();
        ActivityInfo found = null;
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
            String label = String.valueOf(info.loadLabel(pm)).trim();
            if (ignoreCase) label = label.toLowerCase();
            if (label.equals(name)) {
                found = info.activityInfo;
                break;
            }
            if (fuzzy && found == null && label.contains(name)) {
                found = info.activityInfo;
            }
        }
        if (found == null) return false;
        launcher.setClassName(found.packageName, found.name);
        launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launcher);
        return true;
    }
}
