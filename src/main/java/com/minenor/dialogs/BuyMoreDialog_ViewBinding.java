/*
 * Links BuyMoreDialog's annotated fields and click methods to views in an inflated layout, and
 * unbind undoes that link. how_much is looked up as optional and the other three views as
 * required, so a layout missing a required one fails when binding. Both buttons get debouncing
 * listeners that call btn_get_more and btn_nevermind. unbind clears the target's fields and the
 * listeners and may run once; a second call throws IllegalStateException.
 */
package com.minenor.dialogs;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.minenor.R;

public class BuyMoreDialog_ViewBinding implements Unbinder {
  private BuyMoreDialog target;

  /**
   * The button views are kept so unbind can remove their click listeners.
   */
  private View view2131230806;

  private View view2131230807;

  @UiThread
  public BuyMoreDialog_ViewBinding(BuyMoreDialog target, View source) {
    this.target = target;

    View view;
    // The optional lookup returns null when the layout lacks how_much, which is why the dialog
    // checks it before use.
    target.how_much = Utils.findOptionalViewAsType(source, R.id.how_much, "field 'how_much'", TextView.class);
    target.cabecera = Utils.findRequiredViewAsType(source, R.id.img_cabecera_dialog, "field 'cabecera'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.btn_get_more, "field 'btn_get_more' and method 'btn_get_more'");
    target.btn_get_more = Utils.castView(view, R.id.btn_get_more, "field 'btn_get_more'", Button.class);
    view2131230806 = view;
    // The debouncing listener filters rapid repeated clicks before calling into the dialog.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btn_get_more();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_nevermind, "field 'btn_nevermind' and method 'btn_nevermind'");
    target.btn_nevermind = Utils.castView(view, R.id.btn_nevermind, "field 'btn_nevermind'", Button.class);
    view2131230807 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btn_nevermind();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    BuyMoreDialog target = this.target;
    // The first unbind sets target to null, so this check makes any later call fail.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.how_much = null;
    target.cabecera = null;
    target.btn_get_more = null;
    target.btn_nevermind = null;

    view2131230806.setOnClickListener(null);
    view2131230806 = null;
    view2131230807.setOnClickListener(null);
    view2131230807 = null;
  }
}
