package com.xyz.skill.webservice.endpoint.pay.ali;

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
 * 支付宝--为广告费生成签名后的订单信息
 *
 *
 */
public class CheckoutAlipaySignWS {

    public CheckoutAlipaySignWS() {

    }

    /**
     * Asks for a signed Alipay order (subject, pc from the caller's map). The reply carries
     * order_info and payment_id. Returns the doPost result, or null after any caught exception.
     */
    public String request(Context context, Map<String, String> orderInfo) {
        String responseBody = null;
        try {

            // 参数定义
            List nameValuePairs = new ArrayList();

            // 订单信息：subject 标题，pc 广告位产品编码
            if (orderInfo != null) {
                for (String key : orderInfo.keySet()) {
                    nameValuePairs.add(new BasicNameValuePair(key, orderInfo.get(key)));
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
            String url = LesConst.WEB_SERVICE_ROOT + "/pay/ali/sign";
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
