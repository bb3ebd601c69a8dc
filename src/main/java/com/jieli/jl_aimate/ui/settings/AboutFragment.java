/*
 * Shows the app name and the package's versionName, formatted into the about_version string, which
 * is read from the package manager.
 */
package com.jieli.jl_aimate.ui.settings;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jieli.iflytekdeepbrain.R;
import com.jieli.jl_aimate.ui.base.BaseFragment;

/**
 * The about page: the app's name and version.
 */
public class AboutFragment extends BaseFragment {

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        ((TextView) view.findViewById(R.id.about_name)).setText(R.string.app_name);
        // Stays empty if the lookup fails, so the version line is still shown, without a number.
        String version = "";
        try {
            // Looks up this app's own package with no extra flags.
            version = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) view.findViewById(R.id.about_version)).setText(getString(R.string.about_version, version));
        return view;
    }
}
