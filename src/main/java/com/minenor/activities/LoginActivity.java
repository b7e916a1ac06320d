/*
 * Hosts the login screen. On creation it saves the country from the "location" extra, or the one
 * kept in the static paisUsuario, to preferences, then places MainLoginFragment in the container
 * and reuses an existing instance found by tag. procesarPaisObtenido takes a country name: a null
 * or blank one opens a country dialog that cannot be cancelled and whose OK button feeds the
 * choice back in, while a real name is reduced to ASCII, kept in paisUsuario, and location updates
 * stop. It can also dump logcat to a file for a debug mail chooser, and it ignores Back while
 * SignUpAlmostDoneFragment is visible.
 */
package com.minenor.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.fragments.MainLoginFragment;
import com.minenor.fragments.SignUpAlmostDoneFragment;
import com.minenor.util.Functions;
import com.minenor.util.PreferencesHelper;

import hugo.weaving.DebugLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Normalizer;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class LoginActivity extends AppCompatActivity {

    /**
     * Lowercase language codes, including both the legacy and current Java codes for Hebrew and
     * Yiddish (iw/he, ji/yi). The set is wrapped unmodifiable, so it cannot change after the class
     * is loaded.
     */
    private static final Set<String> RTL;

    /**
     * "-d" makes logcat print the current buffer and exit, which lets fetch's read loop reach end
     * of stream; "-v time" puts a timestamp on each line.
     */
    private static final String GET_LOGCAT_FROM_TERMINAL_COMMAND = "logcat -d -v time";
    private String loggedUserMongoID;
    private String loggedUserQBID;

    /**
     * Stops a second country dialog from stacking on an open one; the OK button and onCreate reset
     * it.
     */
    private boolean showingCountrySelector = false;

    static {
        Set<String> languages = new HashSet<String>();
        languages.add("ar");
        languages.add("dv");
        languages.add("fa");
        languages.add("ha");
        languages.add("he");
        languages.add("iw");
        languages.add("ji");
        languages.add("ps");
        languages.add("ur");
        languages.add("yi");
        RTL = Collections.unmodifiableSet(languages);
    }
    /**
     * Static, so they outlive the activity. detenerListenerUbicacion removes the updates and nulls
     * the manager, so a second call does nothing.
     */
    static LocationListener mLocationListener;
    static LocationManager mLocationManager;
    /**
     * Static fields outlive the activity. A country set in an earlier launch is written again in
     * onCreate even when the current intent has no "location".
     */
    static String paisUsuario = null;


    @DebugLog
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Functions.canScreenCapture(this, PreferencesHelper.readBoolean(this, "sexy", false));
        // Overwrites the stored country only when the new intent actually carries a "location"
        // extra.
        if (getIntent() != null && getIntent().getStringExtra("location") != null) {
            paisUsuario = getIntent().getStringExtra("location");
        }
        Crashlytics.log(Log.DEBUG, "FUCK", "--->LoginActivity onCreate");

        // An empty name, for example one that ASCII stripping emptied, is not written, so the
        // previously saved preference stays.
        if (paisUsuario != null && !paisUsuario.equals("")) {
            PreferencesHelper.writeString(this, "location", paisUsuario);
        }

        Crashlytics.log(Log.DEBUG, "FUCK", "--->LOGINACTIVITY USER CERCANIA->" + PreferencesHelper.readString(this, "location", ""));
        showingCountrySelector = false;
        setContentView(R.layout.activity_login);
        // After recreation the fragment manager still holds the old MainLoginFragment under its
        // tag, so it is reused and not replaced by a fresh one.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(MainLoginFragment.TAG);
        // create and initialize fragment if needed
        if (fragment == null) {
            fragment = new MainLoginFragment();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, MainLoginFragment.TAG).commit();

        ImageView showImageFondoLoginPantalla = (ImageView) findViewById(R.id.imageview_fondo_login);
        showImageFondoLoginPantalla.setScaleType(ImageView.ScaleType.FIT_XY);

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        ((MyApplication) getApplication()).reportReturnToLastScreenToAnalytics();
    }

    private void dismissPushNotification() {
        Crashlytics.log(Log.DEBUG, "FUCK", "--->dismissPushNotification");
    }

    /**
     * Copies the logcat process output into out in 2048-byte chunks until read returns -1. The
     * finally block always closes the input and flushes out, but closes out only when close is
     * true, so a caller passing false keeps ownership of the stream. IOExceptions during cleanup
     * are swallowed, while one from exec or read still propagates after cleanup.
     */
    public static void fetch(OutputStream out, boolean close) throws IOException {
        byte[] buf = new byte[1024 * 2];

        InputStream in = null;

        try {
            Process process = Runtime.getRuntime().exec(GET_LOGCAT_FROM_TERMINAL_COMMAND);
            in = process.getInputStream();

            for (int n = in.read(buf); -1 != n; n = in.read(buf))
                out.write(buf, 0, n);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }

            if (out != null) {
                try {
                    out.flush();

                    if (close)
                        out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static void fetch(File f) throws IOException {
        // Passes true because this method opens the FileOutputStream itself and nothing else could
        // close it.
        fetch(new FileOutputStream(f), true);
    }

    private void showCountrySelector() {
        // Runs only while the activity is alive and no dialog is already up.
        if (!isFinishing() && !showingCountrySelector) {
            showingCountrySelector = true;

            // runOnUiThread lets this be called from a thread other than the UI thread.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Use the Builder class for convenient dialog construction
                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);

                    LayoutInflater inflater = LoginActivity.this.getLayoutInflater();

                    View alertDialogContent = inflater.inflate(R.layout.dialog_select_country, null);
                    final Spinner selectCountrySpinner = (Spinner) alertDialogContent.findViewById(R.id.countries_spinner);

                    // setCancelable(false) stops Back and outside taps from dismissing the dialog;
                    // the cancel listener runs only if it is cancelled some other way.
                    builder.setView(alertDialogContent)
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    Toast.makeText(LoginActivity.this, LoginActivity.this.getResources().getString(R.string.msg_you_must_terms), Toast.LENGTH_SHORT).show();
                                    LoginActivity.this.finish();
                                }
                            })
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    showingCountrySelector = false;
                                    // Position 0 counts as no choice. Passing null makes
                                    // procesarPaisObtenido reopen the selector, which is allowed
                                    // because the flag was cleared just above, so the user is
                                    // asked again until a real country is picked.
                                    if (selectCountrySpinner.getSelectedItemPosition() == 0) {
                                        procesarPaisObtenido(null);
                                    } else {
                                        procesarPaisObtenido(selectCountrySpinner.getSelectedItem().toString());
                                    }
                                }
                            })
                            .setTitle(LoginActivity.this.getResources().getString(R.string.select_your_country))
                            .setCancelable(false);

                    builder.create().show();
                }
            });
        }
    }

    @DebugLog
    @Override
    protected void onPause() {
        super.onPause();
    }

    public void procesarPaisObtenido(String paisObtenido) {
        // Null and blank names both count as failures and lead to manual selection.
        if (Functions.isNullOrTrimmedEmpty(paisObtenido)) {
            //CONSIDERADO UN CASO DE ERROR
            Crashlytics.log(Log.ERROR, "FUCK", "--->handleGottenCountry NULL SELECCIONAR PAIS MANUAL");
            showCountrySelector();
        } else {
            Crashlytics.log(Log.DEBUG, "FUCK", "--->handleGottenCountry->" + paisObtenido);
            // NFD splits accented letters into base letter plus combining mark, and the regex
            // drops everything non-ASCII: "Perú" becomes "Peru". A name made only of non-ASCII
            // letters becomes "", which onCreate will not store.
            paisUsuario = Normalizer.normalize(paisObtenido, Normalizer.Form.NFD);
            paisUsuario = paisUsuario.replaceAll("[^\\p{ASCII}]", "");
            // Once a usable country is known, location updates are no longer needed.
            detenerListenerUbicacion();
        }

    }

    @DebugLog
    private void detenerListenerUbicacion() {
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mLocationListener);
            Crashlytics.log(Log.DEBUG, "FUCK", "--->DETECCION DE GPS OFF");
            mLocationManager = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @DebugLog
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would keep returning the first intent. onCreate does not
        // run again here, so a "location" extra in the new intent is not saved at this point.
        setIntent(intent);

        Crashlytics.log(Log.DEBUG, "FUCK", "--->onNewIntent LOGINACTIVITY->" + intent.toString());

        dismissPushNotification();
    }

    private void enviarCorreoDebug() {
        String todayFormattedDatetime = Functions.getGMTDatetime();
        String logDatePath = Environment.getExternalStorageDirectory() + "/logcat_lollipop.txt";
        final File logFile = new File(logDatePath);
        try {
            // If the dump fails, the exception is only printed and the mail still goes out,
            // attaching whatever the file holds.
            fetch(logFile);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent sendMailActivityIntent = new Intent(android.content.Intent.ACTION_SEND);
        String aEmailList[] = {"debug.one@mail.example", "debug.two@mail.example"};
        // NEW_TASK starts the mail chooser in its own task.
        sendMailActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendMailActivityIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
        sendMailActivityIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "DEBUG LOLLIPOP " + todayFormattedDatetime);
        sendMailActivityIntent.putExtra(android.content.Intent.EXTRA_TEXT, "--Escribe aquí que sucedió con la aplicación--");
        Uri uri = Uri.fromFile(logFile);
        sendMailActivityIntent.putExtra(Intent.EXTRA_STREAM, uri);
        sendMailActivityIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendMailActivityIntent, "Send debug mail..."));
    }

    @Override
    public void onBackPressed() {
        SignUpAlmostDoneFragment signUpAlmostDoneFragmentMustBeVisible = ((SignUpAlmostDoneFragment) getSupportFragmentManager().findFragmentByTag(SignUpAlmostDoneFragment.TAG));
        // Back does nothing while SignUpAlmostDoneFragment is visible. Anywhere else, including
        // when that fragment exists but is hidden, the default back behaviour runs.
        if (signUpAlmostDoneFragmentMustBeVisible == null || !signUpAlmostDoneFragmentMustBeVisible.isVisible()) {
            super.onBackPressed();
        }
    }
}
