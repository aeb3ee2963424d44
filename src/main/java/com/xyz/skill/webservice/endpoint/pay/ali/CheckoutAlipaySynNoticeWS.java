package com.xyz.skill.webservice.endpoint.pay.ali;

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
 * 支付宝--查询付款结果（同步通知）
 *
 *
 */
public class CheckoutAlipaySynNoticeWS {

    public CheckoutAlipaySynNoticeWS() {

    }

    /**
     * Asks whether the payment is settled. The reply's "payment" is "id@@total@@status@@cash"
     * once settled and "" before. Returns the doPost result, or null after any caught exception.
     */
    public String request(Context context, String paymentId) {
        String responseBody = null;
        try {

            // 参数定义
            List nameValuePairs = new ArrayList();

            // 支付单号，null 时按空值发送
            nameValuePairs.add(new BasicNameValuePair("payment_id", paymentId));

            // 登录
            String sessionKey = AppConst.userState.getSessionId();
            if (sessionKey != null) {
                nameValuePairs.add(new BasicNameValuePair("session_id", sessionKey));
            }
            nameValuePairs.add(new BasicNameValuePair("log_ui", ""
                    + AppConst.userState.getUserId()));

            // 连接URL
            String url = LesConst.WEB_SERVICE_ROOT + "/pay/ali/synnotice";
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
