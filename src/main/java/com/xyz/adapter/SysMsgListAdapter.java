/*
 * Serves system notices to a list, binding each row's text and time and putting the notice object
 * on both the row and viewOrderItem. The control is wired to the listener on every row. It is only
 * made visible when entry_type equals "order", ignoring case.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.xyz.skill.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 系统通知列表：每行显示通知内容和时间；订单通知多一个 viewOrderItem，tag 为通知 JSONObject
 */
public class SysMsgListAdapter extends BaseAdapter {

    private Context context;
    private int layout;
    private JSONArray itemArr;
    private View.OnClickListener listener;

    public SysMsgListAdapter(Context context, int layout, JSONArray itemArr, View.OnClickListener listener) {
        this.context = context;
        this.layout = layout;
        this.itemArr = itemArr;
        this.listener = listener;
    }

    public JSONArray getItemArr() {
        return itemArr;
    }

    /**
     * Swapping the array does not redraw anything by itself; the list refreshes only once the
     * adapter is notified.
     */
    public void setItemArr(JSONArray itemArr) {
        this.itemArr = itemArr;
    }

    @Override
    public int getCount() {
        return itemArr == null ? 0 : itemArr.length();
    }

    @Override
    public Object getItem(int position) {
        return itemArr.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            rowView = LayoutInflater.from(context).inflate(layout, parent, false);
        }
        JSONObject msg = itemArr.optJSONObject(position);
        rowView.setTag(msg);
        ((TextView) rowView.findViewById(R.id.msgDetail)).setText(msg.optString("detail"));
        ((TextView) rowView.findViewById(R.id.msgTime)).setText(msg.optString("add_time"));

        // 只有订单通知能点开
        View viewOrderItem = rowView.findViewById(R.id.viewOrderItem);
        viewOrderItem.setTag(msg);
        viewOrderItem.setOnClickListener(listener);
        // "ORDER" or "Order" also match. A missing entry_type gives an empty string and hides the
        // control.
        if ("order".equalsIgnoreCase(msg.optString("entry_type"))) {
            viewOrderItem.setVisibility(View.VISIBLE);
        } else {
            // Visibility is set in both branches because rows are recycled; a row reused from an
            // order notice would otherwise keep showing the control.
            viewOrderItem.setVisibility(View.GONE);
        }
        return rowView;
    }
}
