/*
 * Shows one of four purchase prompts chosen by a string tag, each with its own layout and header
 * banner, and routes both buttons by the same tag. newInstance stores the tag, an optional display
 * value and an optional opponent ID in the fragment arguments, and onCreate reads them back from
 * there, so they survive recreation. "Get more" either sends a friend request for the opponent
 * (video call case) or opens BuyCreditsActivity. "Nevermind" either asks RouletteSettingsManager
 * to change the gender preference (gender case) or just closes. The dialog is not cancelable, so
 * only these button paths close it.
 */
package com.minenor.dialogs;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.crashlytics.android.Crashlytics;
import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.activities.BuyCreditsActivity;
import com.minenor.interfaces.OnBuyDialogListener;
import com.minenor.managers.RouletteSettingsManager;
import com.minenor.managers.UserManager;
import com.minenor.util.PreferencesHelper;

public class BuyMoreDialog extends DialogFragment  implements OnBuyDialogListener {

    public static final String TAG = BuyMoreDialog.class.getSimpleName();

    public static final Integer COST_ADD_FRIEND = 150;
    public static final Integer COST_CHAT = 50;

    /**
     * Set by newInstance and kept in the arguments. Create this dialog through newInstance or
     * showDialog so the tag is filled in before onCreateView.
     */
    protected String mCurrentTag;
    /**
     * Optional text put into how_much when the layout has that view; null leaves the layout's own
     * text.
     */
    protected String mCurrentValue;
    /**
     * Read only on the "videoCallDialog" get-more path; when null, a can't-be-added toast is shown
     * instead of a friend request.
     */
    protected String mChatOpponentMongoID;


    /**
     * Nullable because not every one of the four layouts contains how_much; the binding accepts
     * its absence.
     */
    @Nullable
    @BindView(R.id.how_much)
    TextView how_much;

    @BindView(R.id.img_cabecera_dialog)
    ImageView cabecera;

    @BindView(R.id.btn_get_more)
    Button btn_get_more;

    @BindView(R.id.btn_nevermind)
    Button btn_nevermind;

    private View mView;


    /**
     * Missing value and opponent arguments are passed as null; every overload ends in newInstance,
     * and the fragment is shown under the fixed TAG rather than the dialog tag.
     */
    public static void showDialog(FragmentManager manager, String tagFragment) {
        showDialog(manager, tagFragment, null);
    }

    public static void showDialog(FragmentManager manager, String tagFragment, String value) {
        showDialog(manager, tagFragment, value, null);
    }

    public static void showDialog(FragmentManager manager, String tagFragment, String value, String opponent_id) {
        BuyMoreDialog buyMoreDialog = newInstance(tagFragment, value, opponent_id);
        buyMoreDialog.show(manager, TAG);
    }

    public static BuyMoreDialog newInstance(String tagFragment) {
        return newInstance(tagFragment, null);
    }

    public static BuyMoreDialog newInstance(String tagFragment, String value) {
        return newInstance(tagFragment, value, null);
    }

    /**
     * The values go into the arguments bundle so onCreate can restore them after a system
     * recreation; the fields are also set here, and onCreate overwrites them from the same bundle.
     */
    public static BuyMoreDialog newInstance(String tagFragment, String value, String opponent_id) {
        BuyMoreDialog f = new BuyMoreDialog();
        Bundle args = new Bundle();
        args.putString("tag", tagFragment);
        args.putString("value", value);
        args.putString("opponent_id", opponent_id);
        f.setArguments(args);
        f.mCurrentTag = tagFragment;
        f.mCurrentValue = value;
        f.mChatOpponentMongoID = opponent_id;
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment recreated by the system (rotation, process restore) gets its values back here.
        mCurrentTag = getArguments().getString("tag");
        mCurrentValue = getArguments().getString("value");
        mChatOpponentMongoID = getArguments().getString("opponent_id");
    }


    /**
     * Uses the dialog tag, for example "coinsToChatDialog", as the fragment manager tag, unlike
     * showDialog, which uses TAG.
     */
    public void show(FragmentManager manager) {
        super.show(manager, mCurrentTag);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Crashlytics.log(Log.DEBUG, "TagDialog", " " + getTag());

        int dialogLayout = 0;
        int dialogDrawable = 0;

        // Switching on a String throws NullPointerException when the tag is null, so the arguments
        // must carry one. For example, "coinsToChatDialog" selects dialog_coins_to_chat with
        // banner_chat.
        switch (mCurrentTag) {

            case "videoCallDialog":
                dialogLayout = R.layout.dialog_video_call;
                dialogDrawable = R.drawable.banner_camara;
                break;

            case "coinsToChatDialog":
                dialogLayout = R.layout.dialog_coins_to_chat;
                dialogDrawable = R.drawable.banner_chat;
                break;

            case "coinsToChangeGender":
                dialogLayout = R.layout.dialog_run_of_coins;
                dialogDrawable = R.drawable.banner_dialog;
                break;

            case "BuyMoreForAdddFriendsDialog":
                dialogLayout = R.layout.dialog_add_friend_popup;
                dialogDrawable = R.drawable.banner_dialog;
                break;

        }

        mView = inflater.inflate(dialogLayout, container);
        // Binding must come after inflation and before how_much or cabecera are used; it also
        // wires the two button click handlers.
        ButterKnife.bind(this, mView);

        if (how_much != null && mCurrentValue != null) {
            how_much.setText(mCurrentValue);
        }

        // Glide loads the header banner into cabecera, scaled with fitCenter and cached on disk.
        Glide.with(mView.getContext())
                .load(dialogDrawable)
                .fitCenter()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(cabecera);


        // Back presses and outside taps no longer close the dialog.
        setCancelable(false);

        return mView;

    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }


    @OnClick(R.id.btn_nevermind)
    void btn_nevermind() {

        // Disabled at once so repeated taps don't send several gender requests; only the error
        // callback enables it again.
        btn_nevermind.setClickable(false);

        switch (mCurrentTag) {

            case "coinsToChangeGender":
                changeGenderToBoth();
                break;

            default:
                closeDialog();
                break;
        }

    }


    @OnClick(R.id.btn_get_more)
    void btn_get_more() {

        // Only "videoCallDialog" has its own branch; every other tag opens the credits screen and
        // leaves this dialog open.
        switch (mCurrentTag) {

            case "videoCallDialog":

                if (mChatOpponentMongoID != null) {
                    // The friend request is handed to UserManager's action manager, and the dialog
                    // closes right after without waiting for its result.
                    UserManager.getInstance().userActionManager.addToFriends(mChatOpponentMongoID, getContext(), getFragmentManager());
                } else {
                    Toast.makeText(getContext(), getString(R.string.etq_get_user_cant_be_added), Toast.LENGTH_SHORT).show();
                }

                closeDialog();


                break;

            default:
                startActivity(new Intent(getContext(), BuyCreditsActivity.class));
                break;
        }


    }


    /**
     * Asks RouletteSettingsManager to update the gender preference. Only on success is "both"
     * written to the local "desiredGender" preference and the dialog closed.
     */
    private void changeGenderToBoth() {

        RouletteSettingsManager.getInstance().setPreferenceGender(new RouletteSettingsManager.onAction() {
            @Override
            public void onSuccess() {

                PreferencesHelper.writeString(MyApplication.getContext(), "desiredGender", "both");

                // Reads back the value just written, for the debug log only.
                String prefGenderSwap = PreferencesHelper.readString(MyApplication.getContext(), "desiredGender", "");
                Crashlytics.log(Log.DEBUG, "GENERO", " RULETA " + prefGenderSwap);

                closeDialog();

            }

            @Override
            public void onError() {
                // Re-enables the button disabled in btn_nevermind so the user can try again.
                btn_nevermind.setClickable(true);
                Toast.makeText(MyApplication.getContext(), R.string.error_change_gender, Toast.LENGTH_SHORT).show();
            }
        });


    }


    @Override
    public void closeDialog() {

        // Dismisses the Dialog object directly rather than calling DialogFragment.dismiss(). A
        // late server answer may find the fragment's dialog already gone.
        if (getDialog() != null) getDialog().dismiss();

    }


}
