/*
 * Static helpers used across the app: time and string utilities, keyboard hiding, SHA-1 hex
 * hashing, rounding and bordering of bitmaps, a device identifier, a maintenance dialog and
 * screen-capture blocking. Country detection is a two-stage chain: performLatLongToCountryRequest
 * asks the Google Maps geocoding JSON API for the country of a coordinate, and on a network error
 * or when no country is found it falls back to performIPtoCountryRequest, which asks geoplugin.
 * Both stages hand the country, or null, to the calling SplashActivity or LoginActivity, and both
 * store coordinates in preferences under "lat" and "lon". The two call-end notifications post
 * through TokenizedJsonObjectRequest. All four network methods queue on LollipopSingleton, so
 * their results arrive later on listeners, never as return values.
 */
package com.minenor.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.activities.LoginActivity;
import com.minenor.activities.SplashActivity;

import hugo.weaving.DebugLog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no fields; the only state these helpers share is preferences written through
 * PreferencesHelper, such as "lat", "lon" and the user's "_id".
 */
public class Functions
{
    //--------------------------------------------------------------
    // HELPER FUNCTIONS
    //--------------------------------------------------------------

    public static long getCurrentUnixTime()
    {
        // Integer division truncates to whole seconds, e.g. 12999 ms becomes 12.
        return System.currentTimeMillis() / 1000;
    }

    //--------------------------------------------------------------

    public static boolean isNullOrTrimmedEmpty(String stringParam)
    {
        // True for null, "" and whitespace-only text such as " \t"; trim also strips newlines and
        // other control characters.
        return stringParam == null || stringParam.trim().isEmpty();
    }

    //----------------------------------------

    @DebugLog
    public static String intentToString(Intent intent)
    {
        // A null intent yields an empty string rather than null, so callers can log the result
        // directly.
        if (intent != null)
        {
            StringBuilder sb = new StringBuilder()
                    .append("action: ").append(intent.getAction())
                    .append(" data: ").append(intent.getDataString())
                    .append(" extras: ");
            if (intent.getExtras() != null)
            {
                // Each value is appended through its own string form, so an extra id with value 5
                // adds "id=5 "; with no extras the text ends at "extras: ".
                for (String key : intent.getExtras().keySet())
                    sb.append(key).append("=").append(intent.getExtras().get(key)).append(" ");
            }
            return sb.toString();
        }
        else
        {
            return "";
        }
    }

    //--------------------------------------------------------------

    public static String getGMTDatetime()
    {
        // Locale.UK keeps month abbreviations in English, so the parse below reads exactly what
        // the format writes.
        SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss", Locale.UK);
        dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));

        SimpleDateFormat dateFormatLocal = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss", Locale.UK);
        dateFormatLocal.setTimeZone(TimeZone.getTimeZone("GMT"));

        // Returned unchanged only if the parse fails.
        String formattedDate = "INVALID_DATE";
        try
        {
            // The format-then-parse round trip drops the milliseconds, and Date.toString renders
            // the instant in the default time zone with its own fixed pattern, not the yyyy-MMM-dd
            // pattern used above.
            formattedDate = dateFormatLocal.parse(dateFormatGmt.format(new Date())).toString();
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        return formattedDate;
    }

    //--------------------------------------------------------------

    public static void hideKeyboard(Activity activity)
    {
        // A null activity is only logged; nothing is hidden.
        if (activity == null)
        {
            Crashlytics.log(Log.ERROR, "FUCK", "--->hideKeyboard NO ACTIVITY");
        }
        else
        {
            View view = activity.getCurrentFocus();
            // With no focused view there is no window token to pass, so the keyboard is left as it
            // is.
            if (view != null)
            {
                InputMethodManager inputManager = (InputMethodManager) activity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED.
                inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    //--------------------------------------------------------------

    public static String sha1(String input)
    {
        MessageDigest mDigest = null;
        try
        {
            mDigest = MessageDigest.getInstance("SHA1");
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        // getBytes uses the platform default charset; if the algorithm lookup failed the digest is
        // empty and the method returns "".
        byte[] result = mDigest != null ? mDigest.digest(input.getBytes()) : new byte[0];

        StringBuilder sb = new StringBuilder();
        // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, keeping two
        // zero-padded digits per byte: 0x0a becomes 0x10a, "10a", then "0a"; a 20-byte digest
        // gives 40 characters.
        for (byte b : result) sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));


        return sb.toString();
    }

    //----------------------------------------

    public static Object getLastNotNullElementFromList(List list)
    {
        // Returns null for a null or empty list, and also when every element is null.
        if (list == null || list.isEmpty()) return null;

        // Scans backwards, so the first non-null element found is the last one in the list.
        for (int i = list.size() - 1; i >= 0; i--)
        {
            if (list.get(i) != null) return list.get(i);
        }

        return null;
    }

    //--------------------------------------------------------------

    @DebugLog
    private static String getCountryFromGoogleMapsAddressJSON(JSONObject addressJSONObject)
    {
        // Runs first, so the first result's coordinates reach preferences even when no country is
        // found below.
        putLatAndLongInPrefFromJSON(addressJSONObject);

        // optJSONArray gives null when "results" is missing or not an array, which falls through
        // to the null return.
        JSONArray jsonArrayResults = addressJSONObject.optJSONArray("results");

        if (jsonArrayResults != null && jsonArrayResults.length() > 0)
        {
            // Walks results, then their address components, then each component's types, and stops
            // at the first component typed "country", compared case-insensitively.
            for (int k = 0; k < jsonArrayResults.length(); k++)
            {
                JSONObject jsonObjectResultActual = jsonArrayResults.optJSONObject(k);

                if (jsonObjectResultActual != null && jsonObjectResultActual.length() > 0)
                {

                    JSONArray jsonArrayAddressComponents = jsonObjectResultActual.optJSONArray
                            ("address_components");

                    if (jsonArrayAddressComponents != null && jsonArrayAddressComponents
                            .length() > 0)
                    {
                        for (int i = 0; i < jsonArrayAddressComponents.length(); i++)
                        {
                            JSONObject jsonObjectComponenteActual = jsonArrayAddressComponents
                                    .optJSONObject(i);

                            if (jsonObjectComponenteActual != null && jsonObjectComponenteActual
                                    .length() > 0)
                            {
                                JSONArray jsonArrayTipos = jsonObjectComponenteActual
                                        .optJSONArray("types");

                                if (jsonArrayTipos != null && jsonArrayTipos.length() > 0)
                                {
                                    for (int j = 0; j < jsonArrayTipos.length(); j++)
                                    {
                                        if (jsonArrayTipos.optString(j).equalsIgnoreCase
                                                ("country"))
                                        {
                                            String countryLongName = jsonObjectComponenteActual
                                                    .optString("long_name");

                                            // optString gives "" for a missing name, so the length
                                            // check skips it; a one-character name is skipped too
                                            // and the search continues.
                                            if (countryLongName != null && countryLongName
                                                    .length() > 1)
                                            {
                                                Crashlytics.log(Log.INFO, "FUCK",
                                                        "--->GPS Pais JSON Google:" +
                                                                countryLongName);
                                                return countryLongName;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        Crashlytics.log(Log.ERROR, "FUCK", "--->GPS NO HAY PAIS JSON");
        // Reached when no result carries a usable country component.
        return null;
    }

    //----------------------------------------

    @DebugLog
    private static void putLatAndLongInPrefFromJSON(JSONObject addressJSONObject)
    {
        // Only the first result's geometry.location is read; later results never change the stored
        // coordinates.
        JSONArray jsonArrayResults = addressJSONObject.optJSONArray("results");

        if (jsonArrayResults != null && jsonArrayResults.length() > 0)
        {
            JSONObject firstObj = jsonArrayResults.optJSONObject(0);

            if (firstObj != null && firstObj.length() > 0)
            {
                JSONObject geometry = firstObj.optJSONObject("geometry");

                if (geometry != null && geometry.length() > 0)
                {
                    JSONObject location = geometry.optJSONObject("location");

                    if (location != null && location.length() > 0)
                    {
                        // The response key "lng" is stored under "lon", matching the key the IP
                        // lookup writes.
                        PreferencesHelper.writeDouble(MyApplication.getContext(), "lon", location
                                .optDouble("lng"));
                        PreferencesHelper.writeDouble(MyApplication.getContext(), "lat", location
                                .optDouble("lat"));

                        Crashlytics.log(Log.INFO, "FUCK", "Added Lat & " +
                                "Long To Preferences from Google Address JSON");
                    }
                }
            }
        }
    }

    //--------------------------------------------------------------

    @DebugLog
    public static void performIPtoCountryRequest(final Activity activity)
    {
        // The request sends no parameters, so the answer depends only on who makes it.
        final String ipToAddressRequestURL = "http://www.geoplugin.net/json.gp";

        Crashlytics.log(Log.DEBUG, "FUCK", "--->GPS getAddressJSONObjectFromIP->" +
                ipToAddressRequestURL);

        // Built even when activity is null, but queued only when it is not.
        final InsecureJsonObjectRequest ipToAddressRequest = new InsecureJsonObjectRequest(Request
                .Method.GET,
                ipToAddressRequestURL, null, new Response.Listener<JSONObject>()
        {
            @DebugLog
            @Override
            public void onResponse(JSONObject response)
            {
                // Coordinates are stored before the country is handed over, each falling back to
                // 0.0 when missing.
                if (activity != null)
                {
                    PreferencesHelper.writeDouble(activity, "lat", getLatitudeFromIPAddressJSON
                            (response));
                    PreferencesHelper.writeDouble(activity, "lon", getLongitudeFromIPAddressJSON
                            (response));

                    // Only SplashActivity and LoginActivity receive the country; any other
                    // activity gets just the stored coordinates.
                    if (activity instanceof SplashActivity)
                    {
                        ((SplashActivity) activity).handleGottenCountry(getCountryFromIPAddressJSON
                                (response));
                    }
                    else if (activity instanceof LoginActivity)
                    {
                        ((LoginActivity) activity).procesarPaisObtenido
                                (getCountryFromIPAddressJSON(response));
                    }
                }


            }
        }, new Response.ErrorListener()
        {
            @DebugLog
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Crashlytics.log(Log.ERROR, "FUCK", "--->getAddressJSONObjectFromIP onErrorResponse:" + VolleyErrorHelper
                        .getMessage(error));

                // On a failed request the same two activities receive null as the country; stored
                // coordinates are left untouched.
                if (activity != null)
                {
                    if (activity instanceof SplashActivity)
                    {
                        ((SplashActivity) activity).handleGottenCountry(null);
                    }
                    else if (activity instanceof LoginActivity)
                    {
                        ((LoginActivity) activity).procesarPaisObtenido(null);
                    }
                }
            }
        });

        if (activity != null)
        {
            // Requests are queued only with a live activity, which is the context passed to the
            // shared queue.
            LollipopSingleton.getInstance(activity).addToRequestQueue(ipToAddressRequest);
        }
        else
        {
            Crashlytics.log(Log.ERROR, "FUCK", "--->GPS " +
                    "getAddressJSONObjectFromIP " +
                    "NO CONTEXT");
        }
    }

    //----------------------------------------

    @DebugLog
    private static String getCountryFromIPAddressJSON(JSONObject addressJSONObject)
    {
        Crashlytics.log(Log.VERBOSE, "FUCK", "--->GPS getCountryFromIPAddressJSON->" + addressJSONObject + "<-");

        String userCountry = null;

        if (addressJSONObject != null)
        {
            // The null fallback makes a missing key return null rather than "", so callers can
            // tell "no country" apart.
            userCountry = addressJSONObject.optString("geoplugin_countryName", null);

            if (userCountry == null)
            {
                Crashlytics.log(Log.ERROR, "FUCK", "--->GPS NO " +
                        "HAY PAIS POR IP");
            }
            else
            {
                Crashlytics.log(Log.INFO, "FUCK", "--->GPS PAIS POR IP: "
                        + userCountry);
            }
        }
        else
        {
            Crashlytics.log(Log.ERROR, "FUCK", "--->GPS NO HAY JSONPAIS IP");
        }

        return userCountry;
    }

    //----------------------------------------

    @DebugLog
    private static Double getLatitudeFromIPAddressJSON(JSONObject addressJSONObject)
    {
        // 0.0 serves as both the default and the not-found marker, so an exact latitude of 0 is
        // logged as missing but still returned.
        Double latitude = 0d;

        if (addressJSONObject != null)
        {
            // optDouble also reads numeric strings, e.g. "40.4" gives 40.4; other values fall back
            // to 0.0.
            latitude = addressJSONObject.optDouble("geoplugin_latitude", 0d);

            if (latitude == 0d)
            {
                Crashlytics.log(Log.ERROR, "FUCK", "--->getLatitudeFromIPAddressJSON->NONE");
            }
            else
            {
                Crashlytics.log(Log.DEBUG, "FUCK", "--->getLatitudeFromIPAddressJSON->" + latitude);
            }
        }
        else
        {
            Crashlytics.log(Log.ERROR, "FUCK", "--->getLatitudeFromIPAddressJSON NO JSON -> 0.0");
        }

        return latitude;
    }

    //----------------------------------------

    @DebugLog
    private static Double getLongitudeFromIPAddressJSON(JSONObject addressJSONObject)
    {
        // Same rules as the latitude lookup, applied to the "geoplugin_longitude" key.
        Double longitude = 0d;

        if (addressJSONObject != null)
        {
            longitude = addressJSONObject.optDouble("geoplugin_longitude", 0d);

            if (longitude == 0d)
            {
                Crashlytics.log(Log.ERROR, "FUCK", "--->getLongitudeFromIPAddressJSON->NONE");
            }
            else
            {
                Crashlytics.log(Log.DEBUG, "FUCK", "--->getLongitudeFromIPAddressJSON->" + longitude);
            }
        }
        else
        {
            Crashlytics.log(Log.ERROR, "FUCK",
                    "--->getLongitudeFromIPAddressJSON NO JSON -> 0.0");
        }
        return longitude;
    }

    //--------------------------------------------------------------

    @DebugLog
    public static void performLatLongToCountryRequest(double latitude, double longitude, final
    Activity activity)
    {
        // With no activity nothing is requested and no callback ever fires.
        if (activity != null)
        {
            // The coordinate is joined with Java's double formatting, e.g. 40.4 and -3.7 give
            // address=40.4,-3.7; language=en asks for English place names.
            String requestURL = "http://maps.google.com/maps/api/geocode/json?address=" + latitude + "," + longitude +
                    "&language=en&sensor=false";

            InsecureJsonObjectRequest getAddressJSONObjectRequest = new InsecureJsonObjectRequest
                    (Request.Method.GET, requestURL, null, new Response.Listener<JSONObject>()
                    {
                        @Override
                        public void onResponse(JSONObject response)
                        {
                            Crashlytics.log(Log.VERBOSE, "FUCK", "--->performLatLongToCountryRequest onResponse:" + response);

                            // Parsing also writes the first result's coordinates to preferences.
                            String countryFromJSON = getCountryFromGoogleMapsAddressJSON(response);

                            // A missing or blank country falls back to the IP lookup, which
                            // reports to the same activity.
                            if (isNullOrTrimmedEmpty(countryFromJSON))
                            {
                                performIPtoCountryRequest(activity);
                            }
                            else
                            {
                                // The response is parsed again for the callback, repeating the
                                // preference write; for the same response it yields the same
                                // country as countryFromJSON.
                                if (activity instanceof SplashActivity)
                                {
                                    ((SplashActivity) activity).handleGottenCountry
                                            (getCountryFromGoogleMapsAddressJSON(response));
                                }
                                else if (activity instanceof LoginActivity)
                                {
                                    ((LoginActivity) activity).procesarPaisObtenido
                                            (getCountryFromGoogleMapsAddressJSON(response));
                                }
                            }
                        }
                    }, new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            Crashlytics.log(Log.ERROR, "FUCK", "--->performLatLongToCountryRequest onErrorResponse:" + VolleyErrorHelper
                                    .getMessage(error));

                            // Network failures also fall back to the IP lookup, so the activity
                            // still gets a country or null.
                            performIPtoCountryRequest(activity);
                        }
                    });

            LollipopSingleton.getInstance(activity).addToRequestQueue(getAddressJSONObjectRequest);
        }
    }

    //--------------------------------------------------------------

    @DebugLog
    public static void sendCancelCallPushGivenReceiverMongoID(String receiverMongoID, Context context)
    {
        // Null and empty IDs are logged and dropped; unlike the reject method, a whitespace-only
        // ID is still sent.
        if (receiverMongoID == null)
        {
            Crashlytics.log(Log.ERROR, "FUCK", "--->REJECT " +
                    "sendCancelCallPushGivenReceiverMongoID() " +
                    "OPPONENT ID NULL");
        }
        else
        {
            if (receiverMongoID.isEmpty())
            {
                Crashlytics.log(Log.ERROR, "FUCK", "--->REJECT " +
                        "sendCancelCallPushGivenReceiverMongoID() " +
                        "OPPONENT ID EMPTY");
            }
            else
            {
                // Body: the receiver, the current user's "_id" from preferences ("" if unset) and
                // the category CALL_END.
                final HashMap<String, String> cancelCallParams = new HashMap<>();

                cancelCallParams.put("receiver_id", receiverMongoID);
                cancelCallParams.put("sender_id", PreferencesHelper.readString(context, "_id", ""));

                cancelCallParams.put("notification_category", "CALL_END");

                // The outcome is only logged; the caller gets nothing back and no retry is made.
                TokenizedJsonObjectRequest rejectCallRequest = new TokenizedJsonObjectRequest
                        (Request.Method.POST, "https://api.videochat.example/service/auth/directCall", cancelCallParams,
                                new Response.Listener<JSONObject>()
                                {
                                    @DebugLog
                                    @Override
                                    public void onResponse(JSONObject response)
                                    {
                                        // optBoolean gives false when "success" is missing, so
                                        // that case is logged as not successful.
                                        if (response.optBoolean("success"))
                                        {
                                            Crashlytics.log(Log.DEBUG, "FUCK", "--->PRIVATE " +
                                                    "sendCancelCallPushGivenReceiverMongoID onResponse SUCCESS " +
                                                    "OK:" + response);
                                        }
                                        else
                                        {
                                            Crashlytics.log(Log.ERROR, "FUCK", "--->PRIVATE " +
                                                    "sendCancelCallPushGivenReceiverMongoID onResponse " +
                                                    "NOT SUCCESS:" + response);
                                        }
                                    }
                                }, new Response.ErrorListener()
                        {
                            @DebugLog
                            @Override
                            public void onErrorResponse(VolleyError error)
                            {
                                Crashlytics.log(Log.ERROR, "FUCK", "--->PRIVATE " +
                                        "sendCancelCallPushGivenReceiverMongoID onErrorResponse:" +
                                        VolleyErrorHelper.getMessage(error));

                                error.printStackTrace();
                            }
                        });

                LollipopSingleton.getInstance(context).addToRequestQueue(rejectCallRequest);
            }
        }
    }

    //--------------------------------------------------------------

    @DebugLog
    public static void sendRejectCallPushGivenCallerQBID(String callerUserQuickBloxID, Context context)
    {
        // Null, empty and whitespace-only IDs are all rejected before any request is built.
        if (isNullOrTrimmedEmpty(callerUserQuickBloxID))
        {
            Crashlytics.log(Log.ERROR, "FUCK", "--->REJECT " +
                    "sendRejectCallPushToQBID() " +
                    "NO OPPONENT QB ID");
        }
        else
        {
            Crashlytics.log(Log.DEBUG, "FUCK", "--->REJECT " +
                    "sendRejectCallPushToQBID()");

            final HashMap<String, String> rejectCallParams = new HashMap<>();

            // The receiver is named by "receiver_qb_id" instead of "receiver_id"; sender and
            // category match the cancel request.
            rejectCallParams.put("receiver_qb_id", callerUserQuickBloxID);
            rejectCallParams.put("sender_id", PreferencesHelper.readString(context, "_id", ""));

            rejectCallParams.put("notification_category", "CALL_END");

            TokenizedJsonObjectRequest rejectCallRequest = new TokenizedJsonObjectRequest(Request
                    .Method
                    .POST, "https://api.videochat.example/service/auth/directCall", rejectCallParams, new Response
                    .Listener<JSONObject>()
            {
                @DebugLog
                @Override
                public void onResponse(JSONObject response)
                {
                    // Success is logged at WARN level here, at DEBUG in the cancel request.
                    if (response.optBoolean("success"))
                    {
                        Crashlytics.log(Log.WARN, "FUCK", "--->REJECT rejectCallRequest onResponse " +
                                "SUCCESS OK:" + response);
                    }
                    else
                    {
                        Crashlytics.log(Log.ERROR, "FUCK", "--->REJECT rejectCallRequest onResponse " +
                                "NOT SUCCESS:" + response);
                    }
                }
            }, new Response.ErrorListener()
            {
                @DebugLog
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    Crashlytics.log(Log.ERROR, "FUCK", "--->REJECT " +
                            "rejectCallRequest onErrorResponse:" + VolleyErrorHelper
                            .getMessage(error));

                    error.printStackTrace();
                }
            });

            LollipopSingleton.getInstance(context).addToRequestQueue
                    (rejectCallRequest);
        }
    }

    //----------------------------------------

    static Bitmap getRoundedBitmap(Bitmap srcBitmap, int cornerRadius)
    {
        // ARGB_8888 keeps an alpha channel, so the cut-away corners stay transparent.
        Bitmap dstBitmap = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), Bitmap
                .Config.ARGB_8888);
        Canvas canvas = new Canvas(dstBitmap);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);

        final Rect rect = new Rect(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());
        final RectF rectF = new RectF(rect);

        // The rounded rectangle is drawn first as an opaque mask; SRC_IN then keeps source pixels
        // only where the mask has alpha, so swapping these two draws would lose the rounding.
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(srcBitmap, 0, 0, paint);

        // The source is recycled, so callers must not touch srcBitmap afterwards and must use the
        // returned bitmap instead.
        srcBitmap.recycle();

        return dstBitmap;
    }

    //----------------------------------------

    static Bitmap addBorderToRoundedBitmap(Bitmap srcBitmap, int cornerRadius, int borderWidth, int
            borderColor)
    {
        // The stroke is centred on the rectangle's edge, so a stroke of twice the width set
        // borderWidth in from the edges spans the whole outer band: a 100x100 source with
        // borderWidth 4 gives a 108x108 bitmap whose stroke covers 0 to 8 px from each edge.
        final int doubleBorderWidth = borderWidth * 2;

        Bitmap dstBitmap = Bitmap.createBitmap(
                srcBitmap.getWidth() + doubleBorderWidth,
                srcBitmap.getHeight() + doubleBorderWidth,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dstBitmap);

        final Paint paint = new Paint();
        paint.setColor(borderColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(doubleBorderWidth);
        paint.setAntiAlias(true);

        final Rect rect = new Rect(
                doubleBorderWidth / 2,
                doubleBorderWidth / 2,
                dstBitmap.getWidth() - doubleBorderWidth / 2,
                dstBitmap.getHeight() - doubleBorderWidth / 2);
        final RectF rectF = new RectF(rect);

        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
        // Drawn after the stroke at offset borderWidth, so the image hides the stroke's inner half
        // and leaves a band borderWidth wide; with transparent corners, e.g. from
        // getRoundedBitmap, the rounded stroke shows through there.
        canvas.drawBitmap(srcBitmap, doubleBorderWidth / 2, doubleBorderWidth / 2, null);

        // As in getRoundedBitmap, the source is recycled and only the returned bitmap stays
        // usable.
        srcBitmap.recycle();

        return dstBitmap;
    }

    //--------------------------------------------------------------

    @DebugLog
    public static String generateDeviceId(final Context context)
    {
        // Combines the Wi-Fi MAC, ANDROID_ID and the Bluetooth address; the same inputs always
        // give the same identifier.
        WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        String macAddr = wifiInf.getMacAddress();
        // Prefixing "" turns a null ANDROID_ID into the text "null", so hashCode below always has
        // an object to work on.
        String androidId = "" + android.provider.Settings.Secure.getString(context
                .getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        String ba_adr;
        try
        {
            BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
            // Any exception here, such as a device without a Bluetooth adapter, leaves ba_adr
            // empty.
            ba_adr = ba.getAddress();
        }
        catch (Exception e)
        {
            ba_adr = "";
            androidId += ba_adr;
        }
        if (ba_adr != null)
        {
            androidId += ba_adr;
        }
        // A null MAC becomes "" so its hashCode below is well defined.
        if (macAddr == null)
        {
            macAddr = "";
        }
        // ANDROID_ID plus the Bluetooth address fill the high 64 bits and the MAC the low 64 bits;
        // each int hash is sign-extended to long, e.g. -1 becomes 0xffffffffffffffff.
        UUID deviceUuid = new UUID(androidId.hashCode(), macAddr.hashCode());

        return deviceUuid.toString();
    }

    //--------------------------------------------------------------

    public static void mostrarDialogoMantenimiento(Context context)
    {
        // A null context shows nothing.
        if (context != null)
        {
            try
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.attention);
                builder.setMessage(R.string.msg_maintenance_system);
                // Not cancelable, so the OK button is the only way out, and it ends the whole
                // process through System.exit(0).
                builder.setCancelable(false);
                builder.setNeutralButton(android.R.string.ok, new
                        DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                System.exit(0);
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();

            }
            catch (Exception e)
            {
                // Any exception while building or showing the dialog is only logged.
                Crashlytics.log(Log.ERROR, "FUCK", "--->MostrarDialogoMantenimiento  Exception: " +
                        e);

            }
        }
    }

    //--------------------------------------------------------------

    public static String sanitizeString(String text)
    {
        // Collapses space runs first, then deletes newlines, carriage returns and tabs outright,
        // then trims: "a  b\n c" becomes "a b c", but "a\nb" becomes "ab"; text must not be null.
        return text.replaceAll(" +", " ").replaceAll("[\\n\\r\\t]+", "").trim();
    }

    //--------------------------------------------------------------

    public static void canScreenCapture(Activity activity, boolean sexy)
    {
        // FLAG_SECURE blocks screenshots and screen recording
        if(!sexy) activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }
    //--------------------------------------------------------------

    public static boolean isBetween(String value, float min, float max)
    {
        // Bounds are inclusive; null, empty or non-numeric text gives false.
        if (value == null || value.isEmpty()) return false;

        try
        {
            // Float.valueOf ignores surrounding whitespace, so " 5 " reads as 5.0; "NaN" parses
            // but fails both comparisons and gives false.
            float floatValue = Float.valueOf(value);

            return min <= floatValue && floatValue <= max;

        }
        catch (NumberFormatException ex)
        {
            return false;
        }
    }

    public static int dpToPx(int dp, Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Scales by the horizontal physical dpi over DENSITY_DEFAULT (160), e.g. 10 dp at an xdpi
        // of 320 gives round(10 * 2.0) = 20 px.
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }
}
