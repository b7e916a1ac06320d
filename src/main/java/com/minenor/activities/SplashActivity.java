/*
 * Runs the startup sequence before login: runtime permissions, an internet check, a backend status
 * check, resolving the user's country, and a device-ban check that hands off to the login
 * strategy. Each step starts the next one from a callback instead of returning a value. nextTask
 * launches the internet check, procesarInternet continues from its yes/no result, and
 * checkLollipopServerStatus leads into requestBestLocationAvailable, then handleGottenCountry,
 * then checkIfDeviceIsBanned. The country comes from a fused location under a day old, from fresh
 * location updates with a 10-second fallback to an IP lookup, or from a manual selector. Flags and
 * the static paisUsuario stop repeated dialogs and duplicate lookups, and the Google API client is
 * connected in onResume and disconnected in onStop.
 */
package com.minenor.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.hanks.htextview.HTextView;
import com.hanks.htextview.HTextViewType;
import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.fragments.UpdateAppDialogFragment;
import com.minenor.strategies.activities.LoginActivityStrategy;
import com.minenor.tasks.CheckInternetTask;
import com.minenor.util.Functions;
import com.minenor.util.InsecureJsonObjectRequest;
import com.minenor.util.LollipopSingleton;
import com.minenor.util.PreferencesHelper;
import com.minenor.util.VolleyErrorHelper;

import hugo.weaving.DebugLog;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
																 GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Status line whose animated text moves from "uploading data" to "getting location" and back
	 * as the flow advances.
	 */
	public HTextView statusTextView;

	/**
	 * Set while the country selector is showing so that repeated null-country results do not stack
	 * several dialogs.
	 */
	private boolean mostrandoDialogoCountrySelector = false;
	/**
	 * True after the location settings resolution dialog is launched; requestBestLocationAvailable
	 * returns early until onActivityResult clears it on RESULT_OK.
	 */
	private boolean dialogoGoogleApiLocationMostrado;
	/**
	 * Static, so a country resolved once stays for later instances in the same process and lets
	 * requestBestLocationAvailable skip geocoding.
	 */
	static String paisUsuario = null;


	/**
	 * Passed to requestPermissions and matched in onRequestPermissionsResult; any other code goes
	 * to the superclass.
	 */
	private static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
	/**
	 * Static failure counter for the ban-check request; it is shared by all instances and is reset
	 * only when it passes 10.
	 */
	private static int errorConexionCount = 0;
	//Google Api
	private GoogleApiClient googleApiClientLocation;
	/**
	 * Latest fix from getLastLocation or from the update listener; the location timeout reads it
	 * to decide whether to fall back to the IP lookup.
	 */
	private Location mLastLocation;
	private boolean ubicacionPendienteDeConexion = false; //requestBestLocationAvailable espera a que googleApiClientLocation conecte


	/**
	 * Created with the timeout in requestNewLocationUpdatesFromGoogleApi; the listener uses both
	 * fields to cancel the pending timeout.
	 */
	private Handler mHandler;
	private Runnable locationTimeoutRunnable;


	/**
	 * Kept so that the ban-check response can cancel the internet task before starting the login
	 * screen.
	 */
	private CheckInternetTask tareaComprobarInternet = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Crashlytics.log(Log.DEBUG, "FUCK", "--->" + this.getLocalClassName() + " onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splashscreen);

		// Applies the screen-capture setting from the stored boolean preference, which defaults to
		// false.
		Functions.canScreenCapture(this, PreferencesHelper.readBoolean(this, "sexy", false)); //Establecemos el Flag de captura de pantalla de acuerdo a preferencias

		// Generates the device id off the UI thread and writes it only when none is stored yet;
		// checkIfDeviceIsBanned reads this preference and gets an empty string if the write has
		// not finished.
		new Thread(() -> {
			String deviceIDFromPref = PreferencesHelper.readString(SplashActivity.this, "device_id", null); //Volvemos a comprobar por las dudass
			if (deviceIDFromPref == null) {
				Crashlytics.log(Log.DEBUG, "FUCK", "--->start GeneratedDeviceID");
				String newGeneratedDeviceID = Functions.generateDeviceId(SplashActivity.this);
				Crashlytics.log(Log.DEBUG, "FUCK", "--->newGeneratedDeviceID:" + newGeneratedDeviceID);
				PreferencesHelper.writeString(SplashActivity.this, "device_id", newGeneratedDeviceID);
				Crashlytics.log(Log.DEBUG, "FUCK", "--->Generated Device ID (Null in pref): " + newGeneratedDeviceID);
			} else {
				Crashlytics.log(Log.DEBUG, "FUCK", "--->DEVICE ID ya lo tenia en PREF:" + deviceIDFromPref);
			}
		}).start();

		//Extrayendo Textview
		((ImageView) findViewById(R.id.imageview_fondo_login)).setScaleType(ImageView.ScaleType.FIT_XY);
		statusTextView = (HTextView) findViewById(R.id.textView3);
		statusTextView.setAnimateType(HTextViewType.EVAPORATE);
		statusTextView.animateText(getResources().getString(R.string.uploading_data));

		// Runtime permissions exist only from Android 6.0, so older devices go straight to the
		// internet check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //Si es Marshmallow o superior
			Crashlytics.log(Log.DEBUG, "FUCK", "--->Device is android 6.0+");
			requestPermission();
		} else { //El dispositivo no es Android SDK 23 o superior, saltamos la pantalla de permisos y vamos directamente a la tarea que continua el flujo
			Crashlytics.log(Log.DEBUG, "FUCK", "--->Device is lower than 6.0");
			nextTask("onCreate SPLASH <6.0");
		}
	}

	/**
	 * Builds a new CheckInternetTask on each call and stores it in tareaComprobarInternet,
	 * replacing any earlier reference; the caller text is only passed along for logging.
	 */
	public void nextTask(String caller) {
		Crashlytics.log(Log.DEBUG, "FUCK", "--->DOS nextTask CALLER:" + caller);
		tareaComprobarInternet = new CheckInternetTask(SplashActivity.this, "nextTask - " + caller);
		tareaComprobarInternet.execute();
	}

	@TargetApi(Build.VERSION_CODES.M)
	public void requestPermission() {
		Crashlytics.log(Log.DEBUG, "FUCK", "--->requestPermission()");
		List<String> permissionsNeeded = new ArrayList<>();
		final List<String> permissionsList = new ArrayList<> ();
		// addPermission returns false only when the permission is missing and Android says no
		// rationale is needed, so permissionsNeeded holds the labels for that case only.
		if (!addPermission(permissionsList, Manifest.permission.CAMERA))
			permissionsNeeded.add(getString(R.string.camera));
		if (!addPermission(permissionsList, Manifest.permission.READ_EXTERNAL_STORAGE))
			permissionsNeeded.add(getString(R.string.readstore_request));
		if (!addPermission(permissionsList, Manifest.permission.ACCESS_FINE_LOCATION))
			permissionsNeeded.add(getString(R.string.location_request));
		if (!addPermission(permissionsList, Manifest.permission.READ_PHONE_STATE))
			permissionsNeeded.add(getString(R.string.phone_state_request));
		if (!addPermission(permissionsList, Manifest.permission.RECORD_AUDIO))
			permissionsNeeded.add(getString(R.string.micro_request));

		if (permissionsList.size() > 0) {
			if (permissionsNeeded.size() > 0) {
				// Need Rationale
				String message = getString(R.string.need_to_grant_access_to) + permissionsNeeded.get(0);
				for (int i = 1; i < permissionsNeeded.size(); i++)
					message = message + ", " + permissionsNeeded.get(i);
				showMessageOKCancel(message,
						new DialogInterface.OnClickListener() {
							@TargetApi(Build.VERSION_CODES.M)
							@Override
							public void onClick(DialogInterface dialog, int which) {
								requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
										REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
							}
						});
				// The return keeps the direct request below from running while the dialog waits
				// for an answer.
				return;
			}
			requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
					REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
			return;
		}
		nextTask("SPLASH requestPermission GRANTED");
	}
	/**
	 * Non-cancelable dialog; Cancel calls requestPermission again, so the user keeps being asked
	 * until they press OK.
	 */
	private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(this).setMessage(message)
									 .setCancelable(false)
									 .setPositiveButton(getString(R.string.ok), okListener)
									 .setNegativeButton(getString(R.string.cancel), (dialog, which) -> requestPermission())
									 .create()
									 .show();
	}
	@TargetApi(Build.VERSION_CODES.M)
	private boolean addPermission(List<String> permissionsList, String permission) {
		if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
			permissionsList.add(permission);
			// Check for Rationale Option
			return shouldShowRequestPermissionRationale(permission);
		}
		return true;
	}
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
				// Every permission starts as granted and is then overwritten with the reported
				// result, so any permission that was not part of this request counts as granted.
				// GET_ACCOUNTS is never requested by requestPermission, so it keeps its seeded
				// value unless the results include it.
				Map<String, Integer> perms = new HashMap<>();
				// Initial
				perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
				// With an empty results array the loop writes nothing, every entry stays granted,
				// and the flow moves on to nextTask.
				perms.put(Manifest.permission.GET_ACCOUNTS, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
				// Fill with results
				for (int i = 0; i < permissions.length; i++)
					perms.put(permissions[i], grantResults[i]);
				// Check that all permissions are granted
				if (perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
						&& perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
						&& perms.get(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED
						&& perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
						&& perms.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
					// All Permissions Granted
					nextTask("SPLASH onRequestPermissionsResult GRANTED");
				} else {
					//Permisos no concedidos, los volvemos a pedir
					requestPermission();
				}
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Replaces the stored intent so that later getIntent calls see the newest one.
		setIntent(intent);
	}

	//Definir el flujo despes de comprobar Internet
	@DebugLog
	public void procesarInternet(boolean hasInternet) {
		// Continues from a yes/no internet result. Without internet it shows a dialog whose two
		// buttons both end the process; with internet it goes on to the server status check.
		if (!hasInternet) {
			//Si realmente no hay internet
			if (!isFinishing()) {
				Crashlytics.log(Log.DEBUG, "FUCK", "--->mostrandoDialogoInternet");
				new AlertDialog.Builder(this).setTitle(R.string.attention)
											  .setCancelable(false)
											 .setPositiveButton(R.string.go_to_settings, (dialog, id) -> {
												 startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
												 // System.exit runs right after the settings activity
												 // is started, so the app process ends and is not
												 // waiting when the user comes back.
												 System.exit(0);
											 })
											 .setNegativeButton(R.string.exit, (dialog, id) -> {
												 dialog.cancel();
												 System.exit(0);
											 })
											 .setMessage(R.string.must_have_internet)
											 .setIcon(android.R.drawable.ic_dialog_alert)
											 .show();
				MyApplication.getInstance().reportNewScreenToAnalytics("Login -> Sin Internet");
			} else {
				// A finishing activity cannot show the dialog, so this case is only logged.
				Crashlytics.log(Log.DEBUG, "FUCK", "--->mostrandoDialogoInternet NO SE PUDO ESTAS EN LoggedInActivity?");
			}
		} else {
			// Checkeamos si necesitamos mantenimiento
			checkLollipopServerStatus();
		}
	}

	@DebugLog
	private void checkLollipopServerStatus() {
		// Asks the backend for system status, minimum version code and swipe count. Both a network
		// error and any exception in the handler lead to the location step, so a failing check
		// does not block startup.
		InsecureJsonObjectRequest checkLollipopServerStatusRequest = new InsecureJsonObjectRequest(Method.GET, "https://m.app-backend.example/settings/status/android/system/", null, new Response.Listener<JSONObject>() {
			@DebugLog
			@Override
			public void onResponse(JSONObject jsonObject) {
				try {
				// A null body, a missing context or a false "success" are only logged, and the
				// flow stops here with no next step.
				if (jsonObject == null) {
					Crashlytics.log(Log.ERROR, "FUCK", "--->La respuesta de comprobación de mantenimeinto está nula");
				} else {
					if (getApplicationContext() == null) {
						Crashlytics.log(Log.ERROR, "FUCK", "--->MANAGER SYSTEM CHECK NO CONTEXT");
					} else {
						if (jsonObject.optBoolean("success")) {
							Crashlytics.log(Log.DEBUG, "FUCK", "--->respuesta de la comprobación de mantenimiento: " + jsonObject.optString("message"));
							// optString gives "" when the field is missing, and "" is not "on", so
							// a missing status shows the maintenance dialog.
							String statusSystem = jsonObject.optString("statusSystem");
							// optInt gives 0 when the field is missing, so every installed version
							// passes the version check.
							int minAppVersionCodeFromServer = jsonObject.optInt("minVersion");
							//Recibimos el contador de swipes
							int swipesCountFromServer = jsonObject.optInt("swipes");
							// 5 is the default used when no swipe count has been stored yet.
							int currentMinSwipesInShared = PreferencesHelper.readInteger(getApplicationContext(), "swipes", 5);
							//El número de swipes devuelto siempre debe ser mayor a 0 y diferente a lo que ya tengo en shared
							if (swipesCountFromServer > 0 && currentMinSwipesInShared != swipesCountFromServer) {
								PreferencesHelper.writeInteger(getApplicationContext(), "swipes", swipesCountFromServer);
								Crashlytics.log(Log.DEBUG, "FUCK", "--->swipesCountFromServer (" + swipesCountFromServer + ") SAVED");
							} else {
								Crashlytics.log(Log.DEBUG, "FUCK", "--->swipesCountFromServer (" + swipesCountFromServer + ") WAS NOT SAVED");
							}
							// Always writes the server value when it is positive and otherwise
							// keeps the stored value. For example, a server value of 0 with 5
							// stored writes 5 back, and a server value of 8 with 5 stored writes 8
							// here and in the branch above.
							PreferencesHelper.writeInteger(getApplicationContext(), "swipes", swipesCountFromServer > 0 ? swipesCountFromServer : currentMinSwipesInShared);
							if (statusSystem.equalsIgnoreCase("on")) {
								try {
									PackageInfo mPackageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
									int installedAppVersionCode = mPackageInfo.versionCode;
									// An installed version code equal to the minimum is accepted;
									// a lower one shows a non-cancelable update dialog and
									// location is never requested.
									if (installedAppVersionCode >= minAppVersionCodeFromServer) {
										Crashlytics.log(Log.DEBUG, "FUCK", "--->checkLollipopServerStatus (Splash)->comprobarTerminosAcuerdos");
										requestBestLocationAvailable();
									} else {
										Crashlytics.log(Log.DEBUG, "FUCK", "--->checkLollipopServerStatus (Splash)->UpdateAppDialogFragment (" + installedAppVersionCode + "<" + minAppVersionCodeFromServer + ")");
										UpdateAppDialogFragment updateDialog = UpdateAppDialogFragment.newInstance();
										updateDialog.setCancelable(false);
										updateDialog.show(getFragmentManager(), getString(R.string.update));
									}
								} catch (PackageManager.NameNotFoundException e) {
									// If the package info cannot be read, the version check is
									// skipped and startup continues.
									requestBestLocationAvailable();
									e.printStackTrace();
								}
							} else {
								Functions.mostrarDialogoMantenimiento(SplashActivity.this);
							}
						} else {
							Crashlytics.log(Log.ERROR, "FUCK", "--->Ocurrió un error en la comprobación de mantenimiento: " + jsonObject.toString());
						}
					}
				}
				}
				catch (Exception ex) {
					requestBestLocationAvailable();
				}
			}
		}, new Response.ErrorListener() {

			@DebugLog
			@Override
			public void onErrorResponse(VolleyError error) {
				Crashlytics.log(Log.ERROR, "FUCK", "--->Ocurrió un error en la comprobación de mantenimiento (SplashActivity onErrorResponse): " + VolleyErrorHelper.getMessage(error));
				requestBestLocationAvailable();
			}
		});

		LollipopSingleton.getInstance(getApplicationContext()).addToRequestQueue(checkLollipopServerStatusRequest);
	}



	@DebugLog
	public void checkIfDeviceIsBanned() {
		String device_id;
		// Defaults to "" when the background thread from onCreate has not yet stored an id.
		device_id = PreferencesHelper.readString(this, "device_id", "");
		Crashlytics.log(Log.DEBUG, "FUCK", "--->checkIfDeviceIsBanned: [" + device_id + "] / URL: https://api.app-backend.example/api/checkDeviceStatus");
		Map<String, String> params = new HashMap<String, String>();
		params.put("device_id", device_id);
		InsecureJsonObjectRequest checkIfDevicesIsBannedRequest = new InsecureJsonObjectRequest(Method.POST, "https://api.app-backend.example/api/checkDeviceStatus", params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					// response.get throws JSONException when "device_status" is missing; each
					// check catches its own, so a missing key logs three stack traces and starts
					// nothing.
					if (response.get("device_status").equals("DEVICE_BANNED_PERMANENT")) {
						if(tareaComprobarInternet!=null) tareaComprobarInternet.cancel(true);
						Bundle extras = new Bundle();
						extras.putString("location", paisUsuario);
						LoginActivityStrategy.startActivity(extras, SplashActivity.this);
					}
				}
				catch (JSONException e) { e.printStackTrace();}
				try {
					if (response.get("device_status").equals("DEVICE_BANNED_TEMP")) {
						if (tareaComprobarInternet != null) tareaComprobarInternet.cancel(true);
						Bundle extras = new Bundle();
						extras.putString("location", paisUsuario);
						LoginActivityStrategy.startActivity(extras, SplashActivity.this);
					}
				}
				catch (JSONException e) { e.printStackTrace();}

				try {
					if (response.get("device_status").equals("DEVICE_NOT_BANNED")) {
						if (tareaComprobarInternet != null) tareaComprobarInternet.cancel(true);
						Bundle extras = new Bundle();
						extras.putString("location", paisUsuario);
						LoginActivityStrategy.startActivity(extras, SplashActivity.this);
					}
				}
				catch (JSONException e) { e.printStackTrace();}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				String errorMessage = VolleyErrorHelper.getMessage(error);
				Log.d("FUCK", "--->" + getClass().getSimpleName() + " checkIfDevicesIsBannedRequest onErrorResponse: " + errorMessage);
				// Retries at once with no delay. Failures 1 through 10 each send the request
				// again, and the 11th resets the counter to 0 and shows the server-down dialog.
				errorConexionCount++;
				if (errorConexionCount > 10) {
					errorConexionCount = 0;
					showServerDownDialog();
					return;
				}
				checkIfDeviceIsBanned();
			}
		});
		LollipopSingleton.getInstance(getApplicationContext()).addToRequestQueue(checkIfDevicesIsBannedRequest);
	}


	/**
	 * Non-cancelable dialog whose only button ends the process; if the activity is finishing or
	 * showing fails, nothing else happens.
	 */
	private void showServerDownDialog() {
		Crashlytics.log(Log.DEBUG, "FUCK", "--->showServerDownDialog ()");
		try {
			if (!isFinishing()) {
				AlertDialog.Builder serverDownDialogBuilder = new AlertDialog.Builder(this);
				serverDownDialogBuilder.setTitle(R.string.attention);
				serverDownDialogBuilder.setMessage(R.string.problem_connecting_to_our_servers);
				serverDownDialogBuilder.setCancelable(false);
				serverDownDialogBuilder.setNeutralButton(android.R.string.ok, (dialog, id) -> System.exit(0));
				AlertDialog serverDownDialog = serverDownDialogBuilder.create();
				serverDownDialog.show();
			}
		} catch (Exception e) {
			Crashlytics.log(Log.ERROR, "FUCK", "--->showServerDownDialog  Exception: " + e);
		}
	}


	//***** Google Api ******************
	@DebugLog
	private void initGoogleApiClientIfNeeded(String caller) {
		// The client is built once and reused. Calling connect when it is not connected covers
		// both first use and reconnecting after onStop.
		if (googleApiClientLocation == null) {
			googleApiClientLocation = new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
																	   .addOnConnectionFailedListener(this)
																	   .addApi(LocationServices.API)
																	   .build();
		}
		if (!googleApiClientLocation.isConnected()) {
			googleApiClientLocation.connect();
		}
	}

	@DebugLog
	private void showGoogleDialogLocation() {

		initGoogleApiClientIfNeeded("showGoogleDialogLocation");
		LocationRequest locationRequest = getProperGoogleApiLocationRequest();
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
		PendingResult<LocationSettingsResult> result =
				LocationServices.SettingsApi.checkLocationSettings(googleApiClientLocation, builder.build());

		final Activity activity = this;
		result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
			@DebugLog
			@Override
			public void onResult(LocationSettingsResult result) {
				Status status = result.getStatus();
				switch (status.getStatusCode()) {
					// SUCCESS and SETTINGS_CHANGE_UNAVAILABLE only log; nothing else is started
					// from this callback.
					case LocationSettingsStatusCodes.SUCCESS:
						// Todos los ajustes de ubicación están satisfechos.
						// No es necesario hacer nada a continuación.
						Crashlytics.log(Log.DEBUG, "FUCK", "--->showGoogleDialogLocation LocationSettingsStatusCodes.SUCCESS");
						break;
					case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
						// Ubicación no está en la configuración. Mostrar el diálogo y ejecutar la llamada onActivityResult()
						// para manejar la información de resultados.
						Crashlytics.log(Log.DEBUG, "FUCK", "--->showGoogleDialogLocation LocationSettingsStatusCodes.RESOLUTION_REQUIRED");
						try {
							// Mostrar el diálogo llamando a startResolutionForResult() y comprobando el resultado
							// en onActivityResult().
							status.startResolutionForResult(activity, 100);
							// The flag is set only when the launch does not throw, so a
							// SendIntentException leaves location requests unblocked.
							dialogoGoogleApiLocationMostrado = true;
						} catch (IntentSender.SendIntentException e) { }
						break;
					case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
						Crashlytics.log(Log.DEBUG, "FUCK", "--->showGoogleDialogLocation LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE");
						break;
				}
			}
		});
	}

	@DebugLog
	private LocationRequest getProperGoogleApiLocationRequest() {
		LocationRequest locationRequest = new LocationRequest();
		locationRequest.setInterval(10000);
		locationRequest.setFastestInterval(5000);
		locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		return locationRequest;
	}




	@DebugLog
	private void requestBestLocationAvailable() {
		if (dialogoGoogleApiLocationMostrado) {
			Crashlytics.log(Log.DEBUG, "FUCK", "--->requestBestLocationAvailable -> googleApiDialogShowing -> Ignored");
			return;
		}
		Crashlytics.log(Log.DEBUG, "FUCK", "--->requestBestLocationAvailable -> Not ignored");

		statusTextView.setAnimateType(HTextViewType.EVAPORATE);
		statusTextView.animateText(getResources().getString(R.string.only_getting_location));
		MyApplication.getInstance().reportNewScreenToAnalytics("Login -> Obteniendo Ubicacion");


		// Either fine or coarse permission is enough to continue.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			showGoogleDialogLocation();
		} else if (!googleApiClientLocation.isConnected()) {
			//Aún no conecta: onConnected vuelve a llamar aquí
			ubicacionPendienteDeConexion = true;
			initGoogleApiClientIfNeeded("requestBestLocationAvailable");
		} else {
			mLastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClientLocation);
			Crashlytics.log(Log.DEBUG, "FUCK", "--->mLasLocation se hizo no nulo requestBestLocationAvailable!");
			Location mostRecentLocation = mLastLocation;
			if (mostRecentLocation != null) {
				//Ponemos el lat y long en shared
				PreferencesHelper.writeDouble(SplashActivity.this, "lat", mostRecentLocation.getLatitude());
				PreferencesHelper.writeDouble(SplashActivity.this, "lon", mostRecentLocation.getLongitude());

				long mostRecentLocationOldnessMilli = System.currentTimeMillis() - mostRecentLocation.getTime();
				// 24 × 3600 × 1000 = 86,400,000 ms. A fix 30 hours old is 108,000,000 ms, fails
				// the check below, and falls through to a request for fresh updates.
				long ONE_DAY_MILLI = 24 * 3600 * 1000;
				if (mostRecentLocationOldnessMilli <= ONE_DAY_MILLI) {
					detenerListenerUbicacion("mostRecentLocation IS < ONE DAY");
					// A country already set in this process, for example from an earlier instance,
					// is reused without a geocoding request.
					if (paisUsuario == null || paisUsuario.isEmpty()) {
						Crashlytics.log(Log.DEBUG, "FUCK", "--->GPS SplashActivity mostRecentLocation OK - OLDNESS IN MIN: " + (mostRecentLocationOldnessMilli / 1000 / 60));
						Functions.performLatLongToCountryRequest(mostRecentLocation.getLatitude(), mostRecentLocation.getLongitude(), SplashActivity.this);
						return;
					}
					Crashlytics.log(Log.DEBUG, "FUCK", "--->GPS SplashActivity mostRecentLocation IGNORADO, YA ESTOY TENGO EL PAIS:" + paisUsuario);
					handleGottenCountry(paisUsuario);
					return;
				}
			}
			if (isAnyLocationProviderEnabled()) {
				Crashlytics.log(Log.DEBUG, "FUCK", "--->necesitamos lanzar un requestLocationUpdates");
				requestNewLocationUpdatesFromGoogleApi();
			} else {
				showGoogleDialogLocation(); //Favor de encender
			}
		}
	}

	//Los providers pueden estar presentes en el equipo pero no estar enciendidos y estar "disabled"
	private boolean isAnyLocationProviderEnabled() {
		LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = locationManager.getAllProviders();
		boolean gpsEnabled = false;
		if (providers.contains(LocationManager.GPS_PROVIDER) && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			gpsEnabled = true;
		Crashlytics.log(Log.DEBUG, "FUCK", "--->isAnyLocationProviderEnabled->GPS provider " + (gpsEnabled ? "enabled" : "disabled"));
		boolean networkLocationAvailable = false;
		if (providers.contains(LocationManager.NETWORK_PROVIDER) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			networkLocationAvailable = true;
		Crashlytics.log(Log.DEBUG, "FUCK", "--->isAnyLocationProviderEnabled->Network provider " + (networkLocationAvailable ? "enabled" : "disabled"));
		return gpsEnabled || networkLocationAvailable;
	}

	@DebugLog
	public void handleGottenCountry(String obtainedCountry) {
		MyApplication.getInstance().reportNewScreenToAnalytics("Login -> Subiendo datos");

		//Obtenemos el country y lat lon. Ya podemos checkear si el device está baneado
		if (obtainedCountry == null) {
			Crashlytics.log(Log.ERROR, "FUCK", "--->handleGottenCountry NULL SELECCIONAR PAIS MANUAL");
			showCountrySelector();
		} else {
			Crashlytics.log(Log.DEBUG, "FUCK", "--->handleGottenCountry->" + obtainedCountry);

			// NFD splits accented letters into base letter plus mark, and removing non-ASCII drops
			// the marks, so "Perú" becomes "Peru".
			paisUsuario = Normalizer.normalize(obtainedCountry, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");

			detenerListenerUbicacion("handleGottenCountry -> "+paisUsuario);
			statusTextView.setAnimateType(HTextViewType.EVAPORATE);
			statusTextView.animateText(getResources().getString(R.string.uploading_data));
			PreferencesHelper.writeString(SplashActivity.this, "location", paisUsuario);
			checkIfDeviceIsBanned();
		}
	}


	/**
	 * Only logs the reason it was called.
	 */
	private void detenerListenerUbicacion(String reason) {
		Crashlytics.log(Log.DEBUG, "FUCK", "--->GPS SplashAcitivty detenerListenerUbicacion REASON: "+reason);
	}

	@DebugLog
	private void showCountrySelector() {
		// Runs only once per open dialog; the flag is cleared when OK is pressed.
		if (!isFinishing() && !mostrandoDialogoCountrySelector) {
			mostrandoDialogoCountrySelector = true;
			// The dialog is built on the UI thread, so callers on other threads can use this
			// method.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder countrySelectorBuilder = new AlertDialog.Builder(SplashActivity.this);
					LayoutInflater inflater = getLayoutInflater();
					View alertDialogContent = inflater.inflate(R.layout.dialog_select_country, null);
					final Spinner selectCountrySpinner = (Spinner) alertDialogContent.findViewById(R.id.countries_spinner);
					countrySelectorBuilder.setView(alertDialogContent).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							Toast.makeText(SplashActivity.this, getResources().getString(R.string.msg_you_must_terms), Toast.LENGTH_SHORT).show();
							finish();
						}
					}).setPositiveButton(R.string.ok, (dialog, id) -> {
						mostrandoDialogoCountrySelector = false;
						// Position 0 counts as no choice; handleGottenCountry(null) then opens the
						// selector again because the flag was cleared just before.
						if (selectCountrySpinner.getSelectedItemPosition() == 0) {
							handleGottenCountry(null);
						} else {
							handleGottenCountry(selectCountrySpinner.getSelectedItem().toString());
						}
					}).setTitle(getResources().getString(R.string.select_your_country)).setCancelable(false).create().show();
				}
			});
		}
	}


	@Override
	protected void onResume() {
		//Volvemos a establecer googleApiClientLocation
		initGoogleApiClientIfNeeded("onResume");
		super.onResume();
	}

	@Override
	protected void onStop() {
		if (googleApiClientLocation!=null)
			googleApiClientLocation.disconnect();
		super.onStop();
	}


	@Override
	protected void onRestart() {
		super.onRestart();
		((MyApplication) getApplication()).reportReturnToLastScreenToAnalytics();
	}

	@DebugLog
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Result of the location settings resolution started in showGoogleDialogLocation.
			case 100: //GOOGLE API DIALOG
			switch (resultCode) {
				case Activity.RESULT_OK:
					//El usuario aceptó el diálogo de Google API
					dialogoGoogleApiLocationMostrado = false;
					// Clearing the flag first is needed, or requestBestLocationAvailable would
					// return early.
					requestBestLocationAvailable();
					break;
				case Activity.RESULT_CANCELED:
					//El usuario canceló el diálogo de Google API
					finish();
					break;
				default:
					break;
			}
			break;
		}

		if (requestCode == 666 && resultCode == Activity.RESULT_CANCELED) {
			requestBestLocationAvailable();
		}
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is also passed to the login strategy after the local handling.
		LoginActivityStrategy.onActivityResult(requestCode, resultCode, data);
	}

	//GoogleAPI
	@Override
	public void onConnected(@Nullable Bundle bundle) {
		// With location permission it reads the last fix and re-enters
		// requestBestLocationAvailable if there is no fix or a request was waiting for this
		// connection; otherwise it does nothing.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			mLastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClientLocation);
			Crashlytics.log(Log.DEBUG, "FUCK", "--->mLasLocation se hizo no nulo onConnected -> Ignored anyway");
			if (mLastLocation == null || ubicacionPendienteDeConexion) {
				ubicacionPendienteDeConexion = false;
				requestBestLocationAvailable();
			}
		}
	}

	@Override
	public void onConnectionSuspended(int i) {
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
	}

	@DebugLog
	private void requestNewLocationUpdatesFromGoogleApi() {
		initGoogleApiClientIfNeeded("requestNewLocationUpdatesFromGoogleApi");
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			Crashlytics.log(Log.DEBUG, "FUCK", "--->pdte confirmación de permisos de CERCANIA");
		} else {
			if (!googleApiClientLocation.isConnected()) {
				Crashlytics.log(Log.DEBUG, "FUCK", "--->pdte conexión mGoogleApiClient");
				googleApiClientLocation.connect();
			} else {
				Crashlytics.log(Log.DEBUG, "FUCK", "--->" + getLocalClassName() + " requestLocationUpdates");
				LocationListener locationListenerApiGoogle = new LocationListener() {
					@DebugLog
					@Override
					public void onLocationChanged(Location location) {
						Crashlytics.log(Log.DEBUG, "FUCK", "--->requestLocationUpdates recibido");
							//Se recibió una nueva ubicación por parte de googleApiClientLocation
							mLastLocation = location;
							Crashlytics.log(Log.DEBUG, "FUCK", "--->mLasLocation se hizo no nulo en NotificationChanged");
							// Geocoding starts only while no country is known, so fixes arriving
							// after the country is set are ignored, and the timeout is cancelled
							// on the first such fix.
							if (paisUsuario == null) {
								Crashlytics.log(Log.DEBUG, "FUCK", "--->GPS SplashAcitivty onLocationChanged LA -> new TareaConvetirCoordenadasAPais(" + location.getLatitude() + "," + location.getLongitude() + ")");
								//Cancelamos timeout
								mHandler.removeCallbacks(locationTimeoutRunnable);
								Functions.performLatLongToCountryRequest(location.getLatitude(), location.getLongitude(), SplashActivity.this);
							}
					}
				};
				LocationRequest locationRequest = getProperGoogleApiLocationRequest();


				mHandler = new Handler();
				//Si no llega ninguna ubicación a tiempo, obtenemos el país por IP
				locationTimeoutRunnable = new Runnable() {
					@Override
					public void run() {
						Crashlytics.log(Log.DEBUG, "FUCK", "---> Location Time finish:" + String.valueOf(mLastLocation));
						// mLastLocation may already hold the old fix read in
						// requestBestLocationAvailable, in which case the timeout only logs and no
						// IP lookup starts.
						if (mLastLocation == null) {
							Crashlytics.log(Log.DEBUG, "FUCK", "---> mLastLocation NULL");
							if(googleApiClientLocation.isConnected())
								LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClientLocation, locationListenerApiGoogle);
							Functions.performIPtoCountryRequest(SplashActivity.this);
						} else {
							Crashlytics.log(Log.DEBUG, "FUCK", "---> mLastLocation NOT NULL");
						}
					}
				};
				// The timeout is posted before updates are requested, so a fix that arrives
				// quickly can still cancel it.
				mHandler.postDelayed(locationTimeoutRunnable, 10000L);

				LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClientLocation, locationRequest, locationListenerApiGoogle);
			}
		}
	}

}
