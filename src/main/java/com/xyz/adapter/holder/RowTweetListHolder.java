package com.xyz.adapter.holder;

import org.json.JSONObject;

/**
 * 技能贴行的持有者（列表模式下 rowTweet 的 tag），item 为该行的帖子
 */
public class RowTweetListHolder {

    public JSONObject item;
}
