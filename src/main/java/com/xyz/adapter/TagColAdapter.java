/*
 * Binds skill tags in two ways that share one binder. getView feeds a grid and reuses views, while
 * addViews inflates a fresh view for every tag into the list that getItems returns. Both go
 * through bindTag, which attaches a new holder with the tag object and sets the name text. When
 * pickable is set, it also sets the pick icon and name color.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.xyz.adapter.holder.TagListHolder;
import com.xyz.skill.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 技能标签：可作 GridView 的适配器，也可用 addViews()/getItems() 生成一组标签视图。
 * 每个标签视图（id tagItem）的 tag 是 TagListHolder。
 * pickable：按 "pick"（1 为选中）显示选中图标。
 * 调用方都传 clickable = false，自己处理点击（给视图挂监听或用 GridView 的 OnItemClickListener），
 * 所以 listener 和 clickable 都用不到。
 */
public class TagColAdapter extends BaseAdapter {

    private Context context;
    private int layout;
    private JSONArray tagArr;
    private boolean pickable;
    private List<View> items = new ArrayList<View>();

    public TagColAdapter(Context context, int layout, JSONArray tagArr, View.OnClickListener listener,
                         boolean clickable, boolean pickable) {
        this.context = context;
        this.layout = layout;
        this.tagArr = tagArr;
        this.pickable = pickable;
    }

    @Override
    public int getCount() {
        // Both modes use this count, so a null array yields no grid cells and an empty list from
        // addViews.
        return tagArr == null ? 0 : tagArr.length();
    }

    @Override
    public Object getItem(int position) {
        return tagArr.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View tagView = convertView;
        if (tagView == null) {
            tagView = LayoutInflater.from(context).inflate(layout, parent, false);
        }
        bindTag(tagView, tagArr.optJSONObject(position));
        return tagView;
    }

    public void addViews() {
        // The stored list is cleared first, so each call leaves exactly one view per tag.
        items.clear();
        for (int i = 0; i < getCount(); i++) {
            View tagView = LayoutInflater.from(context).inflate(layout, null);
            bindTag(tagView, tagArr.optJSONObject(i));
            items.add(tagView);
        }
    }

    public List<View> getItems() {
        return items;
    }

    private void bindTag(View tagView, JSONObject tag) {
        TagListHolder holder = new TagListHolder();
        holder.itemObj = tag;
        tagView.setTag(holder);

        TextView nameView = (TextView) tagView.findViewById(R.id.tagName);
        nameView.setText(tag.optString("name"));
        // When pickable is false, the icon and name color stay as the layout defines them;
        // pickable is fixed per adapter, so recycled cells never differ.
        if (pickable) {
            // Only a pick value of 1 counts as chosen. For example, pick 0 or no pick field shows
            // the nopicked icon and light black text.
            boolean picked = tag.optInt("pick") == 1;
            ((ImageView) tagView.findViewById(R.id.tagPickIcon))
                    .setImageResource(picked ? R.drawable.yespicked : R.drawable.nopicked);
            nameView.setTextColor(context.getResources().getColor(picked ? R.color.app_color : R.color.light_black));
        }
    }
}
