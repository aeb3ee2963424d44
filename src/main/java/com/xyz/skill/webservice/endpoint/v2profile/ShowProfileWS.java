/*
 * Loads profile data from the profile/myprofile endpoint and returns the response text unparsed.
 * request posts a paging window and the user id as UTF-8 form data through UrlLinker.doPost.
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
 * profile--用户个人信息
 *
 *
 */
public class ShowProfileWS {

    public ShowProfileWS() {

    }

    public String request(Context context, int offset, int limit) {
        String responseBody = null;
        try {

            // 参数定义
            List nameValuePairs = new ArrayList();

            // The offset argument is sent under the s key. For example, offset 0 with limit 20
            // posts s=0 and l=20.
            nameValuePairs.add(new BasicNameValuePair("s", "" + offset));// start
            nameValuePairs.add(new BasicNameValuePair("l", "" + limit));// limit
            nameValuePairs.add(new BasicNameValuePair("log_ui", ""
                    + AppConst.userState.getUserId()));

            // 连接URL
            String url = LesConst.WEB_SERVICE_ROOT
                    + "/profile/myprofile";
            responseBody = UrlLinker.doPost(context, url,
                    nameValuePairs, LesConst.UTF_8);

        } catch (IOException io) {
            io.printStackTrace();
        } catch (XmlPullParserException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Null when any exception was caught and printed.
        return responseBody;

    }
}
