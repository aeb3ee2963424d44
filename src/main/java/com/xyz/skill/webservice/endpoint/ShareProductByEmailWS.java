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
 * 产品--通过邮件分享产品
 *
 *
 */
public class ShareProductByEmailWS {

    public ShareProductByEmailWS() {

    }

    /**
     * Posts the share request (product_id, title, detail, email_tos, ccs, app from the caller's
     * map). Returns the doPost result, or null after any caught exception.
     */
    public String request(Context context, Map<String, String> shareInfo) {
        String responseBody = null;
        try {

            // 参数定义
            List nameValuePairs = new ArrayList();

            // 分享信息：产品、标题、内容、收件人、抄送、客户端
            if (shareInfo != null) {
                for (String key : shareInfo.keySet()) {
                    nameValuePairs.add(new BasicNameValuePair(key, shareInfo.get(key)));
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
            String url = LesConst.WEB_SERVICE_ROOT + "/app/sharebyemail";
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
