/*
 * Fetches one page of orders from the sellorders endpoint and returns the raw response text.
 * request adds any caller filters first. It then appends the session id if one is stored, the
 * order type skill, the page start and limit, and the user id. Everything is posted as UTF-8 form
 * data via UrlLinker.doPost.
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
 * 供应商(销售方)--购买的订单列表
 *
 *
 */
public class SoldOrdersWS {

    public SoldOrdersWS() {

    }

    public String request(Context context, Map<String, String> extraArgs, long start,
                          int limit) {
        String responseBody = null;
        try {

            // 参数定义
            List nameValuePairs = new ArrayList();

            // A null or empty map adds nothing. Otherwise each entry becomes a pair in the map's
            // iteration order. A key matching a later fixed name like l or session_id is sent
            // twice rather than overridden.
            if ((extraArgs != null) && (extraArgs.size() > 0)) {
                for (String custKey : extraArgs.keySet()) {
                    String custValue = extraArgs.get(custKey);
                    nameValuePairs.add(new BasicNameValuePair(custKey, custValue));
                }
            }


            // 登录
            String sessionKey = AppConst.userState.getSessionId();
            // Without a stored session id the pair is left out rather than sent empty.
            if (sessionKey != null) {
                nameValuePairs.add(new BasicNameValuePair("session_id", sessionKey));
            }

            nameValuePairs.add(new BasicNameValuePair("ot", "skill"));// 订单类型
            nameValuePairs.add(new BasicNameValuePair("s", ""+start));// start
            nameValuePairs.add(new BasicNameValuePair("l", ""+limit));// limit
            nameValuePairs.add(new BasicNameValuePair("log_ui", ""
                    + AppConst.userState.getUserId()));

            // 连接URL
            String url = LesConst.WEB_SERVICE_ROOT + "/sh/v2profile/sellorders";
            responseBody = UrlLinker.doPost(context,
                    url, nameValuePairs, LesConst.UTF_8);

        } catch (IOException io) {
            io.printStackTrace();
        } catch (XmlPullParserException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Null if any exception was caught.
        return responseBody;

    }
}
