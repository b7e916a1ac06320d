/*
 * Binds a ChangeGenderDialog's header image and gender selector from a source view hierarchy.
 * unbind later nulls both fields so the dialog no longer holds those views.
 */
package com.minenor.dialogs;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.minenor.R;
import com.minenor.util.GenderSelector;

public class ChangeGenderDialog_ViewBinding implements Unbinder {
  private ChangeGenderDialog target;

  @UiThread
  public ChangeGenderDialog_ViewBinding(ChangeGenderDialog target, View source) {
    this.target = target;

    // The required lookups throw if the id is absent or the view has another type; the quoted text
    // names the field in that error.
    target.cabecera = Utils.findRequiredViewAsType(source, R.id.img_cabecera_dialog, "field 'cabecera'", ImageView.class);
    target.genderSelector = Utils.findRequiredViewAsType(source, R.id.gender_selector, "field 'genderSelector'", GenderSelector.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ChangeGenderDialog target = this.target;
    // Only the first unbind succeeds, because it clears target; a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cabecera = null;
    target.genderSelector = null;
  }
}
