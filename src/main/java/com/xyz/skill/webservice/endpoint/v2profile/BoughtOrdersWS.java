/*
 * Fetches one page of orders from the buyorders endpoint and returns the raw response text.
 * request first copies any caller-supplied filter pairs. It then appends the session id when one
 * is stored, the fixed order type skill, the page start and limit, and the user id. The list is
 * posted as UTF-8 form data via UrlLinker.doPost.
 */
package com.xyz.skill.webservice.endpoint.v2profile;

import android.content.Context;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.utils.UrlLinker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 订单（中介方）--的购买的订单列表
 *
 *
 */
public class BoughtOrdersWS {

    public BoughtOrdersWS() {

    }

    public String request(Context context, Map<String, String> extraArgs, long start,
                          int limit) {
        String responseBody = null;
        try {

            // 参数定义
            List nameValuePairs = new ArrayList();

            // Caller keys go first, in the map's own iteration order. A key equal to a later fixed
            // name such as s or ot is not replaced, so both pairs are sent.
            if ((extraArgs != null) && (extraArgs.size() > 0)) {
                for (String custKey : extraArgs.keySet()) {
                    String custValue = extraArgs.get(custKey);
                    nameValuePairs.add(new BasicNameValuePair(custKey, custValue));
                }
            }

            // 登录
            String sessionKey = AppConst.userState.getSessionId();
            // A null session id leaves the pair out entirely, while an empty one is still sent.
            if (sessionKey != null) {
                nameValuePairs.add(new BasicNameValuePair("session_id", sessionKey));
            }

            nameValuePairs.add(new BasicNameValuePair("ot", "skill"));// 订单类型
            nameValuePairs.add(new BasicNameValuePair("s", ""+start));// start
            nameValuePairs.add(new BasicNameValuePair("l", ""+limit));// limit
            nameValuePairs.add(new BasicNameValuePair("log_ui", ""
                    + AppConst.userState.getUserId()));

            // 连接URL
            String url = LesConst.WEB_SERVICE_ROOT + "/sh/v2profile/buyorders";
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
