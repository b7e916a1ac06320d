/*
 * Connects the credit-purchase screen's views to its activity. Seven tappable layouts each forward
 * a debounced click to the matching numbered handler on the activity. Seven image views are
 * gathered, in item order, into the activity's imagenes list. The constructor does every lookup up
 * front and fails if any required id is missing from the given root view. unbind reverses all of
 * this once, removing listeners and references so the views stop calling into the activity; a
 * second call throws.
 */
package com.minenor.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.minenor.R;

public class BuyCreditsActivity_ViewBinding implements Unbinder {
  /**
   * Held only until unbind; null afterwards marks the binding as cleared.
   */
  private BuyCreditsActivity target;

  /**
   * Kept so unbind can detach each click listener; the seven fields pair with ids l_01 to l_07 in
   * order.
   */
  private View l01View;
  private View l02View;
  private View l03View;
  private View l04View;
  private View l05View;
  private View l06View;
  private View l07View;

  @UiThread
  public BuyCreditsActivity_ViewBinding(BuyCreditsActivity target) {
    // Uses the window's decor view as the search root, so every bound id must exist somewhere in
    // the activity's current content.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BuyCreditsActivity_ViewBinding(final BuyCreditsActivity target, View source) {
    this.target = target;

    View view;
    // Throws if the id is absent; the description string names the handler that needed the view,
    // for the error message.
    view = Utils.findRequiredView(source, R.id.l_01, "method 'layoutClick_01'");
    l01View = view;
    // The debouncing listener lets a quick double tap reach layoutClick_01 only once rather than
    // twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.layoutClick_01();
      }
    });
    view = Utils.findRequiredView(source, R.id.l_02, "method 'layoutClick_02'");
    l02View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.layoutClick_02();
      }
    });
    view = Utils.findRequiredView(source, R.id.l_03, "method 'layoutClick_03'");
    l03View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.layoutClick_03();
      }
    });
    view = Utils.findRequiredView(source, R.id.l_04, "method 'layoutClick_04'");
    l04View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.layoutClick_04();
      }
    });
    view = Utils.findRequiredView(source, R.id.l_05, "method 'layoutClick_05'");
    l05View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.layoutClick_05();
      }
    });
    view = Utils.findRequiredView(source, R.id.l_06, "method 'layoutClick_06'");
    l06View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.layoutClick_06();
      }
    });
    view = Utils.findRequiredView(source, R.id.l_07, "method 'layoutClick_07'");
    l07View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.layoutClick_07();
      }
    });

    // List order follows img_item_01 to img_item_07, so index 0 holds the first item's image; each
    // lookup also checks that the view is an ImageView.
    target.imagenes = Utils.listOf(
        Utils.findRequiredViewAsType(source, R.id.img_item_01, "field 'imagenes'", ImageView.class), 
        Utils.findRequiredViewAsType(source, R.id.img_item_02, "field 'imagenes'", ImageView.class), 
        Utils.findRequiredViewAsType(source, R.id.img_item_03, "field 'imagenes'", ImageView.class), 
        Utils.findRequiredViewAsType(source, R.id.img_item_04, "field 'imagenes'", ImageView.class), 
        Utils.findRequiredViewAsType(source, R.id.img_item_05, "field 'imagenes'", ImageView.class), 
        Utils.findRequiredViewAsType(source, R.id.img_item_06, "field 'imagenes'", ImageView.class), 
        Utils.findRequiredViewAsType(source, R.id.img_item_07, "field 'imagenes'", ImageView.class));
  }

  @Override
  @CallSuper
  public void unbind() {
    BuyCreditsActivity target = this.target;
    // Guards against a second unbind, which would otherwise hit the already nulled view fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Drops the activity's image list so it no longer holds these views after unbinding.
    target.imagenes = null;

    // Removing the listener stops a late tap from calling into the unbound activity; the field is
    // then nulled to release the view.
    l01View.setOnClickListener(null);
    l01View = null;
    l02View.setOnClickListener(null);
    l02View = null;
    l03View.setOnClickListener(null);
    l03View = null;
    l04View.setOnClickListener(null);
    l04View = null;
    l05View.setOnClickListener(null);
    l05View = null;
    l06View.setOnClickListener(null);
    l06View = null;
    l07View.setOnClickListener(null);
    l07View = null;
  }
}
