/*
 * Sends a delivery number for one order to the updateorderdelno endpoint and returns the server's
 * raw reply text. request builds three form pairs, order_id, delivery_no and the current user id
 * as log_ui, then posts them as UTF-8 form data through UrlLinker.doPost; no session id is
 * included.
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
 * 供应商(销售方)--添加物流信息
 *
 */
public class AddOrderDeliveryInfoWS {

    public AddOrderDeliveryInfoWS() {

    }

    public String request(Context context, String orderId,
                          String orderDelNo) {
        String responseBody = null;
        try {

            // 参数定义
            List nameValuePairs = new ArrayList();

            // orderId and orderDelNo go in unconverted, so a null stays null instead of becoming
            // the text "null".
            nameValuePairs.add(new BasicNameValuePair("order_id", orderId));
            nameValuePairs.add(new BasicNameValuePair("delivery_no", orderDelNo));
            nameValuePairs.add(new BasicNameValuePair("log_ui", ""
                    + AppConst.userState.getUserId()));

            // 连接URL
            String url = LesConst.WEB_SERVICE_ROOT + "/sh/v2profile/updateorderdelno";
            responseBody = UrlLinker.doPost(context,
                    url, nameValuePairs, LesConst.UTF_8);

        } catch (IOException io) {
            io.printStackTrace();
        } catch (XmlPullParserException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Null when doPost throws, because each catch only prints the stack trace and falls
        // through to this return.
        return responseBody;

    }
}
