// Stand-in for the Weibo SDK's WBAPIFactory: makes the IWBAPI.
package com.sina.weibo.sdk.openapi;

import android.content.Context;

public class WBAPIFactory {
    public static IWBAPI createWBAPI(Context context) {
        return new IWBAPI();
    }
}
