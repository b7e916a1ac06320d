/*
 * Connects SettingsFragment's view fields and click handlers to views in a given view tree, and
 * undoes that in unbind. The constructor looks up each id, casts the view to the field's type,
 * assigns the field and, for clickable items, installs a listener that calls the fragment's
 * handler. Clickable views are also kept in this object's own fields, so unbind can remove their
 * listeners after the fragment's fields are cleared. unbind may run only once, because it clears
 * target and a second call throws.
 */
package com.minenor.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.minenor.R;

public class SettingsFragment_ViewBinding implements Unbinder {
  /**
   * Non-null while bindings are active. unbind sets it to null.
   */
  private SettingsFragment target;

  /**
   * These fields keep each clickable view so unbind can detach its listener. The shadow view and
   * the version text have no listener, so they are not kept.
   */
  private View view2131230923;

  private View view2131231358;

  private View view2131231185;

  private View view2131231312;

  private View view2131230791;

  private View view2131231349;

  private View view2131230936;

  private View view2131230763;

  @UiThread
  public SettingsFragment_ViewBinding(final SettingsFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws with this description when the id is missing. castView throws when
    // the view is not of the requested class.
    view = Utils.findRequiredView(source, R.id.creditsLayout, "field 'creditsLayout' and method 'toBuyCreditsActivity'");
    target.creditsLayout = Utils.castView(view, R.id.creditsLayout, "field 'creditsLayout'", LinearLayout.class);
    view2131230923 = view;
    // DebouncingOnClickListener ignores further clicks until the current one has been handled, so
    // a double tap does not start two activities.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toBuyCreditsActivity();
      }
    });
    view = Utils.findRequiredView(source, R.id.signOutbutton, "field 'closeSessionButton' and method 'closeSession'");
    target.closeSessionButton = Utils.castView(view, R.id.signOutbutton, "field 'closeSessionButton'", Button.class);
    view2131231358 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.closeSession();
      }
    });
    // Assigned as a plain View, so no cast is needed and no listener is set.
    target.shadowViewRemoveAds = Utils.findRequiredView(source, R.id.shadowViewRemoveAds, "field 'shadowViewRemoveAds'");
    view = Utils.findRequiredView(source, R.id.myPublicProfileLayout, "field 'myPublicProfileItem' and method 'myPublicProfile'");
    target.myPublicProfileItem = Utils.castView(view, R.id.myPublicProfileLayout, "field 'myPublicProfileItem'", LinearLayout.class);
    view2131231185 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.myPublicProfile();
      }
    });
    view = Utils.findRequiredView(source, R.id.rouletteFilters, "field 'rouletteFiltersItem' and method 'rouletteFilters'");
    target.rouletteFiltersItem = Utils.castView(view, R.id.rouletteFilters, "field 'rouletteFiltersItem'", LinearLayout.class);
    view2131231312 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.rouletteFilters();
      }
    });
    view = Utils.findRequiredView(source, R.id.blockedUsersLayout, "field 'blockedUsersItem' and method 'blockedUsers'");
    target.blockedUsersItem = Utils.castView(view, R.id.blockedUsersLayout, "field 'blockedUsersItem'", LinearLayout.class);
    view2131230791 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.blockedUsers();
      }
    });
    view = Utils.findRequiredView(source, R.id.shareLayout, "field 'shareAppItem' and method 'shareApp'");
    target.shareAppItem = Utils.castView(view, R.id.shareLayout, "field 'shareAppItem'", LinearLayout.class);
    view2131231349 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.shareApp();
      }
    });
    view = Utils.findRequiredView(source, R.id.delete_profile, "field 'deleteProfileForeverItem' and method 'deleteProfileForever'");
    target.deleteProfileForeverItem = Utils.castView(view, R.id.delete_profile, "field 'deleteProfileForeverItem'", TextView.class);
    view2131230936 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.deleteProfileForever();
      }
    });
    view = Utils.findRequiredView(source, R.id.adsLayout, "field 'removeAdsItem' and method 'toRemoveAdsActivity'");
    target.removeAdsItem = Utils.castView(view, R.id.adsLayout, "field 'removeAdsItem'", LinearLayout.class);
    view2131230763 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toRemoveAdsActivity();
      }
    });
    // Looks up the view and casts it in one call. It has no click handler.
    target.versionText = Utils.findRequiredViewAsType(source, R.id.versionTextView, "field 'versionText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingsFragment target = this.target;
    // A second unbind fails here instead of clearing the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields stops the fragment from holding views after unbinding.
    target.creditsLayout = null;
    target.closeSessionButton = null;
    target.shadowViewRemoveAds = null;
    target.myPublicProfileItem = null;
    target.rouletteFiltersItem = null;
    target.blockedUsersItem = null;
    target.shareAppItem = null;
    target.deleteProfileForeverItem = null;
    target.removeAdsItem = null;
    target.versionText = null;

    // Each listener is removed before its view reference is dropped, so the views no longer call
    // into the fragment.
    view2131230923.setOnClickListener(null);
    view2131230923 = null;
    view2131231358.setOnClickListener(null);
    view2131231358 = null;
    view2131231185.setOnClickListener(null);
    view2131231185 = null;
    view2131231312.setOnClickListener(null);
    view2131231312 = null;
    view2131230791.setOnClickListener(null);
    view2131230791 = null;
    view2131231349.setOnClickListener(null);
    view2131231349 = null;
    view2131230936.setOnClickListener(null);
    view2131230936 = null;
    view2131230763.setOnClickListener(null);
    view2131230763 = null;
  }
}
