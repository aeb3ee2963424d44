// Stand-in for the LinkedIn SDK's LISessionManager: the app never starts a LinkedIn sign-in, so there is never
// a LinkedIn result to take from onActivityResult.
package com.linkedin.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class LISessionManager {
    private static LISessionManager instance;

    private LISessionManager() {
    }

    public static synchronized LISessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new LISessionManager();
        }
        return instance;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // 没有发起过领英授权，没有结果要处理
    }
}
