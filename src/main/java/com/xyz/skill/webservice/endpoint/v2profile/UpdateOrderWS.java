/*
 * Sends a new status for one order to the udporder endpoint and returns the server's raw reply.
 * request posts order_id, order_status and log_ui as UTF-8 form data via UrlLinker.doPost. The
 * status string is passed through as given, with no checking here.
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
 * 供应商(销售方)--更新订单状态
 *
 *
 */
public class UpdateOrderWS {

    public UpdateOrderWS() {

    }

    public String request(Context context, String orderId,
                          String orderStatus) {
        String responseBody = null;
        try {

            // 参数定义
            List nameValuePairs = new ArrayList();

            // Both arguments go in unconverted, so a null stays null instead of becoming the text
            // "null".
            nameValuePairs.add(new BasicNameValuePair("order_id", orderId));
            nameValuePairs.add(new BasicNameValuePair("order_status", orderStatus));
            nameValuePairs.add(new BasicNameValuePair("log_ui", ""
                    + AppConst.userState.getUserId()));

            // 连接URL
            String url = LesConst.WEB_SERVICE_ROOT + "/sh/v2profile/udporder";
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
