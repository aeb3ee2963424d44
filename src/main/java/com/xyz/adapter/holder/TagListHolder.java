package com.xyz.adapter.holder;

import org.json.JSONObject;

/**
 * 技能标签的持有者（TagColAdapter 每个标签视图的 tag），itemObj 为该标签
 */
public class TagListHolder {

    public JSONObject itemObj;
}
