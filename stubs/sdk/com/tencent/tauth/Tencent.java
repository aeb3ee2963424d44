// Stand-in for the Tencent (QQ) SDK's Tencent: sign-in and QZone share without the QQ app. login() signs in the
// test account at once; shareToQzone() keeps what it was handed and completes on the main looper, as a share
// returns only after the user comes back from QQ.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class Tencent {
    /** 登录时的 QQ 帐号，测试可改 */
    public static String accountOpenId = "QQTEST0000000001";
    public static String accountNickname = "测试QQ用户";
    /** 最近一次分享到 QQ 空间的参数 */
    public static Bundle lastQzoneParams;

    private static final long EXPIRES_IN = 7776000L;  // 秒

    private String accessToken;
    private long expiresAt;

    private Tencent() {
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    /** 同步回调 listener.onComplete(JSONObject) */
    public void login(Activity activity, String scope, IUiListener listener) {
        accessToken = UUID.randomUUID().toString();
        expiresAt = System.currentTimeMillis() + EXPIRES_IN * 1000;
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        values.put("openid", accountOpenId);
        values.put("access_token", accessToken);
        values.put("expires_in", EXPIRES_IN);
        listener.onComplete(new JSONObject(values));
    }

    public boolean isSessionValid() {
        return accessToken != null && System.currentTimeMillis() < expiresAt;
    }

    public QQToken getQQToken() {
        return new QQToken();
    }

    public void shareToQzone(Activity activity, Bundle params, final IUiListener listener) {
        lastQzoneParams = params;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(new JSONObject());
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // login/share 已直接回调，没有 QQ 页面的结果要处理
    }
}
