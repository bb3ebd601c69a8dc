package com.jieli.jl_aimate.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.jieli.iflytekdeepbrain.R;
import com.jieli.jl_aimate.ui.base.BaseActivity;
import com.jieli.jl_aimate.ui.entertainment.MusicDetailFragment;
import com.jieli.jl_aimate.ui.entertainment.oldtree.AlbumFragment;
import com.jieli.jl_aimate.ui.entertainment.oldtree.AlbumListFragment;
import com.jieli.jl_aimate.ui.settings.AboutFragment;

/**
 * A screen with a top bar (back and title) showing the page named by the intent's "fragment_tag".
 * The page reads its arguments from the intent's "bundle_data".
 */
public class GenericActivity extends BaseActivity {

    private TextView tvTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        tvTitle = findViewById(R.id.top_bar_title);
        findViewById(R.id.top_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String fragmentTag = getIntent().getStringExtra("fragment_tag");
        Fragment fragment;
        // The album pages set their own titles once their data is read.
        if (MusicDetailFragment.class.getSimpleName().equals(fragmentTag)) {
            tvTitle.setText(R.string.music_detail);
            fragment = MusicDetailFragment.newInstance();
        } else if (AboutFragment.class.getSimpleName().equals(fragmentTag)) {
            tvTitle.setText(R.string.about);
            fragment = AboutFragment.newInstance();
        } else if (AlbumFragment.class.getSimpleName().equals(fragmentTag)) {
            fragment = AlbumFragment.newInstance();
        } else if (AlbumListFragment.class.getSimpleName().equals(fragmentTag)) {
            fragment = AlbumListFragment.newInstance();
        } else {
            finish();
            return;
        }
        // A recreated screen gets its page back from the fragment manager.
        if (savedInstanceState == null) {
            changeFragment(R.id.fragment_container, fragment, fragmentTag);
        }
    }

    public void updateTopBar(String title) {
        tvTitle.setText(title);
    }
}
