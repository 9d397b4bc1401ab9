/*
 * Adapter for a grid of goods drawers that shows each drawer's name and colours or animates it by
 * motor status. setDrawers replaces the whole list. The two updateStatus methods patch status by
 * matching motor commands case-insensitively and then refresh the grid. getView turns status 1
 * into a green background and status 3 into a visible progress bar.
 */
package com.eltavel.admin.paizhi.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eltavel.admin.paizhi.R;
import com.eltavel.admin.paizhi.common.LogUtil;
import com.eltavel.admin.paizhi.ormlite.dto.MotorInfo;

import java.util.ArrayList;
import java.util.List;

public class GoodsAdapter extends BaseAdapter {
    private Context context;
    private List<GoodsDrawer> mDrawers;
    private LayoutInflater mInflate;

    public GoodsAdapter(Context ctx) {
        this.context = ctx;
        mDrawers = new ArrayList<>();
        mInflate = LayoutInflater.from(ctx);
    }

    /**
     * A null list is ignored; otherwise the items are copied into the adapter's own list, so the
     * caller's list can change without affecting the grid.
     */
    public void setDrawers(List<GoodsDrawer> drawers) {
        if (drawers != null) {
            mDrawers.clear();
            mDrawers.addAll(drawers);
            notifyDataSetChanged();
        }
    }

    /**
     * Only the first drawer whose command matches ignoring case is updated. A null or empty
     * command changes nothing, and the grid is refreshed even when no drawer matched.
     */
    public void updateStatus(String motorCommand, int status) {
        if (!TextUtils.isEmpty(motorCommand)) {
            LogUtil.d("motorCommand="+motorCommand+";status="+status);
            for (GoodsDrawer motor : mDrawers) {
                if (motorCommand.equalsIgnoreCase(motor.getMotorCommand())) {
                    LogUtil.d("adapter cmd="+motor.getMotorCommand());
                    motor.setStatus(status);
                    break;
                }
            }
            notifyDataSetChanged();
        }

    }

    /**
     * For each MotorInfo the first drawer with a matching command takes its status, so a batch of
     * n infos against m drawers costs up to n times m comparisons, with a single refresh at the
     * end.
     */
    public void updateStatus(List<MotorInfo> infos) {
        LogUtil.d("motor infos=" + infos.size());
        for (MotorInfo dto: infos) {
            for (GoodsDrawer motor : mDrawers) {
                if (dto.getCommand().equalsIgnoreCase(motor.getMotorCommand())) {
                    motor.setStatus(dto.getStatus());
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDrawers.size();
    }

    @Override
    public Object getItem(int position) {
        return mDrawers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GoodsDrawer item = mDrawers.get(position);
        ViewHoler viewHoler;
        if (convertView == null) {
            
            convertView = mInflate.inflate(R.layout.item_goods_gridview, null);
            viewHoler = new ViewHoler();
            viewHoler.item_goods_tv = (TextView) convertView.findViewById(R.id.item_goods_tv);
            viewHoler.bar = (ProgressBar) convertView.findViewById(R.id.progressBar);
            convertView.setTag(viewHoler);
        } else {
            viewHoler = (ViewHoler) convertView.getTag();
        }

        viewHoler.item_goods_tv.setText(item.getDrawerName());
        // Status 3 (forward rotation) shows the spinner, while every other status hides it, since
        // recycled cells may still carry it.
        if (item.getStatus() == 3) {
            viewHoler.bar.setVisibility(View.VISIBLE);
        } else {
            viewHoler.bar.setVisibility(View.GONE);
        }

        // Only status 1 (idle) gets the green background; unknown, abnormal and rotating states
        // all share the gray one.
        if (item.getStatus() == 1) {
            viewHoler.item_goods_tv.setBackgroundResource(R.drawable.rounded_green_btn_bg);
        } else {
            viewHoler.item_goods_tv.setBackgroundResource(R.drawable.rounded_gray_btn_bg);
        }
        return convertView;
    }


    class ViewHoler {
        TextView item_goods_tv;
        ProgressBar bar;
    }
}
