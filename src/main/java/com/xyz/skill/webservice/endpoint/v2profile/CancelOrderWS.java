/*
 * Asks the cancelorder endpoint to cancel one order for the current user and returns the response
 * text. request posts order_id and log_ui as UTF-8 form data via UrlLinker.doPost, without a
 * session id.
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
 * 中介方(购买方)--取消订单
 *
 *
 */
public class CancelOrderWS {

    public CancelOrderWS() {

    }

    public String request(Context context, String orderId) {
        String responseBody = null;
        try {

            // 参数定义
            List nameValuePairs = new ArrayList();

            // Concatenation turns a null orderId into the text "null" rather than leaving the
            // value empty.
            nameValuePairs.add(new BasicNameValuePair("order_id",""+orderId));
            nameValuePairs.add(new BasicNameValuePair("log_ui", ""
                    + AppConst.userState.getUserId()));


            // 连接URL
            String url = LesConst.WEB_SERVICE_ROOT + "/sh/v2profile/cancelorder";
            responseBody = UrlLinker.doPost(context,
                    url, nameValuePairs, LesConst.UTF_8);

        } catch (IOException io) {
            io.printStackTrace();
        } catch (XmlPullParserException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Stays null when doPost throws, because each catch only prints the trace.
        return responseBody;

    }
}
