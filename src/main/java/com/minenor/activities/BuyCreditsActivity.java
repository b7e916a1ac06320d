/*
 * Shows seven credit packs. Each pack's image is loaded from the drawables array, in order, into
 * the bound ImageViews. A click on a pack's layout starts a purchase through
 * BillingManagerStrategy with product ids "credit_1" to "credit_7". The purchase flow reports back
 * through onActivityResult, which passes only the matching request code on to BillingManager.
 */
package com.minenor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;

import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.crashlytics.android.Crashlytics;
import com.minenor.R;
import com.minenor.managers.BillingManager;
import com.minenor.strategies.managers.BillingManagerStrategy;

import java.util.List;

public class BuyCreditsActivity extends AppCompatActivity {

    /**
     * Index i of this array feeds the ImageView at index i of imagenes. The loop runs over
     * imagenes.size(), so this array must have at least as many entries as there are bound views
     * (7 here).
     */
    private int[] drawables = new int[]{R.drawable.moneda_1, R.drawable.moneda_2, R.drawable.moneda_3, R.drawable.moneda_4, R.drawable.moneda_5, R.drawable.moneda_5, R.drawable.moneda_6};

    @BindViews({R.id.img_item_01, R.id.img_item_02, R.id.img_item_03, R.id.img_item_04, R.id.img_item_05, R.id.img_item_06, R.id.img_item_07})
    List<ImageView> imagenes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_credits);
        // Binding has to follow setContentView, because the bound views and click targets come
        // from that layout.
        ButterKnife.bind(this);

        for (int i = 0; i < imagenes.size(); i++) {
            // Glide loads each drawable resource fitted to the center of its view, with all disk
            // caching enabled.
            Glide.with(getBaseContext()).load(drawables[i])
                    .fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(imagenes.get(i));
        }
    }

    @OnClick(R.id.l_01)
    void layoutClick_01() {
        // Each click handler pairs one layout id with one product id, and the seven handlers
        // differ only in that pair.
        BillingManagerStrategy.purchaseCredits(this, "credit_1");
    }

    @OnClick(R.id.l_02)
    void layoutClick_02() {
        BillingManagerStrategy.purchaseCredits(this, "credit_2");
    }

    @OnClick(R.id.l_03)
    void layoutClick_03() {
        BillingManagerStrategy.purchaseCredits(this, "credit_3");
    }

    @OnClick(R.id.l_04)
    void layoutClick_04() {
        BillingManagerStrategy.purchaseCredits(this, "credit_4");
    }

    @OnClick(R.id.l_05)
    void layoutClick_05() {
        BillingManagerStrategy.purchaseCredits(this, "credit_5");
    }

    @OnClick(R.id.l_06)
    void layoutClick_06() {
        BillingManagerStrategy.purchaseCredits(this, "credit_6");
    }

    @OnClick(R.id.l_07)
    void layoutClick_07() {
        BillingManagerStrategy.purchaseCredits(this, "credit_7");
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Crashlytics.log(Log.DEBUG, "REMOVE_ADS", "--->PRUEBA  onActivityResult 1");

        // Pass on the activity result to the helper for handling

        if (requestCode == 32459) {
            Crashlytics.log(Log.DEBUG, "REMOVE_ADS", "--->PRUEBA  onActivityResult 2");
            BillingManager.getInstance().handleActivityResult(requestCode, resultCode, data);
        }
    }
}
