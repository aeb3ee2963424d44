package com.xyz.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.xyz.app.constant.LesConst;
import com.xyz.skill.tweet.ItemPhotoGalleryActivity;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 网页图片点击--注册为 window.imagelistener，点击详情中的图片时打开图片浏览
 *
 *
 */
public class JavascriptInterface {

    private Context context;
    private String itemId;
    private String html;

    public JavascriptInterface(Context context, String itemId, String html) {
        this.context = context;
        this.itemId = itemId;
        this.html = html;
    }

    /**
     * Called from the page with the tapped img's src. Opens ItemPhotoGalleryActivity for the
     * item, starting at the index of src among the html's img tags (0 when it is not found).
     * The page resolves relative srcs against WEBSITE_ROOT, so each src in the html is
     * compared both as written and resolved that way.
     */
    @android.webkit.JavascriptInterface
    public void openImage(String src) {
        int startIndex = 0;
        if (html != null && src != null) {
            // 依次取出 <img> 的 src
            Pattern imgSrc = Pattern.compile("<img\\b[^>]*?\\bsrc\\s*=\\s*[\"']?([^\"'\\s>]+)",
                    Pattern.CASE_INSENSITIVE);
            Matcher matcher = imgSrc.matcher(html);
            int idx = 0;
            while (matcher.find()) {
                String imgUrl = matcher.group(1).replace("&amp;", "&");
                String absUrl = imgUrl;
                try {
                    absUrl = new URL(new URL(LesConst.WEBSITE_ROOT), imgUrl).toString();
                } catch (Exception e) {
                    // 无法解析时只按原文比较
                }
                if (src.equals(imgUrl) || src.equals(absUrl)) {
                    startIndex = idx;
                    break;
                }
                idx++;
            }
        }

        Bundle bundle = new Bundle();
        bundle.putString("item_id", itemId);
        bundle.putString("start", "" + startIndex);
        Intent intent = new Intent(context, ItemPhotoGalleryActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }
}
