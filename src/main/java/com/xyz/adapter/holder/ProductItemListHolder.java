package com.xyz.adapter.holder;

import org.json.JSONObject;

/**
 * 产品行的持有者（JsonColsProductListAdapter 行根视图的 tag），item 为该行左列的产品
 */
public class ProductItemListHolder {

    public JSONObject item;
}
