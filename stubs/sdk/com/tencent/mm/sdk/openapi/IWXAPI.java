// Stand-in for the WeChat SDK's IWXAPI: share without the WeChat app. sendReq() keeps the request it was handed.
package com.tencent.mm.sdk.openapi;

public class IWXAPI {
    /** 最近一次发给微信的请求 */
    public static BaseReq lastReq;

    IWXAPI() {
    }

    public void sendReq(BaseReq req) {
        lastReq = req;
    }
}
