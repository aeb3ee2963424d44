// Stand-in for the Tencent (QQ) SDK's UserInfo: answers the signed-in test account's profile (Tencent.accountNickname).
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import org.json.JSONObject;

import java.util.Collections;

public class UserInfo {
    public UserInfo(Context context, QQToken token) {
    }

    /** 同步回调 listener.onComplete(JSONObject)，含 "nickname" */
    public void getUserInfo(IUiListener listener) {
        listener.onComplete(new JSONObject(Collections.singletonMap("nickname", Tencent.accountNickname)));
    }
}
