/*
 * Shows a contact's circular photo, name and location, read from the fragment arguments under the
 * keys friend_foto, name_contac and location. The view is inflated in onCreateView and filled in
 * onViewCreated. The dialog dismisses itself whenever the fragment pauses.
 */
package com.minenor.dialogs;

import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.minenor.R;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class UserBigAvatarDialog extends DialogFragment {


    private String photo_Url;

    private String idFriend;

    private ImageView  avatarCircleImageView;

    private TextView username_text,username_country;
    private String name_contac,location;
    private View mView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.dialog_block_friend, container);

        return mView;

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // With no arguments, or with a key absent, the matching field stays null and the TextView
        // shows nothing.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            photo_Url = bundle.getString("friend_foto");
            idFriend = bundle.getString("idfriend");
            name_contac = bundle.getString("name_contac");
            location = bundle.getString("location");


        }


        avatarCircleImageView = ((ImageView) mView.findViewById(R.id.proPicture));


        username_country = ((TextView) mView.findViewById(R.id.username_country));

        username_text = ((TextView) mView.findViewById(R.id.username_text));
        username_text.setText(name_contac);

        username_country.setText(location);


        Crashlytics.log(Log.DEBUG, "FUCK", "--->GLIDE BLOCK DIALOG:" + photo_Url);
        //CARGA LA FOTO CON GLIDE Y TRANSFORMACIONES:

        if (getActivity() != null)
            Glide.with(getActivity())
                    .load(photo_Url)
                    .placeholder(R.drawable.default_avatar)
                    .error(R.drawable.default_avatar)
                    .bitmapTransform(new CropCircleTransformation(getActivity()))
                    .into(avatarCircleImageView);

        // Removes the title bar and makes the window background transparent, so only the inflated
        // layout is visible.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }

    @Override
    public void onPause() {

        // Leaving the screen closes the dialog rather than keeping it for when the user returns.
        // The state-loss variant avoids an exception if the state has already been saved.
        dismissAllowingStateLoss();
        super.onPause();

    }
}
