package com.xyz.skill.webservice.endpoint;

import android.content.Context;

import com.xyz.app.constant.LesConst;

import java.util.Map;

/**
 * 广告--提交广告申请（付款成功后）
 *
 *
 */
public class PostAdWS {

    public PostAdWS() {

    }

    /**
     * Posts the ad request (title, phone, em, d, s="ad" from the caller's map) with the caller's
     * identity. A failure reply carries its text under LesConst.SUBMIT. Returns null on failure.
     */
    public String request(Context context, Map<String, String> adInfo) {
        return new RequestWS().request(context, adInfo, LesConst.WEB_SERVICE_ROOT + "/app/postad");
    }
}
