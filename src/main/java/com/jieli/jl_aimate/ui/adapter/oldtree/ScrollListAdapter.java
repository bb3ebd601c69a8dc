/*
 * Shows each music category's title in a list of item_oldtree_class text views.
 */
package com.jieli.jl_aimate.ui.adapter.oldtree;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jieli.iflytekdeepbrain.R;
import com.oldtree.talk.MainPageClassResult;

/**
 * 发现页的音乐分类横向列表
 */
public class ScrollListAdapter extends ArrayAdapter<MainPageClassResult> {

    public ScrollListAdapter(Context context, MainPageClassResult[] classResults) {
        // A null array becomes an empty one, so the adapter starts with no items instead of
        // failing on null.
        super(context, R.layout.item_oldtree_class, classResults == null ? new MainPageClassResult[0] : classResults);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // The base adapter inflates or reuses the row and fills it with the item's toString(). The
        // cast needs the layout's root to be a TextView, and the next line replaces that text with
        // the title.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getTitle());
        return view;
    }
}
