// Stand-in for the Tencent (QQ) SDK's QQAuth: gives the QQToken for QQShare.
package com.tencent.connect.auth;

import android.content.Context;

public class QQAuth {
    private QQAuth() {
    }

    public static QQAuth createInstance(String appId, Context context) {
        return new QQAuth();
    }

    public QQToken getQQToken() {
        return new QQToken();
    }
}
