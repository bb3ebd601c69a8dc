/*
 * Lists alarms from AlarmDBManager, rebuilding the whole list on every onResume and after each
 * long-press delete. Each row shows the alarm's time, two spaces, then its event text. The adapter
 * and the empty label are created in onCreateView. loadAlarms needs them, and the fragment
 * lifecycle runs onCreateView before onResume.
 */
package com.jieli.ai_commonlib.ui.fragments.alarm;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jieli.ai_commonlib.R;
import com.jieli.component.utils.ToastUtil;
import com.jieli.jl_ai_oldtree.bean.AlarmEvent;
import com.jieli.jl_ai_oldtree.database.AlarmDBManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The alarm list: the alarms still to ring, earliest first. A long press deletes one.
 */
public class DefaultAlarmListFrament extends Fragment {

    private ArrayAdapter<AlarmEvent> mAdapter;
    private TextView tvEmpty;
    /**
     * Minute precision on a 24-hour clock, in the device's default locale.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_default_alarm_list, container, false);
        tvEmpty = view.findViewById(R.id.alarm_empty);
        ListView listView = view.findViewById(R.id.alarm_list);
        mAdapter = new ArrayAdapter<AlarmEvent>(inflater.getContext(), android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                AlarmEvent alarm = getItem(position);
                // getDate is passed to Date(long), so it is read as milliseconds since the epoch.
                textView.setText(format.format(new Date(alarm.getDate())) + "  " + alarm.getEvent());
                return textView;
            }
        };
        listView.setAdapter(mAdapter);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Deletes by the row's id, then reloads from the database instead of removing the
                // row, so the list shows what is actually stored. Returning true consumes the long
                // press.
                AlarmDBManager.getInstance(getContext()).deleteAlarm(mAdapter.getItem(position).getId());
                ToastUtil.showToastShort(R.string.alarm_deleted);
                loadAlarms();
                return true;
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadAlarms();
    }

    private void loadAlarms() {
        // Cleared first so a reload never duplicates rows.
        mAdapter.clear();
        // The query gets the current time in milliseconds and 0.
        mAdapter.addAll(AlarmDBManager.getInstance(getContext()).queryAlarmList(System.currentTimeMillis(), 0));
        tvEmpty.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
