package com.xyz.utils;

import android.content.Context;
import android.content.Intent;

import com.xyz.skill.tweet.ItemPhotoGalleryActivity;

/**
 * 网页图片点击--注册为 window.imagelistener，点击详情中的图片时打开图片浏览
 *
 *
 */
public class JavascriptInterface {

    private Context context;
    private String itemId;

    /**
     * html 是详情网页；它由转义后的文字拼成，没有自己的 img，所以不用它来定位被点的图片
     */
    public JavascriptInterface(Context context, String itemId, String html) {
        this.context = context;
        this.itemId = itemId;
    }

    /**
     * Called from the page with the tapped img's src. Opens ItemPhotoGalleryActivity for the
     * item, from its first photo.
     */
    @android.webkit.JavascriptInterface
    public void openImage(String src) {
        Intent intent = new Intent(context, ItemPhotoGalleryActivity.class);
        intent.putExtra("item_id", itemId);
        context.startActivity(intent);
    }
}
