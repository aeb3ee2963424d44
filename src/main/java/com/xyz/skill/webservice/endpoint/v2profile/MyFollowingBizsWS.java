/*
 * Requests one page from the myfollowingbizs endpoint and returns the raw response. request posts
 * the page start s, the page size l and the user id log_ui as UTF-8 form data; no session id or
 * filters are sent.
 */
package com.xyz.skill.webservice.endpoint.v2profile;

import android.content.Context;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.utils.UrlLinker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 我关注的商家列表
 *
 *
 */
public class MyFollowingBizsWS {

    public MyFollowingBizsWS() {

    }

    public String request(Context context, long start, int limit) {
        String responseBody = null;
        try {

            // 参数定义
            List nameValuePairs = new ArrayList();

            // Numbers are sent as decimal text, so start 20 and limit 10 become s=20 and l=10.
            nameValuePairs.add(new BasicNameValuePair("s", ""+start));// start
            nameValuePairs.add(new BasicNameValuePair("l", ""+limit));// limit
            nameValuePairs.add(new BasicNameValuePair("log_ui", ""
                    + AppConst.userState.getUserId()));

            // 连接URL
            String url = LesConst.WEB_SERVICE_ROOT + "/sh/v2profile/myfollowingbizs";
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
