// Stand-in for the Weibo SDK's IWBAPI: sign-in and share without the Weibo app. authorize() signs in the test
// account at once (no page is opened); shareMessage() keeps what it was handed.
package com.sina.weibo.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;

import java.util.UUID;

public class IWBAPI {
    /** 授权时登录的微博帐号 uid（数字），测试可改 */
    public static String accountUid = "1000000001";
    /** 最近一次分享的消息 */
    public static WeiboMultiMessage lastMessage;

    private static final long TOKEN_LIFE_MS = 30L * 24 * 3600 * 1000;

    IWBAPI() {
    }

    public void registerApp(Context context, AuthInfo authInfo) {
        // authorize 不用注册信息，无事可做
    }

    /** 同步回调 listener.onComplete */
    public void authorize(Activity activity, WbAuthListener listener) {
        listener.onComplete(new Oauth2AccessToken(accountUid, UUID.randomUUID().toString(),
                System.currentTimeMillis() + TOKEN_LIFE_MS));
    }

    public void authorizeCallback(Activity activity, int requestCode, int resultCode, Intent data) {
        // authorize 已直接回调，没有授权页面的结果要处理
    }

    public void shareMessage(Activity activity, WeiboMultiMessage message, boolean clientOnly) {
        lastMessage = message;
    }
}
