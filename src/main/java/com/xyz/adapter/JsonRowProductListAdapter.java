/*
 * Builds a fixed set of product views up front instead of serving a scrolling list. addViews
 * clears the stored views and inflates one per product, choosing the slide or row layout once from
 * asSlide. getItems is empty until addViews runs.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xyz.skill.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 单件产品的视图：addViews() 为每件产品生成一个视图，放入 getItems()。
 * asSlide 为 true 时是轮播的一页（根视图 slideItemBox），否则是一行（根视图 proItem）；
 * 根视图的 tag 为产品 JSONObject，点击交给 rootActivityListener。
 * showFav 显示收藏：favsIcon 的 tag 为 "on"/"off" + 产品 id，favsCount 与它同在一个 LinearLayout。
 */
public class JsonRowProductListAdapter {

    private Context context;
    private View.OnClickListener rootActivityListener;
    private JSONArray proArr;
    private boolean showFav;
    private boolean asSlide;
    /**
     * One owned list, cleared and refilled in place, so anyone holding the list from getItems sees
     * it change on the next addViews.
     */
    private List<View> items = new ArrayList<View>();

    public JsonRowProductListAdapter(Context context, View.OnClickListener rootActivityListener,
                                     JSONArray proArr, boolean showFav, boolean asSlide) {
        this.context = context;
        this.rootActivityListener = rootActivityListener;
        this.proArr = proArr;
        this.showFav = showFav;
        this.asSlide = asSlide;
    }

    public void addViews() {
        // Clearing first means repeated calls do not pile up duplicate views.
        items.clear();
        int count = proArr == null ? 0 : proArr.length();
        int layout = asSlide ? R.layout.adapter_slide_product : R.layout.adapter_row_product;
        for (int i = 0; i < count; i++) {
            JSONObject pro = proArr.optJSONObject(i);
            // Views are made fresh, so no recycled state needs clearing; a product without a photo
            // keeps the layout's default image.
            View itemView = LayoutInflater.from(context).inflate(layout, null);
            itemView.setTag(pro);
            itemView.setOnClickListener(rootActivityListener);

            ImageView photoView = (ImageView) itemView.findViewById(R.id.proPhoto);
            String photo = pro.optString("photo");
            if (photo.length() > 0) {
                Glide.with(context).load(photo).into(photoView);
            }
            ((TextView) itemView.findViewById(R.id.proName)).setText(pro.optString("name"));
            ((TextView) itemView.findViewById(R.id.proPrice))
                    .setText(context.getString(R.string.money_rmb) + pro.optString("price"));
            ((TextView) itemView.findViewById(R.id.proAdder)).setText(pro.optString("adder_name"));

            View favsBox = itemView.findViewById(R.id.favsBox);
            if (showFav) {
                // Only a faved value of 1 gives the on icon and red count; any other or missing
                // value counts as not faved.
                boolean faved = pro.optInt("faved") == 1;
                ImageView favsIcon = (ImageView) itemView.findViewById(R.id.favsIcon);
                favsIcon.setImageResource(faved ? R.drawable.wish_on : R.drawable.wish_off);
                favsIcon.setTag((faved ? "on" : "off") + pro.optString("id"));
                favsIcon.setOnClickListener(rootActivityListener);
                TextView favsCount = (TextView) itemView.findViewById(R.id.favsCount);
                // A missing favers_count shows "0".
                favsCount.setText(pro.optString("favers_count", "0"));
                favsCount.setTextColor(context.getResources().getColor(faved ? R.color.red_letter : R.color.middle_grey));
            } else {
                // With favorites off, the whole favsBox is removed from the layout, not just
                // hidden.
                favsBox.setVisibility(View.GONE);
            }
            items.add(itemView);
        }
    }

    public List<View> getItems() {
        return items;
    }
}
