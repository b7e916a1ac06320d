/*
 * Binds ChangeContinentsDialog's header image and five continent toggles as required views, so
 * binding fails if the layout lacks any of them. The send button gets a debouncing listener that
 * calls save with the clicked view. unbind clears those fields and the listener; it works once,
 * and a second call throws IllegalStateException.
 */
package com.minenor.dialogs;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.minenor.R;

public class ChangeContinentsDialog_ViewBinding implements Unbinder {
  private ChangeContinentsDialog target;

  /**
   * The send button is kept only so unbind can detach its listener; the dialog has no field for
   * it.
   */
  private View view2131230810;

  @UiThread
  public ChangeContinentsDialog_ViewBinding(ChangeContinentsDialog target, View source) {
    this.target = target;

    View view;
    target.cabecera = Utils.findRequiredViewAsType(source, R.id.img_cabecera_dialog, "field 'cabecera'", ImageView.class);
    target.americaToggleButton = Utils.findRequiredViewAsType(source, R.id.checkBoxAmerica, "field 'americaToggleButton'", ToggleButton.class);
    target.asiaToggleButton = Utils.findRequiredViewAsType(source, R.id.checkBoxAsia, "field 'asiaToggleButton'", ToggleButton.class);
    target.europeToggleButton = Utils.findRequiredViewAsType(source, R.id.checkBoxEurope, "field 'europeToggleButton'", ToggleButton.class);
    target.africaToggleButton = Utils.findRequiredViewAsType(source, R.id.checkBoxAfrica, "field 'africaToggleButton'", ToggleButton.class);
    target.oceaniaToggleButton = Utils.findRequiredViewAsType(source, R.id.checkBoxOceania, "field 'oceaniaToggleButton'", ToggleButton.class);
    // The send button is required because save is bound to it, even though no field receives it.
    view = Utils.findRequiredView(source, R.id.btn_send_continents, "method 'save'");
    view2131230810 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // p0 is the clicked send button, passed on as save's view argument.
        target.save(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ChangeContinentsDialog target = this.target;
    // The first unbind sets target to null, so a repeated call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cabecera = null;
    target.americaToggleButton = null;
    target.asiaToggleButton = null;
    target.europeToggleButton = null;
    target.africaToggleButton = null;
    target.oceaniaToggleButton = null;

    view2131230810.setOnClickListener(null);
    view2131230810 = null;
  }
}
