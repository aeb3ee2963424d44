// Stand-in for the Weibo SDK's AuthInfo: the app key, redirect URL and scope the app registers with (the stand-in
// signs in without them, so it keeps none).
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {
    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
    }
}
