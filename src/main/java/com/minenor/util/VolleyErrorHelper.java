package com.minenor.util;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;

import hugo.weaving.DebugLog;

import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

/**
 * Returns appropriate message which is to be displayed to the user
 * against the specified error object.
 * 
 */
public class VolleyErrorHelper {

	/**
	 * Returns a description of the given error.
	 * 
	 * @param error
	 */
	public static String getMessage(Object error) {

		String message;

		// Order matters: in Volley NoConnectionError is a subclass of NetworkError, so it has to
		// be tested before isNetworkError.
		if (error instanceof TimeoutError) {
			message = "TimeoutError";
		} else if (isServerProblem(error)) {
			message = handleServerError(error);
		} else if (isNoConnectionError(error)) {
			message = "NO CONNECTION ERROR";
		} else if (isNetworkError(error)) {
			message = "NETWORK ERROR";
		} else {
			message = "GENERIC ERROR (?)";
		}

		return message;

	}

	/**
	 * Handles the server error, tries to determine whether to show a stock
	 * message or to show a message retrieved from the server.
	 * 
	 * @param rawError
	 */
	@DebugLog
	private static String handleServerError(Object rawError) {
		String toBeDisplayedString;

		// 1. Obtain VolleyError if possible.
		VolleyError er;

		// An ExecutionException is unwrapped to its cause, which is expected to be a VolleyError.
		if(rawError instanceof ExecutionException) {
			er = (VolleyError) ((ExecutionException) rawError).getCause();
		} else {
			er = (VolleyError) rawError;
		}


		toBeDisplayedString = null;
		NetworkResponse response = er.networkResponse;

		if (response != null) {

			// 2. Handling every reponse case based on HTTP Status Code
			switch (response.statusCode) {

				// For these codes the body is parsed as JSON, and its message is used only when
				// "error" is true. A body that fails to parse falls back to the exception message.
				case 401: // Unauthorized
				case 403: // Forbidden
				case 404: // Not found
				case 409: // Conflict
				case 422: // Unprocessable entity
				case 500: // Internal server error

					try {

						String responseString = new String(response.data);

						Crashlytics.log(Log.DEBUG, "FUCK", "--->case DEFINED ("+ response.statusCode+") ->" + responseString);

						JSONObject responseJSONObject = new JSONObject(responseString);

						if (responseJSONObject.optBoolean("error")) {
							toBeDisplayedString = responseJSONObject.optString("message");
						}

					} catch (Exception e) {
						e.printStackTrace();
						toBeDisplayedString = er.getMessage();
					}

					break;


				// Any other status, e.g. 502, gives "TIMEOUT (OR STATUS UNEXPECTED: 502)".
				default:

					toBeDisplayedString = "TIMEOUT (OR STATUS UNEXPECTED: " + response.statusCode + ")";

			}

			// Reached when the body had no true "error" flag, e.g. "UNKNOWN ERROR (CASE 404
			// UNEXPECTED)".
			if (toBeDisplayedString == null) {
				toBeDisplayedString = "UNKNOWN ERROR (CASE " + response.statusCode + " UNEXPECTED)";
			}

		} else {

			// 3. Check for other possible errors
			toBeDisplayedString = "UNKNOWN ERROR (NO RESPONSE)";

		}


return toBeDisplayedString;

	}

	private static boolean isServerProblem(Object error) {

		// ExecutionException counts here so that handleServerError inspects its cause.
		return (error instanceof ServerError || error instanceof ExecutionException || error instanceof AuthFailureError);
	}

	private static boolean isNetworkError(Object error) {

		return (error instanceof NetworkError);
	}

	private static boolean isNoConnectionError(Object error) {

		return (error instanceof NoConnectionError);
	}


}
