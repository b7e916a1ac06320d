/*
 * Sends the app's backend calls and blocks until each answer arrives. The public methods gather
 * request data through PreferencesHelper, mostly the user id stored under "_id", the location, the
 * mosaic filter and credentials. They pass that data to one of five helpers, which differ in
 * request class, in whether parameters travel as a map or as a JSON body, and in whether they
 * expect an object or an array. Each helper puts its request on the queue from LollipopSingleton,
 * waits on a RequestFuture for at most ten seconds, and turns any failure into an empty JSON
 * result. The single shared instance caches the session token, which the authorization header
 * reads when a request is sent.
 */
package com.minenor.managers;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.crashlytics.android.Crashlytics;
import com.minenor.MyApplication;
import com.minenor.activities.LoggedInActivity;
import com.minenor.util.Functions;
import com.minenor.util.InsecureJsonArrayRequest;
import com.minenor.util.InsecureJsonObjectRequest;
import com.minenor.util.LollipopSingleton;
import com.minenor.util.PreferencesHelper;
import com.minenor.util.TokenizedJsonObjectRequest;
import com.minenor.util.VolleyErrorHelper;

import hugo.weaving.DebugLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every public request method blocks the calling thread until the server answers or ten seconds
 * pass, so callers should run these methods off the main thread.
 */
public class RequestManager {

    /**
     * String tag for debugging
     */
    private static final String TAG = RequestManager.class.getSimpleName();

    /**
     * Session Token of the User
     */
    private String sessionToken;

    /**
     * Created on the first getInstance call and then reused, so the session token cached in it is
     * shared by every caller.
     */
    private static RequestManager instance = null;

    /**
     * Private constructor for singleton
     */
    private RequestManager() {
    }

    /**
     * @return The singleton RequestManager instance
     */
    public static RequestManager getInstance() {
        // The first call builds the instance, and every later call returns that same object.
        if (instance == null) {
            instance = new RequestManager();
        }

        return instance;
    }

    /**
     * @return Get the session Token from the preferences Storage
     */
    @DebugLog
    public String getSessionToken() {
        // The token is read from preferences only while the field is null. After a successful
        // read, the cached value is returned without touching storage. If nothing was stored, the
        // default null comes back and storage is read again on the next call.
        if (sessionToken == null) {
            sessionToken = PreferencesHelper.readString(MyApplication.getContext(), "SESSION_TOKEN", null);
        }
        return sessionToken;
    }

    /**
     * Set the SessionToken in the Preferences Storage
     *
     * @param sessionTokenParam Session Token
     */
    @DebugLog
    public void setSessionToken(String sessionTokenParam) {
        // The field and the storage are updated together so the cached value and the persisted
        // value stay equal, and a later getSessionToken returns this value without reading
        // preferences.
        sessionToken = sessionTokenParam;
        // This line needs a context, Application context will work.
        PreferencesHelper.writeString(MyApplication.getContext(), "SESSION_TOKEN", sessionTokenParam);
    }

    /**
     * Delete the session token
     */
    @DebugLog
    public void deleteSessionToken(final Context contextParam) {
        // Clearing the field sends the next getSessionToken back to storage, which the following
        // line empties, so it yields null until setSessionToken runs again.
        sessionToken = null;
        PreferencesHelper.deleteKey(contextParam, "SESSION_TOKEN");
    }

    /**
     * Method for submitting url parameters to the servers without a session token
     *
     * @param type Http request Method.
     * @param url  String with the API URL
     * @param hash Map of the url request parameters
     * @return JSONObject from the server
     */
    @DebugLog
    private JSONObject insecureJsonObjectRequest(int type, final String url, HashMap<String, String> hash) {
        // The future serves as both the success listener and the error listener, so the get below
        // either returns the parsed object or throws with the Volley error wrapped in an
        // ExecutionException.
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        InsecureJsonObjectRequest jsonRequest;
        // POST and PUT hand the map to the request as its parameters. Other methods also append
        // the map to the URL through putURLParams: for example, GET with {page=2} on .../list
        // becomes .../list?page=2, while the map is still passed along. A null map leaves the URL
        // bare.
        if (type == Request.Method.POST || type == Request.Method.PUT) {
            jsonRequest = new InsecureJsonObjectRequest(type, url, hash, future, future);
        } else {
            if (hash != null) {
                jsonRequest = new InsecureJsonObjectRequest(type, putURLParams(url, hash), hash, future, future);
            } else {
                jsonRequest = new InsecureJsonObjectRequest(type, url, null, future, future);
            }

        }
        // The request must be queued before the wait below starts, otherwise nothing would
        // complete the future and every call would run into the timeout.
        LollipopSingleton.getInstance(MyApplication.getContext()).addToRequestQueue(jsonRequest);
        Crashlytics.log(Log.DEBUG, "FUCK", "--->RequestManager Making Insecure Request:" + url);
        JSONObject response;
        try {
            // Blocks for up to ten seconds. A timeout, an interruption or a server error all land
            // in the catch, so callers receive an empty JSONObject and cannot tell a failure from
            // an empty reply.
            response = future.get(10L, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.log(Log.ERROR, "FUCK", "--->RequestManager Insecure Request Exception: " + e.getClass().getSimpleName() + " --> " + e.getMessage());
            response = new JSONObject();
        }
        return response;
    }

    /**
     * Method for submitting url parameters to the Tokenized servers
     *
     * @param type Http request Method.
     * @param url  String with the API URL
     * @param hash Map of the url request parameters
     * @return JSONObject from the server
     */
    @DebugLog
    public JSONObject tokenizedJsonObjectRequest(int type, final String url, HashMap<String, String> hash) {

        // Only the parameter names are logged, never their values.
        if (hash != null) {
            Crashlytics.log(Log.DEBUG, "PETICION", " HASH " + hash.keySet());
        }
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        TokenizedJsonObjectRequest jsonRequest;
        // Same method split as insecureJsonObjectRequest: POST and PUT send the map as parameters,
        // other methods get a query string plus the map, and a null map means a bare URL.
        if (type == Request.Method.POST || type == Request.Method.PUT) {
            jsonRequest = new TokenizedJsonObjectRequest(type, url, hash, future, future);
        } else {
            if (hash != null) {
                jsonRequest = new TokenizedJsonObjectRequest(type, putURLParams(url, hash), hash, future, future);
            } else {
                jsonRequest = new TokenizedJsonObjectRequest(type, url, null, future, future);
            }

        }
        LollipopSingleton.getInstance(MyApplication.getContext()).addToRequestQueue(jsonRequest);
        Crashlytics.log(Log.DEBUG, "FUCK", "--->RequestManager Making Tokenized Request:" + url);
        JSONObject response;
        try {
            response = future.get(10L, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
            // Volley failures arrive wrapped in ExecutionException, so VolleyErrorHelper is asked
            // for their message. Other exceptions, such as a timeout, log their own message.
            if (e instanceof ExecutionException) {
                Crashlytics.log(Log.ERROR, "FUCK", "--->RequestManager Tokenized ExecutionException: " + e.getClass().getSimpleName() + " --> " + VolleyErrorHelper.getMessage(e));
            } else {
                Crashlytics.log(Log.ERROR, "FUCK", "--->RequestManager Tokenized Exception: " + e.getClass().getSimpleName() + " --> " + e.getMessage());
            }
            // Every failure path ends in an empty object, never in null.
            response = new JSONObject();
        }
        return response;
    }

    /**
     * Sends obj as a JSON body through the stock JsonObjectRequest with no extra headers and waits
     * up to ten seconds. Any exception yields an empty JSONObject.
     */
    @DebugLog
    private JSONObject insecureFutureJsonObjectRequest(int method, final String url, JSONObject obj) {
        JSONObject response;
        try {
            RequestFuture<JSONObject> future = RequestFuture.newFuture();

            JsonObjectRequest request = new JsonObjectRequest(method, url, obj, future, future);
            LollipopSingleton.getInstance(MyApplication.getContext()).addToRequestQueue(request);
            response = future.get(10L, TimeUnit.SECONDS);

        } catch (Exception e) {
            e.printStackTrace();

            Crashlytics.log(Log.ERROR, "FUCK", "--->RequestManager Exception: " + e.getClass().getSimpleName() + " --> " + e.getMessage());

            response = new JSONObject();

        }
        return response;
    }

    /**
     * Same blocking JSON-body call as insecureFutureJsonObjectRequest, but an anonymous request
     * subclass adds an Authorization bearer header and a userId header. Every JSON-body request
     * method in this class goes through here.
     */
    @DebugLog
    private JSONObject tokenizedFutureJsonObjectRequest(int method, final String url, JSONObject obj) {
        JSONObject response;
        try {
            if (obj != null) {
                // The payload is logged through withoutPassword, so a password field is kept out
                // of the log while obj itself is sent unchanged.
                Crashlytics.log(Log.DEBUG, "FLAVOR", " OBJ " + withoutPassword(obj));
            }
            Crashlytics.log(Log.DEBUG, "FLAVOR", "URL ---> " + url);
            // Logs only whether a token exists, never the token itself.
            Crashlytics.log(Log.DEBUG, "BEARER", " ---> " + (RequestManager.getInstance().getSessionToken() != null ? "present" : "null"));

            RequestFuture<JSONObject> future = RequestFuture.newFuture();

            JsonObjectRequest request = new JsonObjectRequest(method, url, obj, future, future) {
                // Volley calls getHeaders when it runs the request, so the token and the user id
                // are read at send time. A token set after queuing but before sending is still
                // used.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization",
                            "Bearer " + RequestManager.getInstance().getSessionToken());

                    // User mongo ID from the preference storage
                    String userId = UserManager.getUserMongoId();
                    headers.put("userId", userId);

                    return headers;
                }
            };
            LollipopSingleton.getInstance(MyApplication.getContext()).addToRequestQueue(request);
            response = future.get(10L, TimeUnit.SECONDS);

        } catch (Exception e) {
            e.printStackTrace();

            Crashlytics.log(Log.ERROR, "FUCK", "--->RequestManager Exception: " + e);

            response = new JSONObject();

        }
        return response;
    }

    /**
     * Copy of the payload for logging, without the stored password.
     */
    private static String withoutPassword(JSONObject obj) {
        try {
            // Reparsing the serialized text gives an independent copy, so removing the key leaves
            // the caller's object untouched, and that object is still sent in full. For example,
            // {"_id":"a","password":"p"} becomes {"_id":"a"}.
            JSONObject copy = new JSONObject(obj.toString());
            copy.remove("password");
            return copy.toString();
        } catch (JSONException e) {
            // A copy that fails to parse is logged as an empty string instead of the raw payload.
            return "";
        }
    }

    /**
     * Array variant of insecureJsonObjectRequest: the same method split and ten-second wait, but
     * the reply is a JSONArray and any failure gives an empty array.
     */
    @DebugLog
    private JSONArray insecureJsonArrayRequest(int type, final String url, HashMap<String, String> hash) {
        RequestFuture<JSONArray> future = RequestFuture.newFuture();
        InsecureJsonArrayRequest jsonRequest;
        if (type == Request.Method.POST || type == Request.Method.PUT) {
            jsonRequest = new InsecureJsonArrayRequest(type, url, hash, future, future);
        } else {
            if (hash != null) {
                jsonRequest = new InsecureJsonArrayRequest(type, putURLParams(url, hash), hash, future, future);
            } else {
                jsonRequest = new InsecureJsonArrayRequest(type, url, null, future, future);
            }

        }
        LollipopSingleton.getInstance(MyApplication.getContext()).addToRequestQueue(jsonRequest);
        Crashlytics.log(Log.DEBUG, "FUCK", "--->RequestManager Making Request:" + url);
        JSONArray response;
        try {
            response = future.get(10L, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.log(Log.ERROR, "FUCK", "--->RequestManager Exception: " + e.getClass().getSimpleName() + " --> " + e.getMessage());
            response = new JSONArray();
        }
        return response;
    }

    /**
     * Builds a query string by appending "?" and then key=value pairs in the map's iteration
     * order, which HashMap does not fix. For ruta ".../list" and {a=1} the result is
     * ".../list?a=1", and an empty map leaves ".../list?". Callers check for null first, because a
     * null map would fail at entrySet.
     */
    private String putURLParams(String ruta, HashMap<String, String> hash) {
        int i = 0;

        StringBuilder url = new StringBuilder(ruta);
        url.append("?");

        for (Map.Entry<String, String> param : hash.entrySet()) {
            // The counter only records whether a pair has already been written, so "&" goes before
            // every pair except the first.
            if (i > 0) {
                url.append("&");
            }
            url.append(param.getKey()).append("=").append(param.getValue());
            i++;
        }
        Crashlytics.log(Log.DEBUG, "FUCK", "--->RequestManager PutUrlParams:" + url.toString());
        return url.toString();
    }

    /**
     * Method to make the API Request for BY_NEARBY mosaic profiles
     *
     * @param jsonObject JSONObject to which location and filter are added
     * @return JSONObject with the json data
     */
    @DebugLog
    public JSONObject getUsersByNearby(JSONObject jsonObject) {
        Crashlytics.log(Log.DEBUG, "REQUEST ON NOT VISIBLE", "---> ByNearby");

        // Both helpers change jsonObject in place, adding _id, lat, lon and filter, and they
        // overwrite any of those keys the caller had already set.
        addGeoParamsToJsonObject(jsonObject);
        addFilterToJsonObject(jsonObject);
        Crashlytics.log(Log.DEBUG, "FUCK", "--->RequestManager jsonObject:" + jsonObject.toString());
        Crashlytics.log(Log.DEBUG, "GENDER_MOSAIC", "---> RequestManager jsonObject:" + jsonObject.toString());
        return tokenizedFutureJsonObjectRequest(Request.Method.POST, "https://api.backend.example/app/users-auth/getUsersByRegion", jsonObject);
    }

    /**
     * Method to make the API Request for BY_ONLINE mosaic profiles
     *
     * @param jsonObject JSONObject with filters for the request
     * @return JSONObject with the json data
     */
    @DebugLog
    public JSONObject getUsersByOnline(JSONObject jsonObject) {
        Crashlytics.log(Log.DEBUG, "REQUEST ON NOT VISIBLE", "---> ByOnline");
        try {
            // Unlike getUsersByNearby, no location is added here, only the filter and the user's
            // _id, which defaults to an empty string when none is stored.
            addFilterToJsonObject(jsonObject);
            jsonObject.put("_id", PreferencesHelper.readString(MyApplication.getContext(), "_id", ""));
            Crashlytics.log(Log.DEBUG, "FUCK", "--->RequestManager jsonObject:" + jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tokenizedFutureJsonObjectRequest(Request.Method.POST, "https://api.backend.example/app/users-auth/getOnlineUsers", jsonObject);
    }

    /**
     * Builds a body with userId, action and device, then copies extraParams on top. Because the
     * extras are put last, an extra keyed "action" or "userId" replaces the value set above. For
     * action "chat" with extras {count=1}, the body is {userId, action:"chat", device:"android",
     * count:1}.
     */
    @DebugLog
    public JSONObject consumeCredit(String action, HashMap<String, Object> extraParams) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", PreferencesHelper.readString(MyApplication.getContext(), "_id", ""));
            jsonObject.put("action", action);
            jsonObject.put("device", "android");
            if (extraParams != null) {
                for (Map.Entry<String, Object> entry : extraParams.entrySet()) {
                    jsonObject.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (JSONException e) {
            // A JSONException, such as one from a non-finite Double in extraParams, stops filling
            // the body, but the partly built object is still sent.
            e.printStackTrace();
        }
        return tokenizedFutureJsonObjectRequest(Request.Method.POST, "https://api.backend.example/app/credits/consume", jsonObject);
    }

    /**
     * Same body as consumeCredit without the device field, sent to the check endpoint instead;
     * extras still override earlier keys.
     */
    @DebugLog
    public JSONObject checkCredit(String action, HashMap<String, Object> extraParams) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", PreferencesHelper.readString(MyApplication.getContext(), "_id", ""));
            jsonObject.put("action", action);
            if (extraParams != null) {
                for (Map.Entry<String, Object> entry : extraParams.entrySet()) {
                    jsonObject.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tokenizedFutureJsonObjectRequest(Request.Method.POST, "https://api.backend.example/app/credits/check", jsonObject);
    }

    /**
     * Send the users Geolocalization.
     */
    @DebugLog
    public void sendUserLocation() {
        // Sends _id, lat and lon as PUT parameters and discards the reply. Because the helper
        // swallows failures, the caller gets no signal either way.
        HashMap<String, String> hash = new HashMap<>();
        addGeoParamsToHash(hash);
        tokenizedJsonObjectRequest(Request.Method.PUT, "https://api.backend.example/app/users-auth/updateGeospatialLocation", hash);
    }

    //---------------------------------------------------------------------------------------------------
    //----------------------------------------GEOLOCALIZATION REQUESTS------------------------------------
    //---------------------------------------------------------------------------------------------------

    @DebugLog
    private void addGeoParamsToHash(HashMap<String, String> hash) {
        // Coordinates come from preferences, with 1.0 as the default when none were stored, and
        // are sent as decimal strings produced by Double.toString.
        hash.put("_id", PreferencesHelper.readString(MyApplication.getContext(), "_id", ""));
        double dLat = PreferencesHelper.readDouble(MyApplication.getContext(), "lat", 1.0);
        double dLon = PreferencesHelper.readDouble(MyApplication.getContext(), "lon", 1.0);
        hash.put("lat", Double.toString(dLat));
        hash.put("lon", Double.toString(dLon));

        Crashlytics.log(Log.DEBUG, "GEO", "--->Lat:" + dLat + " Lon:" + dLon);
    }

    /**
     * JSON counterpart of addGeoParamsToHash: it writes the same _id, lat and lon, with the
     * coordinates stored as strings rather than as numbers.
     */
    @DebugLog
    private void addGeoParamsToJsonObject(JSONObject jsonObject) {
        try {
            jsonObject.put("_id", PreferencesHelper.readString(MyApplication.getContext(), "_id", ""));
            double dLat = PreferencesHelper.readDouble(MyApplication.getContext(), "lat", 1.0);
            double dLon = PreferencesHelper.readDouble(MyApplication.getContext(), "lon", 1.0);
            jsonObject.put("lat", Double.toString(dLat));
            jsonObject.put("lon", Double.toString(dLon));

            Crashlytics.log(Log.DEBUG, "FUCK", "Lat:" + dLat + " Lon:" + dLon);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The stored filter is JSON text. Empty text sets "filter" to JSONObject.NULL, so the key is
     * present with a JSON null. Text that fails to parse throws before the put, leaving "filter"
     * unset or at whatever value the caller gave it.
     */
    private void addFilterToJsonObject(JSONObject jsonObject) {
        try {
            String filterString = PreferencesHelper.readString(MyApplication.getContext(), "mosaic_filter", "");
            if (!filterString.isEmpty()) {
                jsonObject.put("filter", new JSONObject(filterString));
            } else {
                jsonObject.put("filter", JSONObject.NULL);
            }
            Crashlytics.log(Log.DEBUG, "GENDER_MOSAIC", "Sending --->JSonObject Filter: " + jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //---------------------------------------------------------------------------------------------------
    //---------------------------------------- CALL REQUESTS --------------------------------------------
    //---------------------------------------------------------------------------------------------------

    @DebugLog
    JSONObject sendPrivateCall(LoggedInActivity context, String senderID) {
        // Avatar url from the preferences, or the default one built from the user id
        HashMap<String, String> hash = new HashMap<>();
        // When no avatar URL is stored, one is built from the user's _id and written back to
        // "photo", so later calls find it stored and skip the rebuild.
        String userAvatarURL = PreferencesHelper.readString(context, "photo", "");
        if (userAvatarURL.isEmpty()) {
            userAvatarURL = "https://api.backend.example/app/images/avatares/" + PreferencesHelper.readString(context, "_id", "") + ".jpg";
            PreferencesHelper.writeString(context, "photo", userAvatarURL);
        }
        hash.put("sender_avatar_url", userAvatarURL);
        // The senderID argument is placed under receiver_id.
        hash.put("receiver_id", senderID);
        hash.put("sender_name", PreferencesHelper.readString(context, "name", ""));
        hash.put("sender_qb_id", PreferencesHelper.readString(context, "id_quickblox", ""));
        hash.put("notification_category", "CALL_SEND");
        return tokenizedJsonObjectRequest(Request.Method.POST, "https://api.backend.example/app/auth/directCall", hash);
    }

    //---------------------------------------------------------------------------------------------------
    //--------------------------------USER INITIALIZATION AND CONFIG REQUESTS----------------------------
    //---------------------------------------------------------------------------------------------------

    @DebugLog
    public JSONObject blockUser(final String userToBlockMongoID) {
        // Both ids are path segments. The map is null, so the POST carries only the URL.
        String loggedUserMongoID = PreferencesHelper.readString(MyApplication.getContext(), "_id", "");
        String url = "https://api.backend.example/app/" + "users-auth/" + loggedUserMongoID + "/blocked/" + userToBlockMongoID;
        return tokenizedJsonObjectRequest(Request.Method.POST, url, null);
    }

    /**
     * A GET with a null map keeps the URL exactly as built, with no query string appended.
     */
    @DebugLog
    public JSONObject addUserToFriends(String userToAddMongoId) {
        String loggedUserMongoID = PreferencesHelper.readString(MyApplication.getContext(), "_id", "");
        String url = "https://api.backend.example/app/" + "ajax-auth/addToFriends/" + loggedUserMongoID + "/" + userToAddMongoId;
        return tokenizedJsonObjectRequest(Request.Method.GET, url, null);
    }

    @DebugLog
    public JSONObject getUserFriends() {
        Crashlytics.log(Log.DEBUG, "REQUEST ON NOT VISIBLE", "---> Friends");
        String loggedUserMongoID = PreferencesHelper.readString(MyApplication.getContext(), "_id", "");
        // The user's id and a fixed trailing 0 form the path. The result is whatever the server
        // returns, or an empty object on failure.
        String url = "https://api.backend.example/app/" + "users-auth/" + loggedUserMongoID + "/friends/0";
        return tokenizedJsonObjectRequest(Request.Method.GET, url, null);
    }

    @DebugLog
    public JSONObject getFriendshipRequests() {
        Crashlytics.log(Log.DEBUG, "REQUEST ON NOT VISIBLE", "---> Friend Request");
        String loggedUserMongoID = PreferencesHelper.readString(MyApplication.getContext(), "_id", "");
        String url = "https://api.backend.example/app/" + "users-auth/" + loggedUserMongoID + "/friends/request/to/0";
        return tokenizedJsonObjectRequest(Request.Method.GET, url, null);
    }

    @DebugLog
    public JSONObject updateProfileInformation(HashMap<String, String> dataToUpdate) {
        // dataToUpdate is passed straight through as POST parameters, so its keys are entirely up
        // to the caller.
        return tokenizedJsonObjectRequest(Request.Method.POST, "https://api.backend.example/app/" + "ajax-auth/updateProfile", dataToUpdate);
    }

    // FUNCTION THAT UPDATES THE "id_quickblox" in the device preferences
    @DebugLog
    public void updateQbId(String user_id, String qb_id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", user_id);
        params.put("user_os", "android");
        params.put("user_qb_id", qb_id);
        // The preference is written before the request and regardless of its outcome, so the
        // stored id changes even when the server never receives it.
        PreferencesHelper.writeString(MyApplication.getContext(), "id_quickblox", qb_id);
        tokenizedJsonObjectRequest(Request.Method.POST, "https://api.backend.example/app/" + "users-auth/updatePushOrQbId", params);
    }

    /**
     * Method, if success, will ban the user sent in the request.
     *
     * @param senderMongoId   Mongo Id of the sender.
     * @param receiverMongoId Mongo Id of Banned User.
     * @param reason          Reason which is the ban.
     * @return A JSONObject with the confirmation.
     */
    public JSONObject banUserGivenMongoId(String senderMongoId, String receiverMongoId, String reason) {
        HashMap<String, String> userDataHashMap = new HashMap<>();
        // Sender, receiver and reason go out as POST parameters to a URL that keeps its trailing
        // slash.
        userDataHashMap.put("sender_id", senderMongoId);
        userDataHashMap.put("receiver_id", receiverMongoId);
        userDataHashMap.put("reason", reason);
        return tokenizedJsonObjectRequest(Request.Method.POST, "https://api.backend.example/app/" + "users-auth/ban/", userDataHashMap);
    }

    /**
     * Ban the user avatar.
     *
     * @param senderMongoId   Mongo Id of the sender.
     * @param receiverMongoId Mongo Id of Banned User.
     * @param reason          Reason which the avatar has to be banned.
     * @return A JSONObject with the confirmation.
     */
    public JSONObject banAvatarGivenMongoId(String senderMongoId, String receiverMongoId, String reason) {
        HashMap<String, String> userDataHashMap = new HashMap<>();
        // Same parameters as banUserGivenMongoId, sent to the avatar ban endpoint instead.
        userDataHashMap.put("sender_id", senderMongoId);
        userDataHashMap.put("receiver_id", receiverMongoId);
        userDataHashMap.put("reason", reason);
        return tokenizedJsonObjectRequest(Request.Method.POST, "https://api.backend.example/app/" + "users-auth/banAvatar/", userDataHashMap);
    }

    //---------------------------------------------------------------------------------------------------
    //--------------------------------USER PROFILE REQUESTS------------------------------------
    //---------------------------------------------------------------------------------------------------

    // FUNCTION THAT DELETES A FRIEND GIVEN THEIR ID
    @DebugLog
    public JSONObject deleteFriend(String friendId) {
        // The path carries the logged-in user's id followed by the friend's id, and the call is a
        // GET with no parameters.
        String url = "https://api.backend.example/app/" + "ajax-auth/removeToFriends/" + PreferencesHelper.readString(MyApplication.getContext(), "_id", null) + "/" + friendId;
        return tokenizedJsonObjectRequest(Request.Method.GET, url, null);
    }

    // FUNCTION THAT DELETES THE USER PROFILE
    JSONObject deleteProfile(HashMap<String, String> hashMap) {
        // The map's contents are chosen by the caller and sent as POST parameters unchanged.
        return tokenizedJsonObjectRequest(Request.Method.POST, "https://api.backend.example/app/" + "users-auth/removeProfile", hashMap);
    }

    // FACEBOOK SHARE
    @DebugLog
    public JSONObject sendShareFBPostID(String postId) {
        try {
            // A null postId is replaced by the current local time in the pattern yyyy-MM-dd
            // HH:mm:ss followed by one fixed extra character, so the server always receives a
            // non-null postId.
            if (postId == null) {
                Calendar cal = new GregorianCalendar();
                Date date = cal.getTime();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss" + "\u00ba");
                postId = df.format(date);
            }
            JSONObject obj = new JSONObject();
            JSONObject receiptObj = new JSONObject();

            // Exactly one credential is added: provider_id when the stored auth_type equals the
            // literal checked here, otherwise the stored password. Both default to an empty
            // string.
            if (PreferencesHelper.readString(MyApplication.getContext(), "auth_type", "").equals("auth_facebook")) {
                obj.put("provider_id", PreferencesHelper.readString(MyApplication.getContext(), "provider_id", ""));
            } else {
                obj.put("password", PreferencesHelper.readString(MyApplication.getContext(), "password", ""));
            }
            obj.put("_id", PreferencesHelper.readString(MyApplication.getContext(), "_id", ""));
            obj.put("subscription_provider", "SHAREFB");
            receiptObj.put("postId", postId);
            obj.put("receipt", receiptObj);

            return tokenizedFutureJsonObjectRequest(Request.Method.POST, "https://api.backend.example/app/" + "users-auth/shareFB", obj);
        } catch (JSONException e) {
            Crashlytics.log(Log.ERROR, "FUCK", "--->RequestManager Exception: " + e.getClass().getSimpleName() + " --> " + e.getMessage());
            return new JSONObject();
        }
    }

    /**
     * Method that sends a push notification message to another user given their id via BACKEND
     *
     * @param opponentMongoId ID of the user to send the push message to.
     * @param message         Message that will be sent in the push notification.
     * @return JSONObject with the result of the http request.
     */
    @DebugLog
    public JSONObject sendPrivateMessage(String opponentMongoId, String message) {
        HashMap<String, String> params = new HashMap<>();
        // The sender id comes from preferences, and the message text is sent unchanged as a POST
        // parameter.
        params.put("sender_id", PreferencesHelper.readString(MyApplication.getContext(), "_id", ""));
        params.put("receiver_id", opponentMongoId);
        params.put("category", "MESSAGE_SENT");
        params.put("message_body", message);
        return tokenizedJsonObjectRequest(Request.Method.POST, "https://api.backend.example/app/auth/directMessage", params);
    }

    //---------------------------------------------------------------------------------------------------
    //---------------------------------------- PAYMENT REQUESTS FOR ANDROID--------------------------------
    //---------------------------------------------------------------------------------------------------

    // FUNCTION THAT SENDS THE SUBSCRIPTION PURCHASE DATA TO THE API
    @DebugLog
    public JSONObject sendSuscriptionInfo(String responseData, String signature) {
        // Delegates with checkedWhenStart false, so the server receives subscription_checked as
        // false.
        return sendSuscriptionInfo(responseData, signature, false);
    }


    public JSONObject sendPurchaseInfo(String creditsItem, String purchase) {
        // Delegates to the three-argument overload with checkedWhenStart false.
        return sendPurchaseInfo(creditsItem, purchase, false);
    }

    // FUNCTION THAT SENDS THE SUBSCRIPTION PURCHASE DATA AND SIGNATURE TO THE API
    @DebugLog
    JSONObject sendSuscriptionInfo(String responseData, String signature, boolean checkedWhenStart) {
        Crashlytics.log(Log.DEBUG, "FLAVOR", "RESPONSEDATA" + responseData);
        Crashlytics.log(Log.DEBUG, "FLAVOR", "SIGNATURE" + signature);
        try {
            JSONObject obj = new JSONObject();
            JSONObject receiptObj = new JSONObject();
            // responseData must be the text of a JSON object. If it is not, this constructor
            // throws, nothing is sent, and the method returns null rather than an empty object, so
            // callers must check for null.
            JSONObject purchaseData = new JSONObject(responseData);
            obj.put("password", PreferencesHelper.readString(MyApplication.getContext(), "password", ""));
            obj.put("_id", PreferencesHelper.readString(MyApplication.getContext(), "_id", ""));
            obj.put("subscription_provider", "GOOGLE");
            obj.put("subscription_checked", checkedWhenStart);

            // The parsed purchase data is nested under receipt.data next to the signature, giving
            // {password, _id, subscription_provider, subscription_checked, receipt:{data,
            // signature}}.
            receiptObj.put("data", purchaseData);
            receiptObj.put("signature", signature);
            obj.put("receipt", receiptObj);
            Crashlytics.log(Log.DEBUG, "FLAVOR", "JSON BUY SUBS" + withoutPassword(obj));
            return tokenizedFutureJsonObjectRequest(Request.Method.POST, "https://api.backend.example/app/" + "users-auth/storeSubscription", obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    // FUNCTION THAT ASKS THE API TO REMOVE THE USER SUBSCRIPTION
    @DebugLog
    public JSONObject removeSuscription() {
        Crashlytics.log(Log.INFO, TAG, "--->removeSuscription");
        HashMap<String, String> updateInfoPostParams = new HashMap<>();
        // Sends only the stored user id. Like every call through the tokenized helper, a failure
        // returns an empty object.
        updateInfoPostParams.put("userId", PreferencesHelper.readString(MyApplication.getContext(), "_id", ""));
        return tokenizedJsonObjectRequest(Request.Method.POST, "https://api.backend.example/app/" + "users-auth/removeSubscription", updateInfoPostParams);
    }

    //---------------------------------------------------------------------------------------------------
    //------------------------------------ MANDAR CHECKQBID Y QB PUSH ID A LA API-------------------------
    //---------------------------------------------------------------------------------------------------

    @DebugLog
    public JSONObject sendQBPushAndDeviceID(String userMongoIDParam, String quickBloxIDParam, String pushIdParam, String deviceIDparam, String caller, ContextWrapper contextWrapper) {
        // The request is skipped, returning an empty object, only when quickBloxIDParam and
        // pushIdParam are both null or blank. A device id alone is not enough. Optional fields
        // that are null or blank are left out of the parameters instead of being sent empty.
        if (Functions.isNullOrTrimmedEmpty(quickBloxIDParam) && Functions.isNullOrTrimmedEmpty(pushIdParam)) {
            Crashlytics.log(Log.ERROR, "FUCK", "--->PUSH sendQBPushAndDeviceID LoggedInActivity NOT ENOUGH PARAMS // CALLER:" + caller);
            return new JSONObject();
        } else {
            Crashlytics.log(Log.DEBUG, "FUCK", "--->PUSH sendQBPushAndDeviceID CALLER: " + caller + " // PARAMS->" + userMongoIDParam + "," + quickBloxIDParam + pushIdParam);

            HashMap<String, String> updateInfoPostParams = new HashMap<>();

            updateInfoPostParams.put("user_id", userMongoIDParam);
            updateInfoPostParams.put("user_os", "android");
            if (!Functions.isNullOrTrimmedEmpty(quickBloxIDParam)) {
                updateInfoPostParams.put("user_qb_id", quickBloxIDParam);
                // The id is saved through the passed contextWrapper before the request goes out,
                // so it stays stored even when the request fails.
                PreferencesHelper.writeString(contextWrapper, "id_quickblox", quickBloxIDParam);
            }
            if (!Functions.isNullOrTrimmedEmpty(deviceIDparam)) {
                updateInfoPostParams.put("device_id", deviceIDparam);
            }
            if (!Functions.isNullOrTrimmedEmpty(pushIdParam)) {
                updateInfoPostParams.put("user_push_id", pushIdParam);
            }

            return tokenizedJsonObjectRequest(Request.Method.POST, "https://api.backend.example/app/" + "users-auth/updatePushOrQbId", updateInfoPostParams);
        }
    }

    @DebugLog
    public void notifyLollipopLogout() {
        HashMap<String, String> requestParams = new HashMap<String, String>();
        // The user id comes from UserManager, and the server's reply is ignored.
        requestParams.put("user_id", UserManager.getUserMongoId());
        tokenizedJsonObjectRequest(Request.Method.POST, "https://api.backend.example/app/" + "users-auth/logOutUser", requestParams);
    }

    // FUNCTION THAT SENDS THE CREDITS PURCHASE DATA TO THE API
    @DebugLog
    JSONObject sendPurchaseInfo(String creditsItem, String purchase, boolean checkedWhenStart) {
        JSONObject obj = new JSONObject();
        try {
            // The body holds userId, device, creditsItem and the purchase text as a plain string
            // under purchaseInfo. Unlike sendSuscriptionInfo, the purchase text is not parsed into
            // JSON.
            obj.put("userId", UserManager.getUserMongoId());
            obj.put("device", "android");
            obj.put("creditsItem", creditsItem);
            obj.put("purchaseInfo", purchase);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Crashlytics.log(Log.DEBUG, "USER", " " + UserManager.getUserMongoId());
        return tokenizedFutureJsonObjectRequest(Request.Method.POST, "https://api.backend.example/app/credits/topup", obj);
    }

    //---------------------------------------------------------------------------------------------------
    //------------------------------------ MANDAR CAMBIAR SETTINGS ROUlETTE A LA API-------------------------
    //---------------------------------------------------------------------------------------------------

    JSONObject changeRouletteSettings(JSONObject object) {
        // The caller's object is sent unchanged as the JSON body, with the authorization and
        // userId headers added by the helper.
        return tokenizedFutureJsonObjectRequest(Request.Method.POST, "https://api.backend.example/app/" + "ajax-auth/saveSettings", object);
    }

    //---------------------------------------------------------------------------------------------------
    //------------------------------------ MANDAR CHECKCHAT A LA API-------------------------
    //---------------------------------------------------------------------------------------------------

    public JSONObject checkChat(JSONObject params) {
        // Sends params as given, and an empty object comes back on any failure or timeout.
        return tokenizedFutureJsonObjectRequest(Request.Method.POST, "https://api.backend.example/app/credits/checkChat", params);
    }
}
