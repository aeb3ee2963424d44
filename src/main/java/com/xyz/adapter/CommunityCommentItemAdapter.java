/*
 * Builds one fresh view per comment in array order. These views are not recycled; the caller
 * places them. Each view wires its avatar, name and delete control to one shared click listener.
 * The delete control is shown only when the comment's adder id equals the signed-in user's id.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xyz.app.constant.AppConst;
import com.xyz.skill.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 帖子评论：按服务器顺序每条评论一个视图，视图的 tag 是评论 id。
 * 自己的评论显示 delComment（tag 也是评论 id）。
 */
public class CommunityCommentItemAdapter {

    private Context context;
    private View.OnClickListener listener;
    private JSONArray commentArr;

    public CommunityCommentItemAdapter(Context context, View.OnClickListener listener, JSONArray commentArr) {
        this.context = context;
        this.listener = listener;
        this.commentArr = commentArr;
    }

    public ArrayList<View> getViews() {
        ArrayList<View> views = new ArrayList<View>();
        int count = commentArr == null ? 0 : commentArr.length();
        // The user id is made a string so that it compares with the adder_id string read from
        // JSON. For example, user 42 becomes "42" and matches adder_id "42".
        String myId = "" + AppConst.userState.getUserId();
        for (int i = 0; i < count; i++) {
            JSONObject comment = commentArr.optJSONObject(i);
            String id = comment.optString("id");
            String adderId = comment.optString("adder_id");
            // Inflated without a parent, so the root's layout attributes are not applied until the
            // view is attached somewhere.
            View itemView = LayoutInflater.from(context).inflate(R.layout.adapter_comment_item, null);
            itemView.setTag(id);

            // 评论人：头像和名字，点击进入其主页
            View adderPhoto = itemView.findViewById(R.id.adderPhoto);
            adderPhoto.setTag(adderId);
            adderPhoto.setOnClickListener(listener);
            String avatar = comment.optString("adder_avatar");
            // With no avatar URL the image keeps the layout's own default, since every view here
            // is new and never reused.
            if (avatar.length() > 0) {
                Glide.with(context).load(avatar).placeholder(R.drawable.icon_avatar)
                        .into((ImageView) itemView.findViewById(R.id.adderAvatar));
            }
            TextView posterName = (TextView) itemView.findViewById(R.id.posterName);
            posterName.setText(comment.optString("adder_name"));
            posterName.setTag(adderId);
            posterName.setOnClickListener(listener);

            ((TextView) itemView.findViewById(R.id.commentTime)).setText(comment.optString("add_time"));
            ((TextView) itemView.findViewById(R.id.commentText)).setText(comment.optString("detail"));

            TextView delComment = (TextView) itemView.findViewById(R.id.delComment);
            delComment.setTag(id);
            delComment.setOnClickListener(listener);
            // GONE rather than INVISIBLE, so other users' comments take no space for the hidden
            // control.
            delComment.setVisibility(myId.equals(adderId) ? View.VISIBLE : View.GONE);
            views.add(itemView);
        }
        return views;
    }
}
