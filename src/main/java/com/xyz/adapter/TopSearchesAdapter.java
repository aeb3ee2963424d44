/*
 * Feeds a grid of search keyword cells from a list of maps, recycling one TextView per cell.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.xyz.skill.R;

import java.util.List;
import java.util.Map;

/**
 * 热门搜索格子：每格显示一个关键词（map 的 "keyword"）
 */
public class TopSearchesAdapter extends BaseAdapter {

    private Context context;
    private List<Map<String, Object>> list;

    public TopSearchesAdapter(Context context, List<Map<String, Object>> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null list means an empty grid.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled cells are cast to TextView, so the item layout's root must be one.
        TextView cellView = (TextView) convertView;
        if (cellView == null) {
            cellView = (TextView) LayoutInflater.from(context).inflate(R.layout.adapter_top_search_item, parent, false);
        }
        // String concatenation accepts any value type: a number 5 shows as "5", and a missing key
        // shows the text "null".
        cellView.setText("" + list.get(position).get("keyword"));
        return cellView;
    }
}
