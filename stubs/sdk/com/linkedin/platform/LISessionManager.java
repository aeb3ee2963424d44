// Stand-in for the LinkedIn SDK's LISessionManager: the app never starts a LinkedIn sign-in, so there is never
// a LinkedIn result to take from onActivityResult.
package com.linkedin.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class LISessionManager {
    private static final LISessionManager INSTANCE = new LISessionManager();

    private LISessionManager() {
    }

    public static LISessionManager getInstance(Context context) {
        return INSTANCE;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // 没有发起过领英授权，没有结果要处理
    }
}
