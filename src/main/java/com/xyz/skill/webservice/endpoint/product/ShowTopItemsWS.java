package com.xyz.skill.webservice.endpoint.product;

import android.content.Context;

import com.xyz.app.constant.LesConst;
import com.xyz.skill.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

/**
 * 产品--推荐产品（轮播）
 *
 *
 */
public class ShowTopItemsWS {

    public ShowTopItemsWS() {

    }

    /**
     * @param category 产品分类，null 时以空值发送
     * @param keyword 关键字，null 时以空值发送
     * @param limit 条数
     * Returns the reply (the list is under "rl"), or null on failure.
     */
    public String request(Context context, String category, String keyword, int limit) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("category", category);
        params.put("keyword", keyword);
        params.put("l", "" + limit);
        return new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/app/topitems");
    }
}
