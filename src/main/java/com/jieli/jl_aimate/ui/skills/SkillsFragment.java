/*
 * Hosts one child page in skills_container and swaps it when the kind of speech manager changes.
 * The web skills page is used when the application's manager is the deepbrain SpeechAiManager
 * class; otherwise DiscoveryFragment is used. updatePage runs after the activity is created, on
 * every resume, when the tab is shown again, and on each device licence callback. It does nothing
 * while the kind matches the last page built or there is no view. The child's visible hint follows
 * this tab's hidden state.
 */
package com.jieli.jl_aimate.ui.skills;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.iflytekdeepbrain.R;
import com.jieli.jl_aimate.ui.base.BaseFragment;
import com.jieli.jl_aimate.ui.entertainment.deepbrain.SkillsX5WebFragment;
import com.jieli.jl_aimate.ui.entertainment.oldtree.DiscoveryFragment;

/**
 * The skills tab: the skills store (SkillsX5WebFragment) when the deepbrain stack is built,
 * otherwise music discovery (DiscoveryFragment); chosen again on a licence, on show and on resume.
 */
public class SkillsFragment extends BaseFragment {

    /**
     * -1 matches neither 0 nor 1, so the first updatePage with a view always builds a page.
     */
    private int platform = -1;
    private Fragment page;

    public static SkillsFragment newInstance() {
        return new SkillsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_skills, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered here and removed in onDestroyView, so licence callbacks only arrive while the
        // view exists.
        mApplication.getJl_bluetoothRcsp().registerBluetoothCallback(jl_bluetoothRcspCallback);
        updatePage();
    }

    @Override
    public void onResume() {
        super.onResume();
        updatePage();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            updatePage();
        }
        if (page != null) {
            // Passes this tab's visibility on to the child page.
            page.setUserVisibleHint(!hidden);
        }
    }

    @Override
    public void onDestroyView() {
        mApplication.getJl_bluetoothRcsp().unregisterBluetoothCallback(jl_bluetoothRcspCallback);
        super.onDestroyView();
    }

    private void updatePage() {
        // 1 for that SpeechAiManager class, 0 for any other manager, including null.
        int type = mApplication.getSpeechAiManager() instanceof com.jieli.ai.deepbrain.SpeechAiManager ? 1 : 0;
        // Rebuilding happens only when the kind changes and the container view exists.
        if (type == platform || getView() == null) return;
        platform = type;
        page = type == 1 ? SkillsX5WebFragment.newInstance() : DiscoveryFragment.newInstance();
        // commitNow attaches the page right away, so the visible hint below reaches an added
        // fragment; AllowingStateLoss lets the swap run even after state is saved.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.skills_container, page)
                .commitNowAllowingStateLoss();
        // The skills store loads its home page only once it is marked visible.
        page.setUserVisibleHint(!isHidden());
    }

    private JL_BluetoothRcspCallback jl_bluetoothRcspCallback = new JL_BluetoothRcspCallback() {
        @Override
        public void onDeviceLicenseCallback(String license) {
            super.onDeviceLicenseCallback(license);
            // Checks the manager kind again when the device reports its licence.
            updatePage();
        }
    };
}
