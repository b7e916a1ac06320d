/*
 * Connects ProfileActivity to its views: each required view is found by id, cast to its type and
 * assigned to an activity field. The add image button, the gender value text and the save button
 * also forward taps to the activity's single onClick. unbind clears every field and listener and
 * can run only once.
 */
package com.minenor.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.leo.simplearcloader.SimpleArcLoader;
import com.minenor.R;
import com.minenor.util.UserInformationView;

public class ProfileActivity_ViewBinding implements Unbinder {
  private ProfileActivity target;

  /**
   * The three clickable views are kept here only so unbind can remove their listeners later.
   */
  private View addImageView;

  private View genderValueView;

  private View saveButtonView;

  @UiThread
  public ProfileActivity_ViewBinding(ProfileActivity target) {
    // Searches the whole window, so every id below must be present in the activity's content.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ProfileActivity_ViewBinding(final ProfileActivity target, View source) {
    this.target = target;

    View view;
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_circular, "field 'mProgressBar'", SimpleArcLoader.class);
    // The add image view is both a field and a click target, so it is found once, then cast
    // separately with its field name for error messages.
    view = Utils.findRequiredView(source, R.id.addImage, "field 'mAddImageButton' and method 'onClick'");
    target.mAddImageButton = Utils.castView(view, R.id.addImage, "field 'mAddImageButton'", ImageButton.class);
    addImageView = view;
    // All three click targets call the same onClick with the tapped view, so the activity must
    // tell them apart by that view, for example by its id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.mUserImageView = Utils.findRequiredViewAsType(source, R.id.userImageView, "field 'mUserImageView'", ImageView.class);
    target.mUsernameEditText = Utils.findRequiredViewAsType(source, R.id.userName, "field 'mUsernameEditText'", EditText.class);
    target.mMosaicDescriptionLabel = Utils.findRequiredViewAsType(source, R.id.mosaicDescriptionLabel, "field 'mMosaicDescriptionLabel'", TextView.class);
    target.mMosaicDescriptionEditText = Utils.findRequiredViewAsType(source, R.id.mosaicDescription, "field 'mMosaicDescriptionEditText'", EditText.class);
    target.mUserEmailEditText = Utils.findRequiredViewAsType(source, R.id.userEmail, "field 'mUserEmailEditText'", EditText.class);
    target.mInformationView = Utils.findRequiredViewAsType(source, R.id.userInformation, "field 'mInformationView'", UserInformationView.class);
    target.publicScrollView = Utils.findRequiredViewAsType(source, R.id.scrollPublic, "field 'publicScrollView'", ScrollView.class);
    target.genderLabelTextView = Utils.findRequiredViewAsType(source, R.id.gender_label_textview_in_profile_activity, "field 'genderLabelTextView'", TextView.class);
    // The gender value text is handled like the add image button: it is assigned to a field and
    // also forwards taps to onClick.
    view = Utils.findRequiredView(source, R.id.gender_value_textview_in_profile_activity, "field 'genderValueTextView' and method 'onClick'");
    target.genderValueTextView = Utils.castView(view, R.id.gender_value_textview_in_profile_activity, "field 'genderValueTextView'", TextView.class);
    genderValueView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // The save button has no field in the activity; it is reached only through onClick.
    view = Utils.findRequiredView(source, R.id.save_button_in_profile_activity, "method 'onClick'");
    saveButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ProfileActivity target = this.target;
    // Guards against a second unbind, which would otherwise dereference the cleared view
    // references.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mProgressBar = null;
    target.mAddImageButton = null;
    target.mUserImageView = null;
    target.mUsernameEditText = null;
    target.mMosaicDescriptionLabel = null;
    target.mMosaicDescriptionEditText = null;
    target.mUserEmailEditText = null;
    target.mInformationView = null;
    target.publicScrollView = null;
    target.genderLabelTextView = null;
    target.genderValueTextView = null;

    // Listeners are removed before the references are dropped so the views no longer hold the
    // activity.
    addImageView.setOnClickListener(null);
    addImageView = null;
    genderValueView.setOnClickListener(null);
    genderValueView = null;
    saveButtonView.setOnClickListener(null);
    saveButtonView = null;
  }
}
