/* Stand-in for the Facebook SDK's entry point: it only keeps the application context. */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    public static boolean isInitialized() {
        return applicationContext != null;
    }

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        // Null until sdkInitialize here; the SDK's getter throws instead.
        return applicationContext;
    }
}
