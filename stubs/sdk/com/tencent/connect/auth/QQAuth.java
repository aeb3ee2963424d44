// Stand-in for the Tencent (QQ) SDK's QQAuth: holds the app id for QQShare.
package com.tencent.connect.auth;

import android.content.Context;

public class QQAuth {
    private final String appId;

    private QQAuth(String appId) {
        this.appId = appId;
    }

    public static QQAuth createInstance(String appId, Context context) {
        return new QQAuth(appId);
    }

    public QQToken getQQToken() {
        return new QQToken(appId, null, null);
    }
}
