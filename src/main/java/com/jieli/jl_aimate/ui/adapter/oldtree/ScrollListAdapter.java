package com.jieli.jl_aimate.ui.adapter.oldtree;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jieli.iflytekdeepbrain.R;
import com.oldtree.talk.MainPageClassResult;

/**
 * 发现页的音乐分类横向列表
 */
public class ScrollListAdapter extends BaseAdapter {
    private Context mContext;
    private MainPageClassResult[] mClassResults;

    public ScrollListAdapter(Context context, MainPageClassResult[] classResults) {
        mContext = context;
        mClassResults = classResults == null ? new MainPageClassResult[0] : classResults;
    }

    @Override
    public int getCount() {
        return mClassResults.length;
    }

    @Override
    public MainPageClassResult getItem(int position) {
        return mClassResults[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_oldtree_class, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.class_title)).setText(getItem(position).getTitle());
        return convertView;
    }
}
