/*
 * A popup window that lists the caller's strings in a ListView and passes each tap to the
 * item-click listener it was given. Its adapter inflates item_popup rows, caches each row's text
 * view in the row tag and binds the string at that position. A click on the popup's root view
 * dismisses it. The window wraps its content and is focusable.
 */
package com.eltavel.admin.paizhi.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.eltavel.admin.paizhi.R;

import java.util.ArrayList;

public class PopuWindowMoney extends PopupWindow {
    private LinearLayout pop_find_ll;
    private View mMenuView;
    private ListView pop_list;
    private Context context;
    private ArrayList<String> items;
    /**
     * This field is set before the constructor body runs, but it reads items only when the list
     * asks for rows, and by then items has been assigned. The adapter is public and holds the
     * caller's list by reference, so a caller can change that list and call notifyDataSetChanged
     * to update the rows.
     */
    public BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHoler viewHoler;
            // Only a new row is inflated and has its text view looked up. A recycled row reuses
            // the holder stored in its tag.
            if (convertView == null) {
                viewHoler = new ViewHoler();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_popup, null);
                viewHoler.textView = (TextView) convertView.findViewById(R.id.popupwindow_list_txt);
                convertView.setTag(viewHoler);
            } else {
                viewHoler = (ViewHoler) convertView.getTag();
            }
            viewHoler.textView.setText(items.get(position));
            return convertView;
        }
    };

    public PopuWindowMoney(Context ctx, AdapterView.OnItemClickListener onitem, ArrayList<String> items) {
        super();
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = ctx;
        // The list is kept by reference, not copied. A null list makes getCount throw once the
        // ListView asks for its rows.
        this.items = items;
        mMenuView = inflater.inflate(R.layout.popuwindow_listview, null);
        pop_list = (ListView) mMenuView.findViewById(R.id.pop_list);
        //给内部的ListView和Popu根布局设置适配器和点击事件监听
        pop_list.setAdapter(adapter);
        // The listener receives the row's position, which is also the index of its string in
        // items.
        pop_list.setOnItemClickListener(onitem);
        // Taps on list rows go to onitem. A click that reaches the root view itself closes the
        // popup.
        mMenuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        this.setContentView(mMenuView);
        this.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        this.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        // Being focusable lets the popup take key input such as the back key.
        this.setFocusable(true);
        this.setAnimationStyle(R.style.PopupAnimation);

    }

    class ViewHoler {
        TextView textView;
    }
}
