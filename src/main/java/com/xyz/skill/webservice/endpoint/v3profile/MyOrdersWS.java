/*
 * Fetches one page of orders from the myv3allshorders endpoint and returns the raw response text.
 * request adds the session id when one is stored, an optional order type, the page start and
 * limit, and the user id. It then posts them as UTF-8 form data through UrlLinker.doPost.
 */
package com.xyz.skill.webservice.endpoint.v3profile;

import android.content.Context;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.utils.UrlLinker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

/**
 *
 *
 * 成单 订单列表
 *
 */
public class MyOrdersWS {

    public MyOrdersWS() {

    }

    /**
     * @param orderType 订单类型，为空时不传
     */
    public String request(Context context, String orderType, long start, int limit) {
        String responseBody = null;
        try {

            // 参数定义
            List nameValuePairs = new ArrayList();
            // 登录
            String sessionKey = AppConst.userState.getSessionId();
            // A null session id leaves the pair out, while an empty one is still sent.
            if (sessionKey != null) {
                nameValuePairs.add(new BasicNameValuePair("session_id", sessionKey));
            }

            // The if has no braces, so only the order_type pair is conditional; s, l and log_ui
            // below are always added.
            if (!Utils.isNullOrEmpty(orderType))
                nameValuePairs.add(new BasicNameValuePair("order_type", orderType));
            nameValuePairs.add(new BasicNameValuePair("s", "" + start));// start
            nameValuePairs.add(new BasicNameValuePair("l", "" + limit));// limit
            nameValuePairs.add(new BasicNameValuePair("log_ui", ""
                    + AppConst.userState.getUserId()));

            // 连接URL
            String url = LesConst.WEB_SERVICE_ROOT + "/sh/myv3allshorders";
            responseBody = UrlLinker.doPost(context,
                    url, nameValuePairs, LesConst.UTF_8);

        } catch (IOException io) {
            io.printStackTrace();
        } catch (XmlPullParserException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Null whenever an exception was caught.
        return responseBody;

    }
}
