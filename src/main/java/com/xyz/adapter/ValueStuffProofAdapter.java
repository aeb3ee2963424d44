/*
 * Serves a user's skill proofs to a list, rebinding each recycled row from one proof object. The
 * details, like and favorite controls all carry the proof itself as tag and share one listener, so
 * only the clicked view tells them apart. The proof list control instead carries a small object
 * holding just the adder's id.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.xyz.skill.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户主页的技能证明列表：标题、摘要、#编号，查看详情 / 赞 / 收藏（tag 为证明 JSONObject），
 * 全部证明（tag 为 {"id": 发布人 id}）
 */
public class ValueStuffProofAdapter extends BaseAdapter {

    private Context context;
    private int layout;
    private JSONArray itemArr;
    private View.OnClickListener listener;

    public ValueStuffProofAdapter(Context context, int layout, JSONArray itemArr, View.OnClickListener listener) {
        this.context = context;
        this.layout = layout;
        this.itemArr = itemArr;
        this.listener = listener;
    }

    public JSONArray getItemArr() {
        return itemArr;
    }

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
        JSONObject proof = itemArr.optJSONObject(position);
        // The row tag is reset on each bind, so a recycled row points at its current proof.
        rowView.setTag(proof);

        ((TextView) rowView.findViewById(R.id.proofTitle)).setText(proof.optString("title"));
        ((TextView) rowView.findViewById(R.id.proofSummary)).setText(proof.optString("summary"));
        TextView codeView = (TextView) rowView.findViewById(R.id.proofCode);
        String code = proof.optString("code");
        // A code of 12 shows "#12". An empty or missing code hides the view, and the other branch
        // restores VISIBLE for recycled rows.
        if (code.length() > 0) {
            codeView.setText("#" + code);
            codeView.setVisibility(View.VISIBLE);
        } else {
            codeView.setVisibility(View.GONE);
        }
        View viewDetailsBtn = rowView.findViewById(R.id.viewDetailsBtn);
        viewDetailsBtn.setTag(proof);
        viewDetailsBtn.setOnClickListener(listener);

        // 赞
        boolean liked = proof.optInt("liked") == 1;
        View likeBtn = rowView.findViewById(R.id.likeBtn);
        likeBtn.setTag(proof);
        likeBtn.setOnClickListener(listener);
        ((ImageView) rowView.findViewById(R.id.likeBtnIcon))
                .setImageResource(liked ? R.drawable.ilike_on : R.drawable.ilike_off);
        TextView likeCount = (TextView) rowView.findViewById(R.id.likeBtnCount);
        // Missing counts, here and for fav_count, show "0".
        likeCount.setText(proof.optString("like_count", "0"));
        likeCount.setTextColor(context.getResources().getColor(liked ? R.color.app_color : R.color.dark_grey));

        // 收藏
        View favBtn = rowView.findViewById(R.id.favBtn);
        favBtn.setTag(proof);
        favBtn.setOnClickListener(listener);
        ((TextView) rowView.findViewById(R.id.favBtnCount)).setText(proof.optString("fav_count", "0"));

        // 该用户的全部证明
        View proofBtn = rowView.findViewById(R.id.proofBtn);
        // A new object is built on every bind so the tag matches this row's adder. For example,
        // adder_id 5 gives {"id":"5"} with a string value.
        JSONObject user = new JSONObject();
        try {
            // put declares a checked exception. With a fixed non-null key and a string value it is
            // not expected; if it did occur, the tag would be an empty object.
            user.put("id", proof.optString("adder_id"));
        } catch (JSONException e) {
        }
        proofBtn.setTag(user);
        proofBtn.setOnClickListener(listener);
        return rowView;
    }
}
