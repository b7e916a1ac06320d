/*
 * Applies per-flavor rules to the profile screen: which views are shown, how back and toolbar
 * setup behave, and which profile fields are required. Validation reports a failure by throwing
 * InvalidParameterException with one of the public constants as its message, which the caller
 * catches and maps to an error. Checks run in a fixed order, and the first failure stops the rest.
 * fillProfile also reads the stored gender and records it in ProfileActivity.userGender for the
 * MEETWO flavors.
 */
package com.minenor.strategies.activities;

import android.util.Log;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.activities.LoggedInActivity;
import com.minenor.activities.ProfileActivity;
import com.minenor.activities.UserDescriptionActivity;
import com.minenor.managers.UserManager;
import com.minenor.strategies.Strategy;
import com.minenor.strategies.consts.Flavor;
import com.minenor.util.Functions;
import com.minenor.util.PreferencesHelper;

import hugo.weaving.DebugLog;

import java.security.InvalidParameterException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProfileActivityStrategy implements Strategy {
    /**
     * Messages carried by the InvalidParameterException thrown from checkFields; callers compare
     * the message against these values.
     */
    public static final String NO_GENDER = "no_gender";

    public static final String NO_NAME = "no_name";
    public static final String NO_PHOTO = "no_photo" ;

    public static final String INVALID_EMPTY_HEIGHT_WEIGHT = "invalid_empty";
    public static final String INVALID_HEIGHT = "invalid_height";
    public static final String INVALID_WEIGHT = "invalid_weight";
    public static final String INVALID_BIRTHDAY = "invalid_birthday";

    /**
     * Refreshes the mosaic avatar through the static LoggedInActivity.INSTANCE. The
     * ON_CHANGE_IMAGE_RESULT result is set only when that instance and its mosaic fragment exist;
     * for XRAY and FUNSIES nothing happens.
     */
    public static void refreshMosaicAvatar(ProfileActivity activity) {
        final Flavor actualFlavor = MyApplication.getFlavor();
        switch (actualFlavor) {
            case LOLLIPOP:
            case LOLLIPOP_VIP:
            case MEETWO:
            case MEETWO_VIP:
            case LAMBDA:
                if (LoggedInActivity.INSTANCE != null && LoggedInActivity.INSTANCE.getMosaicFragment() != null) {
                    LoggedInActivity.INSTANCE.getMosaicFragment().refreshAvatar();
                    activity.setResult(UserDescriptionActivity.ON_CHANGE_IMAGE_RESULT);
                }
                break;
            case XRAY:
            case FUNSIES:
                break;
        }
    }

    /**
     * Every listed flavor and the default share one branch, so back always finishes the activity.
     */
    public static void onBackPressed(ProfileActivity activity) {
        switch (MyApplication.getFlavor()) {
            case XRAY:
            case FUNSIES:
            case MEETWO:
            case MEETWO_VIP:
            case LOLLIPOP:
            case LOLLIPOP_VIP:
            case LAMBDA:
            default:
                activity.finish();
                break;
        }
    }

    /**
     * For flavors other than XRAY and FUNSIES, an empty stored birthdate makes the screen scroll
     * down to the save button, while a stored one sets up the toolbar instead.
     */
    public static void hideBackButtonIfNeeded(ProfileActivity activity, String type) {
        Flavor actualFlavor = MyApplication.getFlavor();
        switch (actualFlavor) {
            case XRAY:
            case FUNSIES:
                //comportamiento por default, no hay que implementar nada
                break;
            case MEETWO:
            case MEETWO_VIP:
            case LOLLIPOP:
            case LOLLIPOP_VIP:
            case LAMBDA:
            default:
                if (PreferencesHelper.readString(activity, "birthdate", "").isEmpty()) {
                    activity.scrollDownToSaveButton();
                } else {
                    activity.initToolbar();
                }
                break;
        }
    }

    /**
     * Runs the flavor's checks in order and throws on the first failure, returning normally when
     * all pass. MEETWO flavors check height, weight and birthday, then gender, photo and name;
     * XRAY and FUNSIES check only photo and name; the rest check everything except gender. For
     * example, a MEETWO profile with an empty height and no gender fails with
     * INVALID_EMPTY_HEIGHT_WEIGHT and never reaches the gender check.
     */
    public static void checkFields(String height, String weight, boolean isAllOk, String newGender,String url_photo,String user_name) {
        Flavor actualFlavor = MyApplication.getFlavor();
        switch (actualFlavor) {
            case MEETWO:
            case MEETWO_VIP:
                Crashlytics.log(Log.DEBUG,"CHECKFIELDS"," FLAVOR"+ Flavor.MEETWO);
                checkHeightWeightAndBirthDate(height, weight, isAllOk);
                checkUserGender(newGender);
                //Validaciones
                checkUserPhoto(url_photo);
                checkUserName(user_name);

                break;
            case XRAY:
            case FUNSIES:
                Crashlytics.log(Log.DEBUG,"CHECKFIELDS"," FLAVOR"+ Flavor.XRAY);
                checkUserPhoto(url_photo);
                checkUserName(user_name);
                break;
            case LOLLIPOP:
            case LOLLIPOP_VIP:
            case LAMBDA:
            default:
                Crashlytics.log(Log.DEBUG,"CHECKFIELDS"," FLAVOR"+ Flavor.LOLLIPOP);
                checkHeightWeightAndBirthDate(height, weight, isAllOk);
                checkUserPhoto(url_photo);
                checkUserName(user_name);
                break;
        }
    }
    /**
     * Returns true only when the whole name is whitespace, because matches requires the full
     * string to fit: "  " gives true and " a " gives false. An empty string gives false because
     * the pattern needs at least one character, which is why checkUserName also tests the length.
     */
    @DebugLog
    private static boolean checkBlankSpaces(String user_name ) {
        Pattern pat = Pattern.compile("(\\s)+");
        Matcher mat = pat.matcher(user_name);
        return mat.matches();
    }
    @DebugLog
    private static void checkUserName(final String user_name ) {
        Crashlytics.log(Log.DEBUG,"ESPACIOS"," band: "+checkBlankSpaces(user_name));
        if (user_name.length() == 0 || checkBlankSpaces(user_name)){
            throw new InvalidParameterException(NO_NAME);
        }
    }

    /**
     * Only an empty URL fails; any non-empty string passes.
     */
    @DebugLog
    private static void checkUserPhoto(final String url_photo ){
        if (url_photo.length() == 0){
            throw new InvalidParameterException(NO_PHOTO);
        }
    }

    /**
     * Accepts exactly the lowercase strings female and male; null or any other value throws
     * NO_GENDER.
     */
    @DebugLog
    private static void checkUserGender(final String selectedGenderParam) {
        if (!"female".equals(selectedGenderParam) && !"male".equals(selectedGenderParam)) {
            throw new InvalidParameterException(NO_GENDER);
        }
    }

    /**
     * An empty height or weight is reported first, then weight is checked against 40 to 180 and
     * height against 140 to 220 through Functions.isBetween. The birthday flag comes from the
     * caller and is checked only once both measures pass, so a weight of 200 with a bad birthday
     * reports INVALID_WEIGHT.
     */
    private static void checkHeightWeightAndBirthDate(String height, String weight, boolean isAllOk){
        //Validate height & weight
        if (height.isEmpty() || weight.isEmpty()) {
            throw new InvalidParameterException(INVALID_EMPTY_HEIGHT_WEIGHT);
        } else if (!Functions.isBetween(weight, 40f, 180f)) {
            throw new InvalidParameterException(INVALID_WEIGHT);
        } else if (!Functions.isBetween(height, 140f, 220f)) {
            throw new InvalidParameterException(INVALID_HEIGHT);
        }
        //Validate Birth Date
        if (!isAllOk) {
            throw new InvalidParameterException(INVALID_BIRTHDAY);
        }
    }

    /**
     * The first switch sets the information and description views per flavor; the second shows and
     * fills the gender views only for the MEETWO flavors.
     */
    public static void fillProfile(ProfileActivity mProfileActivity) {
        final Flavor actualFlavor = MyApplication.getFlavor();
        switch (actualFlavor) {
            case XRAY:
            case FUNSIES:
                mProfileActivity.mInformationView.setVisibility(View.GONE);
                mProfileActivity.mMosaicDescriptionEditText.setVisibility(View.GONE);
                mProfileActivity.mMosaicDescriptionLabel.setVisibility(View.GONE);
                break;
            case LOLLIPOP:
            case MEETWO:
            case MEETWO_VIP:
            case LOLLIPOP_VIP:
            case LAMBDA:
            default:
                mProfileActivity.mInformationView.setVisibility(View.VISIBLE);
                mProfileActivity.mMosaicDescriptionEditText.setVisibility(View.VISIBLE);
                break;
        }


        switch (actualFlavor) {
            case MEETWO:
            case MEETWO_VIP:
                mProfileActivity.genderLabelTextView.setVisibility(View.VISIBLE);
                mProfileActivity.genderValueTextView.setVisibility(View.VISIBLE);

                String userGenderFromPreferences = UserManager.getUserGender();
                Crashlytics.log(Log.DEBUG,"GENDER_TEST"," userGenderFromPreferences: "+ userGenderFromPreferences);

                mProfileActivity.genderValueTextView.setEnabled(true);
                // An empty stored gender shows a prompt and leaves ProfileActivity.userGender
                // unchanged. Any non-empty value other than male is treated as female.
                if(userGenderFromPreferences.isEmpty()){
                    Crashlytics.log(Log.DEBUG,"GENDER_TEST",
                            " userGenderFromPreferences esta vacio");
                    mProfileActivity.genderValueTextView.setText(MyApplication.getContext().getString(R.string.please_set_gender));
                }else{
                    if(userGenderFromPreferences.equals("male")){
                        ProfileActivity.userGender = "male";
                        mProfileActivity.genderValueTextView.setText(MyApplication.getContext().getString(R.string.male));
                    }else{
                        ProfileActivity.userGender = "female";
                        mProfileActivity.genderValueTextView.setText(MyApplication.getContext().getString(R.string.female));
                    }
                }
                break;
            case LOLLIPOP:
            case XRAY:
            case LOLLIPOP_VIP:
            case FUNSIES:
            case LAMBDA:
            default:
                mProfileActivity.genderLabelTextView.setVisibility(View.GONE);
                mProfileActivity.genderValueTextView.setVisibility(View.GONE);
                break;
        }

    }

}
