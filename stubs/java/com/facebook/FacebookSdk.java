// Stand-in for the Facebook SDK's entry point. Like the SDK (which starts itself with the app), it counts as
// initialized from the start.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {

    private static boolean initialized = true;

    public static synchronized void sdkInitialize(Context context) {
        Log.d("FacebookSdk", "sdkInitialize");
        initialized = true;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }
}
