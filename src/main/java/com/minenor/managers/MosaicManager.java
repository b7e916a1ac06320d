/*
 * Drives the user mosaic as a singleton. It pages user queries through UserRepository with a
 * stored page counter and criterion, saves the mosaic filter as a JSON string in preferences, and
 * restores it into range seekbars, toggles and an optional gender selector. Opening a chat first
 * passes CreditsManager.checkChat, and a private call asks RequestManager for the receiver's ids
 * before building an intent back to LoggedInActivity. getUsers and setCriteria change the
 * criterion that getNextPageOfUsers then uses, and resetPage restarts paging from the first page.
 */
package com.minenor.managers;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.crashlytics.android.Crashlytics;
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.activities.ChatActivity;
import com.minenor.activities.LoggedInActivity;
import com.minenor.dialogs.BuyMoreDialog;
import com.minenor.kotlin.base.data.User;
import com.minenor.repository.UserRepository;
import com.minenor.util.GenderSelector;
import com.minenor.util.PreferencesHelper;

import hugo.weaving.DebugLog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MosaicManager {

    public static final int ON_SEE_PROFILE_RESULT = 6969;

    private static MosaicManager instance = null;
    private static String TAG = MosaicManager.class.getSimpleName();
    /**
     * Page size, used both as the request limit and as the multiplier for skip in
     * getNextPageOfUsers.
     */
    public static int USERS_PER_PAGE = 30;
    /**
     * Starts true and is only read and written through setVipOnRequest and getVipByRequest.
     */
    private boolean vipByRequest = true;
    /**
     * Index of the next page to request; getNextPageOfUsers advances it and resetPage sets it back
     * to zero.
     */
    int actualPage = 0;

    /**
     * Query criterion, 1 by default; every getUsers call overwrites it.
     */
    int criterio = 1;


    private MosaicManager() {

    }

    public static MosaicManager getInstance() {
        if (instance == null) {
            instance = new MosaicManager();
        }
        return instance;
    }

    /**
     * Criteria 1 and 2 both go to mosaicQuery with the criterion passed through. Any other value
     * returns an empty list, but it is still stored as the current criterion.
     */
    public List<User> getUsers(int criterio, JSONObject bodyParameters){
        this.criterio = criterio;
        List<User> users = new ArrayList<>();
        switch (criterio) {
            case 1: {
                users = UserRepository.INSTANCE.mosaicQuery(criterio, bodyParameters);
                break;
            }
            case 2:
                users = UserRepository.INSTANCE.mosaicQuery(criterio, bodyParameters);
                break;
            default: {
                break;
            }
        }
        return users;
    }

    @DebugLog
    private void anadirCercaniaAUsuarios(List<User> usuarios) {
        // The own position comes from preferences, and either coordinate defaults to 0 when it was
        // never stored.
        double myLat = PreferencesHelper.readDouble(MyApplication.getContext(), "lat", 0);
        double myLon = PreferencesHelper.readDouble(MyApplication.getContext(), "lon", 0);
        for (User u : usuarios) {
            float distance = calcularCercania(myLat, myLon, u.getGeospatialLocation().getLatitude(),u.getGeospatialLocation().getLongitude());

            DecimalFormat df2 = new DecimalFormat("#.##");

            if (distance == 0.0f) {
                u.setCercania("");
                break;
            }

            // Under 1000 m the distance is shown in meters with up to two decimals, so 850.5
            // becomes "850.5mts". Otherwise it is shown in kilometers, so 1500 becomes "1.5 Km".
            if (distance < 1000.0f) {
                u.setCercania(df2.format(distance) + "mts");
            } else {
                u.setCercania(df2.format(distance / 1000.0f) + " Km");
            }
        }
    }

    public void resetPage(){
        actualPage = 0;
    }

    public void setCriteria(int criterio) {
        this.criterio = criterio;
    }

    public int getCriteria() {
        return criterio;
    }

    /**
     * Because of the post-increment, the first call after resetPage sends skip 0, the next 30,
     * then 60, each with limit 30; both values are sent as strings. The counter advances even when
     * the query returns no users.
     */
    public List<User> getNextPageOfUsers(){
        JSONObject bodyParameters = new JSONObject();
        int skip = (actualPage++) * USERS_PER_PAGE;

        try{
            bodyParameters.put("limit", Integer.toString(USERS_PER_PAGE));
            bodyParameters.put("skip", Integer.toString(skip));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  getUsers(criterio, bodyParameters);
    }

    public void loadDataFromJsonFilter(CrystalRangeSeekbar ageSeekBar,
                                       CrystalRangeSeekbar heightSeekBar,
                                       CrystalRangeSeekbar weightSeekBar,
                                       ToggleButton ckBoxUnknownAge,
                                       ToggleButton ckBoxUnknownHeight,
                                       ToggleButton ckBoxUnknownWeight){
        // Restores the filter without touching any gender selector.
        loadDataFromJsonFilter(ageSeekBar, heightSeekBar, weightSeekBar, ckBoxUnknownAge, ckBoxUnknownHeight, ckBoxUnknownWeight, null);
    }

    public void loadDataFromJsonFilter(CrystalRangeSeekbar ageSeekBar,
                                       CrystalRangeSeekbar heightSeekBar,
                                       CrystalRangeSeekbar weightSeekBar,
                                       ToggleButton ckBoxUnknownAge,
                                       ToggleButton ckBoxUnknownHeight,
                                       ToggleButton ckBoxUnknownWeight,
                                       GenderSelector genderSelector){
        // An empty stored string, which is the default when no filter was saved, leaves every
        // widget unchanged.
        String jsonString = PreferencesHelper.readString(MyApplication.getContext(), "mosaic_filter", "");
        Crashlytics.log(Log.DEBUG, "FUCK", "--->loadDataFromJsonFilter jsonString:" + jsonString);
        if (!jsonString.isEmpty()){
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                // The keys read here are the ones makeJsonFilter writes. A missing key makes
                // getBoolean or getJSONObject throw JSONException, which the catch below logs; any
                // widgets not yet set stay unchanged.
                ckBoxUnknownAge.setChecked(jsonObject.getBoolean("unknownAge"));
                ckBoxUnknownHeight.setChecked(jsonObject.getBoolean("unknownHeight"));
                ckBoxUnknownWeight.setChecked(jsonObject.getBoolean("unknownWeight"));

                JSONObject jsonObjectAge = jsonObject.getJSONObject("age");
                // makeJsonFilter stores range bounds as strings. optInt and getInt parse numeric
                // strings, so "18" becomes 18, and optInt yields 0 for a missing or non-numeric
                // bound.
                ageSeekBar.setMinStartValue(jsonObjectAge.optInt("gte"));
                ageSeekBar.setMaxStartValue(jsonObjectAge.optInt("lt"));
                ageSeekBar.apply();

                JSONObject jsonObjectHeight = jsonObject.getJSONObject("height");

                heightSeekBar.setMaxStartValue(jsonObjectHeight.getInt("lt"));
                heightSeekBar.setMinStartValue(jsonObjectHeight.getInt("gte"));
                heightSeekBar.apply();

                JSONObject jsonObjectWeight = jsonObject.getJSONObject("weight");
                // Weight bounds go through Float.valueOf, so fractional values such as "70.5" are
                // kept.
                weightSeekBar.setMinStartValue(Float.valueOf(jsonObjectWeight.optString("gte")));
                weightSeekBar.setMaxStartValue(Float.valueOf(jsonObjectWeight.optString("lt")));
                weightSeekBar.apply();
                Crashlytics.log(Log.DEBUG, "GENDER", " ---> " + jsonObject.getString("gender"));
                // The gender is applied only when a selector was passed. Errors from setting it
                // are caught here so the log lines after it still run.
                if (genderSelector != null){
                    try {
                        if (jsonObject.getString("gender") != null){
                            Crashlytics.log(Log.DEBUG, "GENDER_MOSAIC", " Loading ---> " + jsonObject.getString("gender"));
                            genderSelector.setGender(jsonObject.getString("gender"));
                        }

                    } catch (Exception e){
                        e.printStackTrace();
                    }

                }
                Crashlytics.log(Log.DEBUG, TAG, "--->JSonObject Filter: " + jsonObject.toString());
                Crashlytics.log(Log.DEBUG, "GENDER_MOSAIC", "Loading --->JSonObject Filter: " + jsonObject.toString());
            } catch (JSONException e) {
                Crashlytics.log(Log.DEBUG, TAG, "--->loadDataFromJsonFilter JSONException :" + e.getMessage());
            }
        }
    }

    public void makeJsonFilter(boolean unknownAge, String gteAge, String ltAge,
                               boolean unknownHeight, String gteHeight, String ltHeight,
                               boolean unknownWeight, String gteWeight, String ltWeight){

        // Saves the filter with no gender key.
        makeJsonFilter( unknownAge, gteAge, ltAge, unknownHeight, gteHeight, ltHeight, unknownWeight, gteWeight, ltWeight, null);
    }

    /**
     * Overwrites the single "mosaic_filter" preference with the whole filter, so each save
     * replaces the previous one rather than merging with it. Bounds are stored as the given
     * strings: age gte "18" and lt "30" become {"age":{"gte":"18","lt":"30"}}.
     */
    public void makeJsonFilter(boolean unknownAge, String gteAge, String ltAge,
                               boolean unknownHeight, String gteHeight, String ltHeight,
                               boolean unknownWeight, String gteWeight, String ltWeight, String gender){

        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("unknownWeight", unknownWeight);
            jsonObject.put("unknownHeight", unknownHeight);
            jsonObject.put("unknownAge", unknownAge);

            JSONObject jsonObjWeight = new JSONObject();
            jsonObjWeight.put("gte", gteWeight);
            jsonObjWeight.put("lt", ltWeight);
            jsonObject.put("weight", jsonObjWeight);

            JSONObject jsonObjHeight = new JSONObject();
            jsonObjHeight.put("gte", gteHeight);
            jsonObjHeight.put("lt", ltHeight);
            jsonObject.put("height", jsonObjHeight);

            JSONObject jsonObjAge = new JSONObject();
            jsonObjAge.put("gte", gteAge);
            jsonObjAge.put("lt", ltAge);
            jsonObject.put("age", jsonObjAge);

            // A null gender leaves the key out entirely; the remove on this fresh object only
            // makes sure it is absent.
            if (gender != null){
                jsonObject.put("gender", gender);
            }
            else{
                jsonObject.remove("gender");
            }


            Crashlytics.log(Log.DEBUG, TAG, "--->JSonObject Filter: " + jsonObject.toString());
            Crashlytics.log(Log.DEBUG, "GENDER_MOSAIC", "Loading --->JSonObject Filter: " + jsonObject.toString());
        } catch (JSONException e) {
            Crashlytics.log(Log.DEBUG, TAG, "--->makeJsonFilter JSONException :" + e.getMessage());
        }

        // Written even after a JSONException; in that case the object holds only the keys put
        // before the failure.
        PreferencesHelper.writeString(MyApplication.getContext(), "mosaic_filter", jsonObject.toString());
    }

    /**
     * Haversine great-circle distance. Degree differences are converted to radians, a is the
     * squared half-chord, c is the central angle, and the result is returned in meters. For
     * example, two points one degree of latitude apart on the same meridian give c ≈ 0.017453 and
     * d ≈ 111.19 km, returned as about 111195.
     */
    private float calcularCercania(double myLat, double myLon, double oLat, double oLon) {

        int R = 6371; // Radius of the earth in km
        double dLat = (oLat - myLat) * (Math.PI / 180);
        double dLon = (oLon - myLon) * (Math.PI / 180);
        double a =
                Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                        Math.cos((myLat) * (Math.PI / 180)) * Math.cos(oLat * (Math.PI / 180)) *
                                Math.sin(dLon / 2) * Math.sin(dLon / 2)
                ;
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double d = R * c; // Distance in km

        return (float) (d * 1000);
    }

    public void startChatActivity(final AppCompatActivity context, final String senderName, final String senderID, final String senderAvatarURL, final Boolean isOnline) {
        // The own id comes from preferences, or an empty string if unset. When billing is off,
        // CreditsManager calls onCheckSuccess immediately, so the chat opens without a server
        // check.
        CreditsManager.getInstance().checkChat(PreferencesHelper.readString(context, "_id", ""),
                senderID,
                new CreditsManager.CreditListener() {
                    @Override
                    public void onCheckSuccess(String action) {
                        // Opens the chat with the contact's name, id, photo URL and online flag
                        // passed as extras under these keys.
                        Intent mIntent = new Intent(context, ChatActivity.class);
                        Bundle mBundle = new Bundle();

                        mBundle.putString("name_contac", senderName);
                        mBundle.putString("id_contac", senderID);
                        mBundle.putString("contac_photo", senderAvatarURL);
                        mBundle.putBoolean("isUserOnline", isOnline);

                        mIntent.putExtras(mBundle);
                        Crashlytics.log(Log.DEBUG, "FUCK", "--->LoggedInActivity onResume " + senderName + "  " + senderAvatarURL + "  " + senderID);
                        context.startActivity(mIntent);
                    }

                    // A failed check offers more coins and passes the chat cost as a string. The
                    // consumption callbacks are left empty here.
                    @Override public void onCheckFailed() {
                        BuyMoreDialog dialog = BuyMoreDialog.newInstance( "coinsToChatDialog", BuyMoreDialog.COST_CHAT.toString());
                        dialog.show(context.getSupportFragmentManager(), "coinsToChatDialog");
                    }
                    @Override public void onConsume(int remaining_credits){}
                    @Override public void consumeFail(){}
                });
    }

    @DebugLog
    public Intent callSelectedFriend(final LoggedInActivity context, String senderName, String senderID, String senderAvatarURL) {
        JSONObject callUserJSONRequest;

        // The returned JSON is used directly, so this method waits for sendPrivateCall to return
        // before deciding whether to build an intent.
        callUserJSONRequest = RequestManager.getInstance().sendPrivateCall(context, senderID);

        Crashlytics.log(Log.DEBUG, "CALLFRIEND", " ---> " + callUserJSONRequest.toString());
        // All three conditions must hold: success is true, the reply names the same receiver that
        // was requested, and a non-empty receiver_qb_id is present to pass on.
        if (callUserJSONRequest.optBoolean("success") && (callUserJSONRequest.optString("receiver_id").equals(senderID)) && !callUserJSONRequest.optString("receiver_qb_id").isEmpty()) {
            Crashlytics.log(Log.DEBUG, "CALLFRIEND", " ---> ENTRO");
            String chatOpponentQBID = callUserJSONRequest.optString("receiver_qb_id");
            Intent mIntent = new Intent(context, LoggedInActivity.class);
            mIntent.putExtra("receiver_id", senderID);
            mIntent.putExtra("receiver_qb_id", chatOpponentQBID);
            mIntent.putExtra("receiver_name", senderName);
            mIntent.putExtra("receiver_avatar_url", senderAvatarURL);
            mIntent.putExtra("PRIVATE_CALL_KEY", true);
            // CLEAR_TOP together with SINGLE_TOP reuses an existing LoggedInActivity instance.
            // Activities above it are finished and this intent is delivered to that instance
            // instead of creating a new one.
            mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
            return mIntent;
        } else {
            if (context != null) {
                // The toast is posted to the UI thread so this method can be called from a
                // background thread. The caller then receives null and must not start anything.
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Crashlytics.log(Log.ERROR, "FUCK", "--->PRIVATE callUserJSONRequest Error");
                        Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return null;
        }
    }

    public void setVipOnRequest(boolean isVipOnRequest) {
        this.vipByRequest = isVipOnRequest;
    }

    public boolean getVipByRequest() {
        return this.vipByRequest;
    }

    public boolean isRefreshRequired(RecyclerView.Adapter adapter) {
        // A refresh is needed when the activity is on page index 1, or when a non-null adapter is
        // empty. A null adapter alone does not force a refresh.
        if ( (LoggedInActivity.INSTANCE.getCurrentItem() == 1) || ((adapter != null) && (adapter.getItemCount() == 0)) ) {
            return true;
        } else {
            return false;
        }

    }

}
