/*
 * Plain holder carrying one product object as a row view's tag.
 */
package com.xyz.adapter.holder;

import org.json.JSONObject;

/**
 * 双列产品行的持有者（TweetHomeActivity 的行点击认得它），item 为该行的产品
 */
public class ColsProductItemListHolder {

    public JSONObject item;
}
