// Stand-in for androidx.core's ContextCompat (androidx is not served here): hands the call on to the platform.
package androidx.core.content;

import android.content.Context;

public class ContextCompat {
    /** PackageManager.PERMISSION_GRANTED 或 PERMISSION_DENIED */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
