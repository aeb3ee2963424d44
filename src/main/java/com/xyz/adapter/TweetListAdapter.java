/*
 * Binds skill posts to row views either as a recycling list adapter or as a one-shot builder. Both
 * paths run through bindRow and differ only in the tag placed on rowTweet. bindRow fills the
 * poster, follow button, title, cover photo, like, favorite and comment sections, wiring each to
 * the one listener with an id or state tag. Since list rows are recycled, the state-dependent
 * views are set in both branches, so nothing from the previous post leaks through.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xyz.adapter.holder.RowTweetListHolder;
import com.xyz.skill.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 技能贴列表：既作 ListView 的适配器（getView），也可用 addViews()/getItems() 生成一组行视图。
 * 行根视图的 tag 是帖子 JSONObject；rowTweet 的 tag 在列表模式下是 RowTweetListHolder，
 * 在 addViews 模式下是帖子 JSONObject。
 */
public class TweetListAdapter extends BaseAdapter {

    private Context context;
    private int layout;
    private JSONArray itemArr;
    private View.OnClickListener listener;
    /**
     * Holds the views built by addViews; each call clears and refills it, and getItems returns
     * this same list.
     */
    private List<View> items = new ArrayList<View>();

    public TweetListAdapter(Context context, int layout, JSONArray itemArr, View.OnClickListener listener) {
        this.context = context;
        this.layout = layout;
        this.itemArr = itemArr;
        this.listener = listener;
    }

    public JSONArray getItemArr() {
        return itemArr;
    }

    /**
     * Replacing the array does not redraw a list; the adapter must still be notified.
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
        // Passing true makes rowTweet carry a RowTweetListHolder instead of the raw post.
        bindRow(rowView, itemArr.optJSONObject(position), true);
        return rowView;
    }

    /**
     * 每条帖子生成一个行视图，按服务器顺序放入 getItems()
     */
    public void addViews() {
        items.clear();
        for (int i = 0; i < getCount(); i++) {
            // Each view here is new and has no parent; placing it is left to whoever reads
            // getItems.
            View rowView = LayoutInflater.from(context).inflate(layout, null);
            bindRow(rowView, itemArr.optJSONObject(i), false);
            items.add(rowView);
        }
    }

    public List<View> getItems() {
        return items;
    }

    private void bindRow(View rowView, JSONObject item, boolean listMode) {
        String id = item.optString("id");
        String adderId = item.optString("adder_id");
        rowView.setTag(item);

        // 发帖人：头像、名字，点击进入其主页
        View adderPhoto = rowView.findViewById(R.id.adderPhoto);
        adderPhoto.setTag(adderId);
        adderPhoto.setOnClickListener(listener);
        ImageView avatarView = (ImageView) rowView.findViewById(R.id.adderAvatar);
        String avatar = item.optString("adder_avatar");
        if (avatar.length() > 0) {
            Glide.with(context).load(avatar).placeholder(R.drawable.icon_avatar).into(avatarView);
        } else {
            // A recycled row would otherwise keep the previous poster's avatar or receive a
            // pending load for it; the placeholder shows instead.
            Glide.clear(avatarView);
            avatarView.setImageResource(R.drawable.icon_avatar);
        }
        TextView posterName = (TextView) rowView.findViewById(R.id.posterName);
        posterName.setText(item.optString("adder_name"));
        posterName.setTag(adderId);
        posterName.setOnClickListener(listener);
        ((TextView) rowView.findViewById(R.id.tweetTime)).setText(item.optString("add_time"));

        // 关注按钮
        TextView followBtn = (TextView) rowView.findViewById(R.id.followBtn);
        followBtn.setTag(adderId);
        followBtn.setOnClickListener(listener);
        // Only followed == 1 shows the followed label with the white border style. Any other value
        // shows the follow prompt with the app color border.
        if (item.optInt("followed") == 1) {
            followBtn.setText(context.getString(R.string.lovedit));
            followBtn.setBackgroundResource(R.drawable.border_white_radius);
            followBtn.setTextColor(context.getResources().getColor(R.color.dark_grey));
        } else {
            followBtn.setText(context.getString(R.string.loveit));
            followBtn.setBackgroundResource(R.drawable.border_app_color_radius);
            followBtn.setTextColor(context.getResources().getColor(R.color.black));
        }

        // 正文：标题与描述
        View rowTweet = rowView.findViewById(R.id.rowTweet);
        // In list mode a holder wraps the post; in addViews mode the post itself is the tag. Click
        // code on rowTweet therefore sees a different tag type per mode.
        if (listMode) {
            RowTweetListHolder holder = new RowTweetListHolder();
            holder.item = item;
            rowTweet.setTag(holder);
        } else {
            rowTweet.setTag(item);
        }
        rowTweet.setOnClickListener(listener);
        ((TextView) rowView.findViewById(R.id.tweetTitle)).setText(item.optString("name"));
        ((TextView) rowView.findViewById(R.id.tweetDesc)).setText(item.optString("desc"));

        // 封面：第一张照片，没有照片时隐藏
        View listItem = rowView.findViewById(R.id.listItem);
        listItem.setTag(id);
        listItem.setOnClickListener(listener);
        String photoUrl = "";
        try {
            // optString yields text whether photos holds a nested array or a string containing
            // one, and that text is parsed here. For example, [{"url":"a.jpg"},{"url":"b.jpg"}]
            // makes a.jpg the cover.
            JSONArray photos = new JSONArray(item.optString("photos"));
            if (photos.length() > 0) {
                photoUrl = photos.getJSONObject(0).optString("url");
            }
        } catch (JSONException e) {
        }
        ImageView tweetPhoto = (ImageView) rowView.findViewById(R.id.tweetPhoto);
        if (photoUrl.length() > 0) {
            listItem.setVisibility(View.VISIBLE);
            Glide.with(context).load(photoUrl).into(tweetPhoto);
        } else {
            // Clearing stops a load started for an earlier post from filling this recycled row.
            Glide.clear(tweetPhoto);
            listItem.setVisibility(View.GONE);
        }

        // 点赞：tag 为 "on"/"off" + 帖子 id
        boolean liked = item.optInt("liked") == 1;
        ImageView likeIcon = (ImageView) rowView.findViewById(R.id.likeIcon);
        likeIcon.setImageResource(liked ? R.drawable.ilike_on : R.drawable.ilike_off);
        // The tag packs the current state with the post id: a liked post 9 gives "on9", an unliked
        // one "off9".
        likeIcon.setTag((liked ? "on" : "off") + id);
        likeIcon.setOnClickListener(listener);
        TextView likersCount = (TextView) rowView.findViewById(R.id.likersCount);
        likersCount.setText(item.optString("likers_count", "0"));
        likersCount.setTextColor(context.getResources().getColor(liked ? R.color.app_color : R.color.dark_grey));

        // 收藏：tag 为 "on"/"off" + 帖子 id
        boolean faved = item.optInt("faved") == 1;
        ImageView favIcon = (ImageView) rowView.findViewById(R.id.favIcon);
        favIcon.setImageResource(faved ? R.drawable.iifav_on : R.drawable.iifav_off);
        favIcon.setTag((faved ? "on" : "off") + id);
        favIcon.setOnClickListener(listener);
        TextView faversCount = (TextView) rowView.findViewById(R.id.faversCount);
        faversCount.setText(item.optString("favers_count", "0"));
        // Missing counts default to "0".
        faversCount.setTextColor(context.getResources().getColor(faved ? R.color.app_color : R.color.dark_grey));

        // 评论数，点击进入帖子
        View socialSection = rowView.findViewById(R.id.socialSection);
        socialSection.setTag(id);
        socialSection.setOnClickListener(listener);
        ((TextView) rowView.findViewById(R.id.repliesCount))
                .setText(item.optString("replies_count", "0") + " " + context.getString(R.string.comment));
    }
}
