package com.xyz.skill.webservice.endpoint.pay.ali;

import android.content.Context;

import com.xyz.app.constant.LesConst;
import com.xyz.skill.webservice.endpoint.RequestWS;

import java.util.Map;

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
     * order_info and payment_id. Returns null on failure.
     */
    public String request(Context context, Map<String, String> orderInfo) {
        return new RequestWS().request(context, orderInfo, LesConst.WEB_SERVICE_ROOT + "/pay/ali/sign");
    }
}
