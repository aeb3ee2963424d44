package com.xyz.skill.webservice.endpoint;

import android.content.Context;

import com.xyz.app.constant.LesConst;

import java.util.Map;

/**
 * 产品--通过邮件分享产品
 *
 *
 */
public class ShareProductByEmailWS {

    public ShareProductByEmailWS() {

    }

    /**
     * Posts the share request (product_id, title, detail, email_tos, ccs, app from the caller's
     * map) with the caller's identity. Returns null on failure.
     */
    public String request(Context context, Map<String, String> shareInfo) {
        return new RequestWS().request(context, shareInfo, LesConst.WEB_SERVICE_ROOT + "/app/sharebyemail");
    }
}
