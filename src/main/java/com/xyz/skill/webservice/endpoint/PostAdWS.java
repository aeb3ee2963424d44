package com.xyz.skill.webservice.endpoint;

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
 * 广告--提交广告申请（付款成功后）
 *
 *
 */
public class PostAdWS {

    public PostAdWS() {

    }

    /**
     * Posts the ad request (title, phone, em, d, s="ad" from the caller's map). Returns the
     * doPost result, or null after any caught exception. A failure reply carries its text
     * under LesConst.SUBMIT.
     */
    public String request(Context context, Map<String, String> adInfo) {
        String responseBody = null;
        try {

            // 参数定义
            List nameValuePairs = new ArrayList();

            // 广告信息
            if (adInfo != null) {
                for (String key : adInfo.keySet()) {
                    nameValuePairs.add(new BasicNameValuePair(key, adInfo.get(key)));
                }
            }

            // 登录
            String sessionKey = AppConst.userState.getSessionId();
            if (sessionKey != null) {
                nameValuePairs.add(new BasicNameValuePair("session_id", sessionKey));
            }
            nameValuePairs.add(new BasicNameValuePair("log_ui", ""
                    + AppConst.userState.getUserId()));

            // 连接URL
            String url = LesConst.WEB_SERVICE_ROOT + "/app/postad";
            responseBody = UrlLinker.doPost(context,
                    url, nameValuePairs, LesConst.UTF_8);

        } catch (IOException io) {
            io.printStackTrace();
        } catch (XmlPullParserException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return responseBody;

    }
}
