/*
 * Passes each broadcast it receives to the Yandex Metrica, Google Analytics campaign tracking and
 * Kochava referral receivers in that order. It creates a fresh instance of each one and hands all
 * three the same context and intent.
 */
package com.minenor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.kochava.android.tracker.ReferralCapture;
import com.yandex.metrica.MetricaEventHandler;

public class MasterReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        //Yandex
        (new MetricaEventHandler()).onReceive(context, intent);

        //Google Play Services Analytics - GTM DataCollection - Google Tag Manager
        (new CampaignTrackingReceiver()).onReceive(context, intent);

        //Kochava
        (new ReferralCapture()).onReceive(context, intent);
    }
}
