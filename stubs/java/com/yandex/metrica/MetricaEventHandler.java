// Stand-in for Yandex Metrica's install-referrer receiver (analytics, not available here): logs the referrer.
package com.yandex.metrica;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MetricaEventHandler extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("YandexMetrica", "install referrer: " + intent.getStringExtra("referrer"));
    }
}
