// Stand-in for Kochava's install-referrer receiver (attribution, not available here): logs the referrer.
package com.kochava.android.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ReferralCapture extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("Kochava", "install referrer: " + intent.getStringExtra("referrer"));
    }
}
