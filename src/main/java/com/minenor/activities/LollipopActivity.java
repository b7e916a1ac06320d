package com.minenor.activities;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's main screens (through FooterBannerActivity).
 */
public class LollipopActivity extends AppCompatActivity {
}
