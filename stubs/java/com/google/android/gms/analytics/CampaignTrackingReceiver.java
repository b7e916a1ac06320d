// Stand-in for Google Analytics' install-referrer receiver: logs the campaign referrer.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("Analytics", "campaign referrer: " + intent.getStringExtra("referrer"));
    }
}
