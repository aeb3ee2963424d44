/*
 * Builds one fresh view per proof file from a layout holding both a photo part and a video part.
 * Each view keeps only the part that matches kind. getItems returns the list that addViews clears
 * and refills.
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

import java.util.ArrayList;
import java.util.List;

/**
 * 技能证明的文件：kind 为 "photo" 时每个文件是一张 postPhoto 缩略图，为 "video" 时是一个 videoItem；
 * 两者的 tag 都是文件的 url
 */
public class ValueStuffProofFileAdapter {

    private Context context;
    private int layout;
    private JSONArray fileArr;
    private String kind;
    private View.OnClickListener listener;
    private List<View> items = new ArrayList<View>();

    public ValueStuffProofFileAdapter(Context context, int layout, JSONArray fileArr, String kind,
                                      View.OnClickListener listener) {
        this.context = context;
        this.layout = layout;
        this.fileArr = fileArr;
        this.kind = kind;
        this.listener = listener;
    }

    public void addViews() {
        items.clear();
        int count = fileArr == null ? 0 : fileArr.length();
        for (int i = 0; i < count; i++) {
            // Each array entry must be an object; only its url field is used.
            String url = fileArr.optJSONObject(i).optString("url");
            View itemView = LayoutInflater.from(context).inflate(layout, null);
            View postPhoto = itemView.findViewById(R.id.postPhoto);
            TextView videoItem = (TextView) itemView.findViewById(R.id.videoItem);
            // Any kind other than "video", including null, takes the photo branch.
            if ("video".equals(kind)) {
                postPhoto.setVisibility(View.GONE);
                // Videos are numbered from 1, so the third file's label is built with 3.
                videoItem.setText(context.getString(R.string.proof_video_no, i + 1));
                videoItem.setTag(url);
                videoItem.setOnClickListener(listener);
            } else {
                videoItem.setVisibility(View.GONE);
                // Photos load straight from the url; the video branch loads no image.
                Glide.with(context).load(url).into((ImageView) itemView.findViewById(R.id.postPhotoImg));
                postPhoto.setTag(url);
                postPhoto.setOnClickListener(listener);
            }
            items.add(itemView);
        }
    }

    public List<View> getItems() {
        return items;
    }
}
