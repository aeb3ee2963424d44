/*
 * Feeds a grid of category cells from a JSON array of category objects. Each cell is a recycled
 * TextView that shows the category's name and carries its id string as the view tag.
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
 * 分类格子：每格显示分类名，tag 为分类 id（字符串），供首页按 tag 高亮所选分类
 */
public class CatsAdapter extends BaseAdapter {

    private Context context;
    private JSONArray cats;

    public CatsAdapter(Context context, JSONArray cats) {
        this.context = context;
        this.cats = cats;
    }

    @Override
    public int getCount() {
        // A null array counts as empty, so the grid shows no cells instead of failing.
        return cats == null ? 0 : cats.length();
    }

    @Override
    public Object getItem(int position) {
        return cats.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The recycled view is cast straight to TextView, so the cell layout's root must itself be
        // a TextView.
        TextView cellView = (TextView) convertView;
        if (cellView == null) {
            cellView = (TextView) LayoutInflater.from(context).inflate(R.layout.adapter_cat_item, parent, false);
        }
        JSONObject cat = cats.optJSONObject(position);
        cellView.setText(cat.optString("name"));
        cellView.setTag(cat.optString("id"));
        return cellView;
    }
}
