package com.jieli.ai_commonlib.ui.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.jieli.ai_commonlib.R;
import com.jieli.ai_commonlib.ui.fragments.DefaultBluetoothFragment;
import com.jieli.ai_commonlib.ui.fragments.alarm.DefaultAlarmListFrament;
import com.jieli.component.base.Jl_BaseActivity;

/**
 * A screen with a top bar (back and title) showing one of the library's pages, named by the
 * intent's "fragment_tag".
 */
public class FragmentContainerActivity extends Jl_BaseActivity {

    /**
     * Opens the page named tag (a page class's simple name). The connect page has its own screen,
     * DeviceConnectActivity.
     */
    public static void toFragmentByTag(Context context, String tag) {
        boolean connect = DefaultBluetoothFragment.class.getSimpleName().equals(tag);
        Intent intent = new Intent(context, connect ? DeviceConnectActivity.class : FragmentContainerActivity.class);
        intent.putExtra("fragment_tag", tag);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        findViewById(R.id.top_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tvTitle = findViewById(R.id.top_bar_title);
        String tag = getIntent().getStringExtra("fragment_tag");
        Fragment fragment;
        if (DefaultBluetoothFragment.class.getSimpleName().equals(tag)) {
            tvTitle.setText(R.string.device_connection);
            fragment = new DefaultBluetoothFragment();
        } else if (DefaultAlarmListFrament.class.getSimpleName().equals(tag)) {
            tvTitle.setText(R.string.alarm_list);
            fragment = new DefaultAlarmListFrament();
        } else {
            finish();
            return;
        }
        // A recreated screen gets its page back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, tag).commit();
        }
    }
}
