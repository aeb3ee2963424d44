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
 * 通用请求--把调用方的参数连同登录身份提交到指定地址
 *
 *
 */
public class RequestWS {

    public RequestWS() {

    }

    /**
     * Posts params to url (a full address) and adds the caller's identity. Values are sent as
     * text (String.valueOf); a null value is sent as an empty value. This blocks on the
     * network. Returns the doPost result, or null after any caught exception.
     */
    public String request(Context context, Map<String, ?> params, String url) {
        String responseBody = null;
        try {

            // 参数定义
            List nameValuePairs = new ArrayList();

            // 调用方参数，按 map 的迭代顺序
            for (Map.Entry<String, ?> param : params.entrySet()) {
                Object value = param.getValue();
                nameValuePairs.add(new BasicNameValuePair(param.getKey(),
                        value == null ? null : String.valueOf(value)));
            }

            // 登录
            String sessionKey = AppConst.userState.getSessionId();
            if (sessionKey != null) {
                nameValuePairs.add(new BasicNameValuePair("session_id", sessionKey));
            }
            nameValuePairs.add(new BasicNameValuePair("log_ui", ""
                    + AppConst.userState.getUserId()));

            // 连接URL
            responseBody = UrlLinker.doPost(context, url, nameValuePairs, LesConst.UTF_8);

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
