/*
 * Wires DeleteProfileDialog's accept button, deny button and logo image from the inflated view.
 * Button clicks go to onAccept and onDeny through debouncing listeners. The two clickable views
 * are kept in fields so that unbind can detach their listeners as well as null the dialog's
 * fields.
 */
package com.minenor.dialogs;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.minenor.R;

public class DeleteProfileDialog_ViewBinding implements Unbinder {
  private DeleteProfileDialog target;

  private View view2131230727;

  private View view2131230939;

  @UiThread
  public DeleteProfileDialog_ViewBinding(final DeleteProfileDialog target, View source) {
    this.target = target;

    View view;
    // The description string names both the field and the click method, so a missing view produces
    // an error that identifies what needed it.
    view = Utils.findRequiredView(source, R.id.acceptButton, "field 'mAcceptButton' and method 'onAccept'");
    target.mAcceptButton = Utils.castView(view, R.id.acceptButton, "field 'mAcceptButton'", Button.class);
    view2131230727 = view;
    // ButterKnife's DebouncingOnClickListener ignores further clicks until a re-enable post has
    // run on the main thread, which damps double taps on accept.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAccept();
      }
    });
    view = Utils.findRequiredView(source, R.id.denyButton, "field 'mDenyButton' and method 'onDeny'");
    target.mDenyButton = Utils.castView(view, R.id.denyButton, "field 'mDenyButton'", Button.class);
    view2131230939 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDeny();
      }
    });
    target.image_logo = Utils.findRequiredViewAsType(source, R.id.imageLogo, "field 'image_logo'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DeleteProfileDialog target = this.target;
    // Clearing target first makes a repeated unbind throw instead of touching the views again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAcceptButton = null;
    target.mDenyButton = null;
    target.image_logo = null;

    // Detaching the listeners stops the views from keeping a reference to the dialog through the
    // anonymous classes.
    view2131230727.setOnClickListener(null);
    view2131230727 = null;
    view2131230939.setOnClickListener(null);
    view2131230939 = null;
  }
}
