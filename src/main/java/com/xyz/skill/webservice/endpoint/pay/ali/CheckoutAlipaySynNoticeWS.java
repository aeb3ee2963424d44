package com.xyz.skill.webservice.endpoint.pay.ali;

import android.content.Context;

import com.xyz.app.constant.LesConst;
import com.xyz.skill.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

/**
 * 支付宝--查询支付结果
 *
 *
 */
public class CheckoutAlipaySynNoticeWS {

    public CheckoutAlipaySynNoticeWS() {

    }

    /**
     * Asks whether the payment is settled. The reply's "payment" is "id@@total@@status@@cash"
     * once settled and "" before. Returns null on failure.
     */
    public String request(Context context, String paymentId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("payment_id", paymentId);
        return new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/pay/ali/synnotice");
    }
}
