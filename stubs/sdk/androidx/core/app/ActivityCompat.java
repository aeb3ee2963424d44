// Stand-in for androidx.core's ActivityCompat (androidx is not served here): hands the call on to the platform.
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {
    /** 请求权限，结果回到 activity.onRequestPermissionsResult */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
