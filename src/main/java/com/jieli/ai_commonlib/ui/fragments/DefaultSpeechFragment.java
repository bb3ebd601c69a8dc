/*
 * Keeps a list in step with RecordUtil's conversation. The list is filled from a snapshot of the
 * records when the view is built, and grows through RecordUtil's add callback after that. The
 * callback is registered in onCreateView and removed in onDestroyView, so it is only ever attached
 * while the list and empty label exist. Each row is a stock single-line item that is restyled per
 * record in getView. The empty label is recomputed after the initial fill and hidden on each later
 * add.
 */
package com.jieli.ai_commonlib.ui.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jieli.ai_commonlib.R;
import com.jieli.ai_commonlib.bean.SpeechRecord;
import com.jieli.ai_commonlib.utils.RecordUtil;
import com.jieli.audio.media_player.Music;
import com.jieli.component.callbacks.OnFragmentLifeCircle;

/**
 * The speech page: the conversation RecordUtil keeps, oldest first, the user's words on the
 * right and the answers and music lists on the left. The host is told through
 * OnFragmentLifeCircle when the page is created and when it is shown again.
 */
public class DefaultSpeechFragment extends Fragment {

    /**
     * Set by the host through setOnFragmentLifeCircle. While it is null, onActivityCreated and
     * onHiddenChanged send no notices.
     */
    private OnFragmentLifeCircle mOnFragmentLifeCircle;
    /**
     * Rebuilt on every onCreateView, so it never carries rows over from an earlier view.
     */
    private ArrayAdapter<SpeechRecord> mAdapter;
    /**
     * Visible only while the adapter has no rows.
     */
    private TextView tvEmpty;

    public static DefaultSpeechFragment newInstance() {
        return new DefaultSpeechFragment();
    }

    public void setOnFragmentLifeCircle(OnFragmentLifeCircle onFragmentLifeCircle) {
        mOnFragmentLifeCircle = onFragmentLifeCircle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_default_speech, container, false);
        tvEmpty = view.findViewById(R.id.speech_empty);
        ListView listView = view.findViewById(R.id.speech_list);
        // simple_list_item_1's root view is a TextView, which is why the result of super.getView
        // can be cast.
        mAdapter = new ArrayAdapter<SpeechRecord>(inflater.getContext(), android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                SpeechRecord record = getItem(position);
                textView.setText(textOf(record));
                // Type 0 rows are end-aligned and blue; every other type is start-aligned and dark
                // grey.
                textView.setGravity(record.getType() == 0 ? Gravity.END : Gravity.START);
                textView.setTextColor(record.getType() == 0 ? Color.rgb(0x21, 0x96, 0xF3) : Color.DKGRAY);
                // The 0 arguments clear any drawable a recycled convertView still carries, so the
                // logo appears only on rows whose record asks for it.
                textView.setCompoundDrawablesRelativeWithIntrinsicBounds(record.isShowLogo() ? R.mipmap.ic_jl : 0, 0, 0, 0);
                return textView;
            }
        };
        listView.setAdapter(mAdapter);
        mAdapter.addAll(RecordUtil.getInstance().getRecords());
        tvEmpty.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
        // The same listener instance is removed in onDestroyView. RecordUtil delivers onRecordAdd
        // on the main thread, so the listener may touch views directly.
        RecordUtil.getInstance().registerOnRecordChangeListener(mOnRecordChangeListener);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mOnFragmentLifeCircle != null) {
            mOnFragmentLifeCircle.onActivityCreated(this, getActivity());
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && mOnFragmentLifeCircle != null) {
            mOnFragmentLifeCircle.onShow(this, getActivity());
        }
    }

    @Override
    public void onDestroyView() {
        // Removed before the views go, so a later addRecord cannot reach this view's adapter and
        // label.
        RecordUtil.getInstance().unregisterOnRecordChangeListener(mOnRecordChangeListener);
        super.onDestroyView();
    }

    /**
     * Builds a row's text. A type 2 record with a music list has its text replaced by the
     * speech_music_list string, filled with the titles joined by "、"; for example, titles A and B
     * give "A、B". A non-empty user name is then prefixed with a full-width colon, so name U and
     * text hi give "U：hi". A type 2 record with a null list keeps its own text.
     */
    private String textOf(SpeechRecord record) {
        String text = record.getText();
        if (record.getType() == 2 && record.getMusicList() != null) {
            StringBuilder titles = new StringBuilder();
            for (Music music : record.getMusicList()) {
                // The separator goes only between titles, never before the first.
                if (titles.length() > 0) titles.append("、");
                titles.append(music.getTitle());
            }
            text = getString(R.string.speech_music_list, titles);
        }
        return TextUtils.isEmpty(record.getUserName()) ? text : record.getUserName() + "：" + text;
    }

    /**
     * Created once per fragment, so the instance that is registered is the same one that is later
     * removed; RecordUtil matches listeners by equals.
     */
    private RecordUtil.OnRecordChangeListener mOnRecordChangeListener = new RecordUtil.OnRecordChangeListener() {
        @Override
        public void onRecordAdd(SpeechRecord record) {
            mAdapter.add(record);
            // Any added row makes the list non-empty, so the label can be hidden without checking.
            tvEmpty.setVisibility(View.GONE);
        }
    };
}
