/*
 * Binds the three ImageButton fields of a GenderSelector to views found by id under a source view,
 * and sends clicks on all three to the target's single onClickSexButtons handler, in the Butter
 * Knife pattern. The constructor stores each view both in the target's field and in a private
 * field here. That second copy lets unbind later detach the click listeners and null every
 * reference. unbind may run only once per binding; a second call throws.
 */
package com.minenor.util;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.minenor.R;

public class GenderSelector_ViewBinding implements Unbinder {
  private GenderSelector target;

  private View bothView;

  private View femView;

  private View mascView;

  @UiThread
  public GenderSelector_ViewBinding(GenderSelector target) {
    // Using the target as its own source compiles only because GenderSelector is itself a View, so
    // the three buttons are looked up among its own children.
    this(target, target);
  }

  @UiThread
  public GenderSelector_ViewBinding(final GenderSelector target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails when the id is absent, and its error message uses the description
    // string that names the field and method.
    view = Utils.findRequiredView(source, R.id.sex_btn_ambos, "field 'both' and method 'onClickSexButtons'");
    target.both = Utils.castView(view, R.id.sex_btn_ambos, "field 'both'", ImageButton.class);
    bothView = view;
    // The debouncing listener drops a click that arrives while a previous one is still being
    // handled, so a quick double tap yields one onClickSexButtons call; the handler receives the
    // tapped view and can tell the three buttons apart by it.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSexButtons(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.sex_btn_fem, "field 'fem' and method 'onClickSexButtons'");
    target.fem = Utils.castView(view, R.id.sex_btn_fem, "field 'fem'", ImageButton.class);
    femView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSexButtons(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.sex_btn_masc, "field 'masc' and method 'onClickSexButtons'");
    target.masc = Utils.castView(view, R.id.sex_btn_masc, "field 'masc'", ImageButton.class);
    mascView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSexButtons(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    GenderSelector target = this.target;
    // The target field also acts as the "still bound" flag: clearing it first makes a repeated
    // unbind fail here instead of reaching the view fields that are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.both = null;
    target.fem = null;
    target.masc = null;

    bothView.setOnClickListener(null);
    bothView = null;
    femView.setOnClickListener(null);
    femView = null;
    mascView.setOnClickListener(null);
    mascView = null;
  }
}
