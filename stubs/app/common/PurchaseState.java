package app.common;

import android.content.Context;

/**
 * Stand-in for the billing library's purchase state (no store service exists here): nothing has
 * been bought, so the app is never ad-free.
 */
public class PurchaseState {

    public static boolean isAdFree(Context context) {
        return false;
    }
}
