/*
 * 只在测试中使用的后端替身：与 Backend 相同，另加一条路由 /pay/ali/notify，像支付宝服务器的异步通知那样
 * 把一笔付款记为到账。发布的后端（stubs/backend）没有能结清付款的路由。
 */
package com.xyz.backend;

import org.json.JSONObject;

public class SettlingBackend {

    public static void main(String[] args) {
        // The route table is replaced before Backend.main starts; only /pay/ali/notify is answered
        // here, and every other path still goes through Api.route.
        Backend.routes = (path, r) -> "/pay/ali/notify".equals(path) ? payNotify(r) : Api.route(path, r);
        Backend.main(args);
    }

    static JSONObject payNotify(Api.Req r) {
        JSONObject pay = Api.byId("payments", r.s("payment_id"));
        // An unknown payment_id and an empty total_fee both get error_404, and the payment record
        // is left as it was.
        if (pay == null || r.s("total_fee").isEmpty()) return Api.fail("error_404", "支付记录不存在");
        Api.put(pay, "status", "TRADE_SUCCESS", "cash", Api.money(Api.num(r.s("total_fee"))));
        return Api.ok();
    }
}
