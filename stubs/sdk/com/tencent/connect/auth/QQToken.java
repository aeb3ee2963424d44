// Stand-in for the Tencent (QQ) SDK's QQToken: the app id and, once signed in, the openid and access token.
package com.tencent.connect.auth;

public class QQToken {
    private final String appId;
    private final String openId;
    private final String accessToken;

    public QQToken(String appId, String openId, String accessToken) {
        this.appId = appId;
        this.openId = openId;
        this.accessToken = accessToken;
    }
}
