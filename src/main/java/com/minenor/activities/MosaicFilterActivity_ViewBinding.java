/*
 * Connects MosaicFilterActivity to its layout: it finds the gender selector by id and assigns it
 * to the activity, and hooks the save button so taps call sendInfoFilter. unbind undoes both and
 * may run only once.
 */
package com.minenor.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.minenor.R;
import com.minenor.util.GenderSelector;

public class MosaicFilterActivity_ViewBinding implements Unbinder {
  private MosaicFilterActivity target;

  private View saveFilterView;

  @UiThread
  public MosaicFilterActivity_ViewBinding(MosaicFilterActivity target) {
    // Uses the window's decor view as the root, so the ids are searched in the whole content set
    // by the activity.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MosaicFilterActivity_ViewBinding(final MosaicFilterActivity target, View source) {
    this.target = target;

    View view;
    // Throws if the id is absent or the view is not a GenderSelector, so the layout must contain
    // it.
    target.genderSelector = Utils.findRequiredViewAsType(source, R.id.gender_selector, "field 'genderSelector'", GenderSelector.class);
    view = Utils.findRequiredView(source, R.id.acbSaveFilter, "method 'sendInfoFilter'");
    saveFilterView = view;
    // The debouncing listener drops taps that arrive too close together, so a quick double tap
    // does not save twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.sendInfoFilter();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MosaicFilterActivity target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.genderSelector = null;

    // Removing the listener drops the reference to the activity held by the anonymous listener.
    saveFilterView.setOnClickListener(null);
    saveFilterView = null;
  }
}
