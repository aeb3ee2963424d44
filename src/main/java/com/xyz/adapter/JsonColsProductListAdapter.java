/*
 * Lays out a flat JSON product array as two-column rows: row n binds products 2n and 2n+1 into
 * colItem0 and colItem1. getView reuses a row view, attaches a new holder for the left product,
 * then calls bindCol once per column with that column's view ids. Clicks on a column and on its
 * seller and favorite views all go to the one activity listener, which gets the product, user id
 * or favorite tag. setProArr and removeAllViews only swap the data; the adapter must still be
 * notified before the list redraws.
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
import com.xyz.adapter.holder.ProductItemListHolder;
import com.xyz.skill.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 产品列表，每行两件产品（colItem0 / colItem1），所以 getCount() 是行数。
 * 行根视图的 tag 是 ProductItemListHolder（item 为左列产品），每列的 tag 是该列产品 JSONObject。
 */
public class JsonColsProductListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Row layout resource; it must contain both column id sets that getView looks up.
     */
    private int layout;
    private JSONArray proArr;
    private View.OnClickListener activityListener;

    /**
     * 行内的点击都交给 activityListener（它处理 colItem、favsIcon、adderPhoto、posterName），
     * rootActivityListener 在这种行里用不到。
     */
    public JsonColsProductListAdapter(Context context, int layout, JSONArray proArr,
                                      View.OnClickListener activityListener,
                                      View.OnClickListener rootActivityListener) {
        this.context = context;
        this.layout = layout;
        this.proArr = proArr;
        this.activityListener = activityListener;
    }

    public JSONArray getProArr() {
        return proArr;
    }

    public void setProArr(JSONArray proArr) {
        this.proArr = proArr;
    }

    /**
     * 清空所有行，通知刷新后列表为空
     */
    public void removeAllViews() {
        proArr = null;
    }

    @Override
    public int getCount() {
        // Rounds up so that an odd count still gets a last row. For example, 5 products give
        // (5+1)/2 = 3 rows, and the third holds only product 4.
        return proArr == null ? 0 : (proArr.length() + 1) / 2;
    }

    @Override
    public Object getItem(int position) {
        // Returns the row's left product, the same one getView puts into the holder.
        return proArr.optJSONObject(position * 2);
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
        // optJSONObject returns null past the end of the array, which is how bindCol detects the
        // empty right column of an odd last row.
        JSONObject left = proArr.optJSONObject(position * 2);
        JSONObject right = proArr.optJSONObject(position * 2 + 1);

        // A new holder is made on every bind, even for a recycled row, so the tag never points at
        // a product from an earlier position.
        ProductItemListHolder holder = new ProductItemListHolder();
        holder.item = left;
        rowView.setTag(holder);

        bindCol(rowView.findViewById(R.id.colItem0), left, R.id.proPhoto0, R.id.proName0, R.id.proPrice0,
                R.id.adderPhoto0, R.id.adderAvatar0, R.id.posterName0, R.id.favsIcon0, R.id.favsCount0);
        bindCol(rowView.findViewById(R.id.colItem1), right, R.id.proPhoto1, R.id.proName1, R.id.proPrice1,
                R.id.adderPhoto1, R.id.adderAvatar1, R.id.posterName1, R.id.favsIcon1, R.id.favsCount1);
        return rowView;
    }

    private void bindCol(View colView, JSONObject pro, int photoId, int nameId, int priceId,
                         int adderPhotoId, int avatarId, int posterNameId, int favsIconId, int favsCountId) {
        // 单数的最后一行右列留空
        if (pro == null) {
            // Clearing the tag stops a recycled column from still carrying the product it showed
            // before. INVISIBLE rather than GONE keeps the column's space in the row.
            colView.setTag(null);
            colView.setVisibility(View.INVISIBLE);
            return;
        }
        colView.setVisibility(View.VISIBLE);
        colView.setTag(pro);
        colView.setOnClickListener(activityListener);

        ImageView photoView = (ImageView) colView.findViewById(photoId);
        String photo = pro.optString("photo");
        if (photo.length() > 0) {
            Glide.with(context).load(photo).into(photoView);
        } else {
            // A recycled column must drop any pending or shown image, or the previous product's
            // photo would stay visible.
            Glide.clear(photoView);
            photoView.setImageDrawable(null);
        }
        ((TextView) colView.findViewById(nameId)).setText(pro.optString("name"));
        ((TextView) colView.findViewById(priceId)).setText(context.getString(R.string.money_rmb) + pro.optString("price"));

        // 卖家：头像和名字，tag 为用户 id
        String adderId = pro.optString("adder_id");
        View adderPhoto = colView.findViewById(adderPhotoId);
        adderPhoto.setTag(adderId);
        adderPhoto.setOnClickListener(activityListener);
        ImageView avatarView = (ImageView) colView.findViewById(avatarId);
        String avatar = pro.optString("adder_avatar");
        if (avatar.length() > 0) {
            Glide.with(context).load(avatar).placeholder(R.drawable.icon_avatar).into(avatarView);
        } else {
            Glide.clear(avatarView);
            // Same reset for the avatar, falling back to the placeholder drawable.
            avatarView.setImageResource(R.drawable.icon_avatar);
        }
        TextView posterName = (TextView) colView.findViewById(posterNameId);
        posterName.setText(pro.optString("adder_name"));
        posterName.setTag(adderId);
        posterName.setOnClickListener(activityListener);

        // 收藏：tag 为 "on"/"off" + 产品 id，数字在同一个 LinearLayout 里
        boolean faved = pro.optInt("faved") == 1;
        ImageView favsIcon = (ImageView) colView.findViewById(favsIconId);
        favsIcon.setImageResource(faved ? R.drawable.wish_on : R.drawable.wish_off);
        // The tag packs state and id together: a faved product with id 17 gives "on17", and an
        // unfaved one gives "off17".
        favsIcon.setTag((faved ? "on" : "off") + pro.optString("id"));
        favsIcon.setOnClickListener(activityListener);
        TextView favsCount = (TextView) colView.findViewById(favsCountId);
        // A missing count shows "0".
        favsCount.setText(pro.optString("favers_count", "0"));
        favsCount.setTextColor(context.getResources().getColor(faved ? R.color.red_letter : R.color.middle_grey));
    }
}
