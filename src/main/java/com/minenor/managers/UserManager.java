/*
 * Holds the signed-in user's session and profile, mostly as preference strings read and written
 * through PreferencesHelper, plus a cached User object loaded from UserRepository. Session data
 * comes in through saveNewLollipopSessionPreferences, which caches the User and copies its fields
 * into preferences. The static readers and the profile-completeness check later read those same
 * keys back. Paging through users of one kind keeps state on the singleton: the last kind and a
 * page counter carry across calls. The inner UserActionManager gates video calls and friend
 * additions on coins or credits, and shows a purchase dialog when the user lacks them.
 */
package com.minenor.managers;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.util.Patterns;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.activities.CallFriendTask;
import com.minenor.activities.LoginActivity;
import com.minenor.dialogs.BuyMoreDialog;
import com.minenor.kotlin.base.data.User;
import com.minenor.repository.UserRepository;
import com.minenor.strategies.fragments.MosaicFragmentStrategy;
import com.minenor.tasks.AddFriendTask;
import com.minenor.util.Functions;
import com.minenor.util.LollipopSingleton;
import com.minenor.util.PreferencesHelper;
import com.minenor.util.TokenizedJsonObjectRequest;
import com.minenor.util.VolleyErrorHelper;

import hugo.weaving.DebugLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UserManager {
    private static final String TAG = UserManager.class.getSimpleName();
    /**
     * Created on the first getInstance call; the constructor is private, so callers reach the
     * object only through getInstance.
     */
    private static UserManager instance;
    /**
     * Static cache of the session user, shared by every caller of getUser; saveSession fills it,
     * and getUser loads it lazily from UserRepository.
     */
    private static User currentUser;
    /**
     * Kind that nextPageOfUserKind is currently paging through; asking for a different kind
     * restarts actualPage at 0.
     */
    private UserRepository.KIND lastKindPage;
    /**
     * Zero-based index of the next page to fetch; multiplied by USERS_PER_PAGE to get the query
     * offset.
     */
    private int actualPage = 0;
    private static final int USERS_PER_PAGE = 20;
    /**
     * Decides which auth_type value saveNewLollipopSessionPreferences stores: any value other than
     * "auth_classic" is saved as "auth_facebook".
     */
    private String loginType = "auth_classic";


    @DebugLog
    public String getLoginType() {
        return loginType;
    }

    @DebugLog
    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }

    /**
     * A non-static inner class instance, so it holds a reference back to this UserManager.
     */
    public UserActionManager userActionManager = new UserActionManager();


    @DebugLog
    public static String getUserGender() {
        // Gives an empty string until a session save has stored a gender.
        return PreferencesHelper.readString(MyApplication.getContext(), "gender", "");
    }

    @DebugLog
    public void sendUserLocation() {
        // The request runs on a new background thread so the caller is not blocked; nothing is
        // reported back to the caller.
        new Thread(new Runnable() {
            public void run() {
                RequestManager.getInstance().sendUserLocation();
            }
        }).start();
    }

    private UserManager() {
    }


    public static UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
        }
        return instance;
    }

    public static boolean amISexy() {
        // False until a session save stores the user's "sexy" flag.
        return PreferencesHelper.readBoolean(MyApplication.getContext(), "sexy", false);
    }

    public static String getUserMongoId() {
        // Same "_id" key that saveNewLollipopSessionPreferences writes; empty string before any
        // session has been saved.
        return PreferencesHelper.readString(MyApplication.getContext(),"_id","");

    }

    public static String filter() {
        return PreferencesHelper.readString(MyApplication.getContext(), "mosaic_filter", "");
    }

    @DebugLog
    public void requestRecoverPasswordEmail(final Activity activity, String email) {
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        TokenizedJsonObjectRequest recoverPasswordRequest = new TokenizedJsonObjectRequest(
                Request.Method.POST,
                "https://api.sweetchat.example/app/ajax/recoverPassword/",
                params,
                new Response.Listener<JSONObject>() {
                    @DebugLog
                    @Override
                    public void onResponse(JSONObject response) {
                        // With no activity the response is only logged to Crashlytics, and no
                        // toast or navigation happens.
                        if (activity != null) {
                            String success = response.optString("success");
                            switch (success) {
                                case "fail":
                                    Toast.makeText(MyApplication.getContext(), R.string.email_not_registered, Toast.LENGTH_LONG).show();
                                    break;
                                case "not_classic":
                                    Toast.makeText(MyApplication.getContext(), R.string.email_registered_with_facebook, Toast.LENGTH_LONG).show();
                                    break;
                                default:
                                    Toast.makeText(MyApplication.getContext(), R.string.email_sent, Toast.LENGTH_LONG).show();
                                    ((LoginActivity) activity).getSupportFragmentManager().popBackStack();
                                    break;
                            }
                        } else {
                            Crashlytics.log(Log.ERROR, "FUCK", "--->sendRecoverPasswordRequest (NO CONTEXT) onResponse:" + response);
                        }

                    }
                },
                new Response.ErrorListener() {
                    @DebugLog
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors always get logged; the toast is shown only when an activity is
                        // available to build its message.
                        if (activity != null) {
                            Crashlytics.log(Log.ERROR, "FUCK", "--->sendRecoverPasswordRequest (CONTEXT OK) onErrorResponse:" + VolleyErrorHelper.getMessage(error));
                            Toast.makeText(activity, activity.getString(R.string.error_during_operation), Toast.LENGTH_LONG).show();
                        } else {
                            Crashlytics.log(Log.ERROR, "FUCK", "--->sendRecoverPasswordRequest (NO CONTEXT) onErrorResponse:" + VolleyErrorHelper.getMessage(error));
                        }

                    }
                });

        // Queues the request; the listeners above run when Volley delivers the response or the
        // error.
        LollipopSingleton.getInstance(activity).addToRequestQueue(recoverPasswordRequest);

    }


    @NonNull
    public static String getLocalAvatar() {
        return MyApplication.getInstance().getCacheDir() + "/" +
                PreferencesHelper.readString(MyApplication.getInstance(), "_id", "") + ".jpg";
    }

    /**
     * Builds the delete parameters from the stored "_id" plus one credential. Facebook accounts
     * send the stored provider_id. Any other or missing auth_type sends the stored "password"
     * value, which storeProfileUpdate writes as a SHA-1 hash. Returns whatever
     * RequestManager.deleteProfile returns.
     */
    public JSONObject deleteProfileForever() {
        HashMap<String, String> hash = new HashMap<>();
        hash.put("_id", PreferencesHelper.readString(MyApplication.getContext(), "_id", ""));
        String auth_type = PreferencesHelper.readString(MyApplication.getContext(), "auth_type", "");
        if ("auth_facebook".equals(auth_type)) {
            hash.put("provider_id", PreferencesHelper.readString(MyApplication.getContext(), "provider_id", ""));
        } else {
            hash.put("password", PreferencesHelper.readString(MyApplication.getContext(), "password", ""));
        }
        return RequestManager.getInstance().deleteProfile(hash);
    }

    @DebugLog
    public static boolean isInformationUpdateRequired(CHECK fields) {
        boolean isUpdateRequired;
        switch (fields) {
            case PROFILE_PUBLIC: {
                final boolean hasNoBirthDay = Functions.isNullOrTrimmedEmpty(PreferencesHelper.readString(MyApplication.getContext(), "birthdate", null));
                final boolean hasNoHeight = Functions.isNullOrTrimmedEmpty(PreferencesHelper.readString(MyApplication.getContext(), "height", null));
                final boolean hasNoWeight = Functions.isNullOrTrimmedEmpty(PreferencesHelper.readString(MyApplication.getContext(), "weight", null));
                final boolean hasNoPhoto = Functions.isNullOrTrimmedEmpty(PreferencesHelper.readString(MyApplication.getContext(), "photo", null));
                final boolean hasNoName = Functions.isNullOrTrimmedEmpty(PreferencesHelper.readString(MyApplication.getContext(), "name", null));
                isUpdateRequired = hasNoBirthDay || hasNoHeight || hasNoWeight || hasNoPhoto || hasNoName;
                break;
            }
            case PROFILE_GENDER: {
                final boolean hasNoPhoto = Functions.isNullOrTrimmedEmpty(PreferencesHelper.readString(MyApplication.getContext(), "photo", null));
                final boolean hasNoName = Functions.isNullOrTrimmedEmpty(PreferencesHelper.readString(MyApplication.getContext(), "name", null));
                final boolean hasNoGender = Functions.isNullOrTrimmedEmpty(PreferencesHelper.readString(MyApplication.getContext(), "gender", null));
                isUpdateRequired = hasNoGender || hasNoPhoto || hasNoName;
                break;
            }
            case PROFILE_MINIMUM: {
                final boolean hasNoPhoto = Functions.isNullOrTrimmedEmpty(PreferencesHelper.readString(MyApplication.getContext(), "photo", null));
                final boolean hasNoName = Functions.isNullOrTrimmedEmpty(PreferencesHelper.readString(MyApplication.getContext(), "name", null));
                isUpdateRequired = hasNoPhoto || hasNoName;
                break;
            }
            default:
                isUpdateRequired = false;
                break;

        }
        return isUpdateRequired;
    }

    /**
     * Code 0 writes each map entry straight into preferences as a key and value. Code 1 stores
     * only the SHA-1 of the map's "newPassword" under "password". Every other code is ignored.
     */
    public static void storeProfileUpdate(int profileUpdate, HashMap<String, String> hash) {
        switch (profileUpdate) {
            case 0:
                for (Map.Entry<String, String> map : hash.entrySet())
                    PreferencesHelper.writeString(MyApplication.getContext(), map.getKey(), map.getValue());
                break;
            case 1:
                PreferencesHelper.writeString(MyApplication.getContext(), "password", Functions.sha1(hash.get("newPassword")));
                break;
            default:
                break;
        }
    }

    @DebugLog
    public List nextPageOfUserKind(UserRepository.KIND kind) {
        if (lastKindPage != kind) {
            lastKindPage = kind;
            actualPage = 0;
        }
        return UserRepository.INSTANCE.userKindQuery(kind, (actualPage++) * USERS_PER_PAGE);
    }

    @DebugLog
    public void resetPage() {
        actualPage = 0;
    }

    /**
     * Linear scan over the repository's friends comparing get_id to the given id; each friend's id
     * is logged along the way. userMongoId must be non-null, because equals is called on it.
     */
    public boolean isFriend(String userMongoId) {
        for (User user : UserRepository.INSTANCE.getFriends()) {
            Crashlytics.log(Log.DEBUG, " FRIEND ", " ---> " + user.getId());
            if (userMongoId.equals(user.get_id())) {
                return true;
            }
        }
        return false;
    }

    public boolean haveFriends() {
        // True when the repository holds at least one friend.
        return UserRepository.INSTANCE.getFriends().size()>0;
    }

    /**
     * If the repository has no user either, this returns null and the lookup is retried on the
     * next call.
     */
    public static User getUser() {
        if (currentUser == null) {
            // If object isn't there retrieve it
            currentUser = UserRepository.INSTANCE.readUser();
        }
        return currentUser;
    }

    public static boolean isUser() {
        // True when a user is cached in memory or can be read from the repository.
        return getUser()!=null;

    }

    /**
     * Updates both the static cache and the persisted copy, so later getUser calls and app
     * restarts see the same user.
     */
    public void saveSession(User userJsonObject) {
        currentUser = userJsonObject;
        UserRepository.INSTANCE.writeUser(userJsonObject);
    }

    @DebugLog
    public void saveNewLollipopSessionPreferences(User userJsonObject) {
        Crashlytics.log(Log.DEBUG,"USERDATA"," SessionPreferences ---> " + userJsonObject.toString());

        // session
        saveSession(userJsonObject);
        // data
        Crashlytics.log(Log.DEBUG,"USERDATA"," id ---> " + userJsonObject.getId());

        // auth_type is read later by deleteProfileForever to choose between provider_id and
        // password.
        if (getLoginType().equals("auth_classic")) {
            PreferencesHelper.writeString(MyApplication.getContext(), "auth_type", "auth_classic");
        } else {
            PreferencesHelper.writeString(MyApplication.getContext(), "auth_type", "auth_facebook");
        }
        // The id is written under both "_id" and "user_id".
        PreferencesHelper.writeString(MyApplication.getContext(), "_id",  userJsonObject.optString("_id"));
        PreferencesHelper.writeString(MyApplication.getContext(), "user_id", userJsonObject.optString("_id"));
        PreferencesHelper.writeString(MyApplication.getContext(), "name", userJsonObject.optString("name"));
        PreferencesHelper.writeString(MyApplication.getContext(), "photo", userJsonObject.optString("photo"));
        PreferencesHelper.writeString(MyApplication.getContext(), "location",  userJsonObject.optString("location"));
        PreferencesHelper.writeString(MyApplication.getContext(), "continent",  userJsonObject.optString("continent"));
        PreferencesHelper.writeString(MyApplication.getContext(), "desiredRegions",  userJsonObject.optString("desiredRegions"));
        PreferencesHelper.writeBoolean(MyApplication.getContext(), "sexy",  userJsonObject.optBoolean("sexy", false));

        PreferencesHelper.writeString(MyApplication.getContext(), "provider_id",  userJsonObject.optString("provider_id"));
        PreferencesHelper.writeString(MyApplication.getContext(), "birthdate", userJsonObject.optString("birthdate"));
        PreferencesHelper.writeString(MyApplication.getContext(), "description",  userJsonObject.optString("description"));
        PreferencesHelper.writeString(MyApplication.getContext(), "desiredCountry", userJsonObject.optString("desiredCountry",""));
        PreferencesHelper.writeString(MyApplication.getContext(), "desiredGender", userJsonObject.optString("desiredGender", "both"));
        PreferencesHelper.writeBoolean(MyApplication.getContext(), "canEditEmail", userJsonObject.optBoolean("canEditEmail", false));
        PreferencesHelper.writeBoolean(MyApplication.getContext(), "isAvatar", userJsonObject.optBoolean("isAvatar", true));
        PreferencesHelper.writeString(MyApplication.getContext(), "gender", userJsonObject.optString("gender"));
        // id_quickblox is overwritten only when the new value is non-blank, so an earlier stored
        // value survives a blank one.
        if (!Functions.isNullOrTrimmedEmpty(userJsonObject.optString("id_quickblox")))
            PreferencesHelper.writeString(MyApplication.getContext(), "id_quickblox",  userJsonObject.optString("id_quickblox"));

        // The email is stored only if it matches Android's email pattern; otherwise the previously
        // stored email is kept.
        if (Patterns.EMAIL_ADDRESS.matcher(userJsonObject.optString("email", "")).matches()) {
            PreferencesHelper.writeString(MyApplication.getContext(), "email",  userJsonObject.optString("email",""));
        }
        PreferencesHelper.writeString(MyApplication.getContext(),"weight",  userJsonObject.optString("weight"));
        PreferencesHelper.writeString(MyApplication.getContext(), "height",  userJsonObject.optString("height"));
        // p_status is set to true on every session save, whatever the User contains.
        PreferencesHelper.writeBoolean(MyApplication.getContext(), "p_status", true);

        //credits
        PreferencesHelper.writeInteger(MyApplication.getContext(), "credits", userJsonObject.optInt("credits", 0));
    }

    /**
     * Completeness levels accepted by isInformationUpdateRequired; PROFILE_AVATAR and
     * PROFILE_PRIVATE have no case there and so yield false.
     */
    public enum CHECK {
        PROFILE_AVATAR,
        PROFILE_PUBLIC,
        PROFILE_PRIVATE,
        PROFILE_GENDER,
        PROFILE_MINIMUM
    }



    public class UserActionManager {

        /**
         * Same as the full overload, with no button to enable or disable.
         */
        public void callFriend(String userId, String userName, String userPhoto, boolean userIsOnline, boolean is_friend, final FragmentManager manager, Context context) {
            callFriend(userId, userName, userPhoto, userIsOnline, is_friend, manager, context, null);
        }

        /**
         * There are three outcomes. When isVideoCallCoinsNeeded says coins are needed, the button
         * stays enabled and the buy dialog opens. Otherwise a non-null, online user gets the
         * button disabled and a CallFriendTask started with it. Any other case only shows a "can't
         * answer" toast.
         */
        public void callFriend(final String userId, final String userName, final String userPhoto, boolean userIsOnline, boolean is_friend, final FragmentManager manager, final Context context, ImageView imageView) {
            if (MosaicFragmentStrategy.isVideoCallCoinsNeeded(is_friend)) {
                if (imageView != null) imageView.setEnabled(true);
                BuyMoreDialog.showDialog(manager, "videoCallDialog", null, userId);
            } else if (userId != null && userIsOnline) {
                if (imageView != null) imageView.setEnabled(false);
                Crashlytics.log(Log.DEBUG, "CALLFRIEND", " datos en la task ---> name: " + userName + " id: " + userId);
                CallFriendTask task = new CallFriendTask(userId, userName, userPhoto, context, imageView);
                task.execute();
            } else {
                Toast.makeText(MyApplication.getContext(), R.string.user_cant_answer, Toast.LENGTH_SHORT).show();
            }
        }


        /**
         * Overload with no button to toggle.
         */
        public void addToFriends(String idUser, Context context, Runnable runnableForPostExecute, FragmentManager manager) {
            addToFriends(idUser, context, runnableForPostExecute, manager, null);
        }

        /**
         * Overload with no post-execute runnable and no button.
         */
        public void addToFriends(String idUser, Context context, FragmentManager manager) {
            addToFriends(idUser, context, null, manager, null);
        }

        /**
         * Overload with no post-execute runnable.
         */
        public void addToFriends(String idUser, Context context, final FragmentManager manager, final ImageView addBtn) {
            addToFriends(idUser, context, null, manager, addBtn);
        }

        /**
         * Does nothing when the id is already a friend. Otherwise it disables the button and asks
         * CreditsManager to check and consume "add_friends" credits. A failed check re-enables the
         * button and offers a purchase dialog. A successful consume stores the remaining credits
         * and starts AddFriendTask with the runnable. A failed consume re-enables the button and
         * shows an error toast.
         */
        public void addToFriends(final String idUser, final Context context, final Runnable runnableForPostExecute, final FragmentManager manager, final ImageView addBtn) {
            if (!UserManager.getInstance().isFriend(idUser)) {
                if(addBtn != null) addBtn.setEnabled(false);
                CreditsManager.getInstance().checkAndConsume("add_friends", new CreditsManager.CreditListener() {

                    @Override
                    public void onCheckSuccess(String cause) {

                    }

                    @Override
                    public void onCheckFailed() {
                        if(addBtn != null) addBtn.setEnabled(true);
                        BuyMoreDialog dialog = BuyMoreDialog.newInstance("BuyMoreForAdddFriendsDialog", BuyMoreDialog.COST_ADD_FRIEND.toString());
                        dialog.show(manager);
                    }

                    @Override
                    public void onConsume(int remaining_credits) {
                        // Saving the remaining credits before starting the task keeps the stored
                        // "credits" value in line with what the server reported.
                        PreferencesHelper.writeInteger(MyApplication.getContext(), "credits", remaining_credits);
                        new AddFriendTask(idUser, context, runnableForPostExecute).execute();
                    }

                    @Override
                    public void consumeFail() {
                        if(addBtn != null) addBtn.setEnabled(true);
                        Toast.makeText(MyApplication.getContext(), R.string.error_during_operation, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }

    }


}
