/*
 * Shows a list of container names in a grid, one text cell per name, reusing recycled cells
 * through a view holder.
 */
package com.eltavel.admin.paizhi.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eltavel.admin.paizhi.R;

import java.util.ArrayList;
import java.util.List;

public class ContainerAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflate;
    /**
     * Starts empty so a null names argument gives a count of zero instead of failing.
     */
    private List<String> mContainters = new ArrayList<>();

    public ContainerAdapter(Context ct, List<String> names) {
        mContext = ct;
        if (names != null) {
            // The caller's list is stored by reference, so later changes to it show up once the
            // adapter is notified.
            this.mContainters = names;
        }
        mInflate = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return mContainters.size();
    }

    @Override
    public Object getItem(int i) {
        return mContainters.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflates and caches the TextView only when no recycled view is given; otherwise the
        // cached holder is reused.
        if (convertView == null) {
            convertView = mInflate.inflate(R.layout.item_container_grid, null);
            holder = new ViewHolder();
            holder.nameTv = (TextView) convertView.findViewById(R.id.container_name_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.nameTv.setText(mContainters.get(i));
        return convertView;
    }


    class ViewHolder {
        TextView nameTv;
    }
}
