/*
 * Connects UserDescriptionActivity's annotated view fields and click methods to the inflated
 * layout. The constructor looks up each id under a root view, stores the view in the activity's
 * field, and attaches debounced click listeners that call the four annotated methods. unbind
 * reverses this by clearing the fields and removing the listeners, and it may run only once.
 */
package com.minenor.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.minenor.R;

/**
 * Keeps the four clickable views so that unbind can remove their listeners after the activity's
 * fields are cleared.
 */
public class UserDescriptionActivity_ViewBinding implements Unbinder {
  private UserDescriptionActivity target;

  private View collapseRelativeLayoutView;
  private View mosaicVideoChatButtonView;
  private View mosaicAddFriendButtonView;
  private View editUserImageViewView;

  @UiThread
  public UserDescriptionActivity_ViewBinding(UserDescriptionActivity target) {
    // Uses the window's decor view as the root, so it works only after setContentView. onCreate
    // calls ButterKnife.bind after setContentView for this reason.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UserDescriptionActivity_ViewBinding(final UserDescriptionActivity target, View source) {
    this.target = target;

    View view;
    // A required lookup throws if the id is missing from the layout or has the wrong type; the
    // quoted text names the field in that error.
    target.mInfoUserTextView = Utils.findRequiredViewAsType(source, R.id.infoUserTextView, "field 'mInfoUserTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.collapseRelativeLayout, "field 'mCollapseRelativeLayout' and method 'collapseLayout'");
    target.mCollapseRelativeLayout = Utils.castView(view, R.id.collapseRelativeLayout, "field 'mCollapseRelativeLayout'", RelativeLayout.class);
    collapseRelativeLayoutView = view;
    // The debouncing listener drops quick repeated taps, so one burst of taps toggles the
    // description only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.collapseLayout();
      }
    });
    target.mProfileOpponentImageView = Utils.findRequiredViewAsType(source, R.id.profileOpponentImageView, "field 'mProfileOpponentImageView'", ImageView.class);
    target.mOppoUserName = Utils.findRequiredViewAsType(source, R.id.oppoUserName, "field 'mOppoUserName'", TextView.class);
    target.mOpponDistanceTextView = Utils.findRequiredViewAsType(source, R.id.opponDistanceTextView, "field 'mOpponDistanceTextView'", TextView.class);
    target.mChatWithUserImageView = Utils.findRequiredViewAsType(source, R.id.chatWithUserImageView, "field 'mChatWithUserImageView'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.mosaicVideoChatButton, "field 'mMosaicVideoChatButton' and method 'launchVideoCall'");
    target.mMosaicVideoChatButton = Utils.castView(view, R.id.mosaicVideoChatButton, "field 'mMosaicVideoChatButton'", ImageView.class);
    mosaicVideoChatButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.launchVideoCall();
      }
    });
    view = Utils.findRequiredView(source, R.id.mosaic_addFriendButton, "field 'mMosaicAddFriendButton' and method 'addToFriends'");
    target.mMosaicAddFriendButton = Utils.castView(view, R.id.mosaic_addFriendButton, "field 'mMosaicAddFriendButton'", ImageView.class);
    mosaicAddFriendButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.addToFriends();
      }
    });
    target.mMosaicStateUser = Utils.findRequiredViewAsType(source, R.id.stateUserImageView, "field 'mMosaicStateUser'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.editUserImageView, "field 'mEditUserImageView' and method 'launchEditUser'");
    target.mEditUserImageView = Utils.castView(view, R.id.editUserImageView, "field 'mEditUserImageView'", ImageView.class);
    editUserImageViewView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.launchEditUser();
      }
    });
    target.banUserButtonNaked = Utils.findRequiredViewAsType(source, R.id.ban_user_in_conversation_0, "field 'banUserButtonNaked'", ToggleButton.class);
    target.banUserButtonKid = Utils.findRequiredViewAsType(source, R.id.ban_user_in_conversation_1, "field 'banUserButtonKid'", ToggleButton.class);
    target.vipCrown = Utils.findRequiredViewAsType(source, R.id.crown, "field 'vipCrown'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    UserDescriptionActivity target = this.target;
    // A second unbind throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mInfoUserTextView = null;
    target.mCollapseRelativeLayout = null;
    target.mProfileOpponentImageView = null;
    target.mOppoUserName = null;
    target.mOpponDistanceTextView = null;
    target.mChatWithUserImageView = null;
    target.mMosaicVideoChatButton = null;
    target.mMosaicAddFriendButton = null;
    target.mMosaicStateUser = null;
    target.mEditUserImageView = null;
    target.banUserButtonNaked = null;
    target.banUserButtonKid = null;
    target.vipCrown = null;

    // Removing the listeners stops these views from calling the activity's methods once the
    // bindings are cleared.
    collapseRelativeLayoutView.setOnClickListener(null);
    collapseRelativeLayoutView = null;
    mosaicVideoChatButtonView.setOnClickListener(null);
    mosaicVideoChatButtonView = null;
    mosaicAddFriendButtonView.setOnClickListener(null);
    mosaicAddFriendButtonView = null;
    editUserImageViewView.setOnClickListener(null);
    editUserImageViewView = null;
  }
}
