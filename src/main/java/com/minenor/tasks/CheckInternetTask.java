/*
 * Decides on a background thread whether the device can reach the network, and hands the single
 * boolean answer back to the splash screen. The constructor starts an evaporate animation of the
 * checking text on the splash activity's status view and reports a screen to analytics.
 * doInBackground tries up to three probes in order (a system ping, a raw TCP connect to port 80,
 * then an HTTP request), and stops at the first that succeeds. The answer is kept in a field that
 * is written on the worker thread and read in onPostExecute on the main thread, which passes it to
 * procesarInternet.
 */
package com.minenor.tasks;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.hanks.htextview.HTextViewType;
import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.activities.SplashActivity;

import hugo.weaving.DebugLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;

public class CheckInternetTask extends AsyncTask <Void, Integer, Void>  {

    private SplashActivity actividadMadre = null;
    /**
     * Set only by doInBackground, and stays false when every probe fails.
     */
    private boolean hayInternetComprobado = false;

    public CheckInternetTask(SplashActivity splashActivity, String reason) {
        Crashlytics.log(Log.DEBUG, "FUCK", "---CheckInternetTask REASON:"+reason);
        MyApplication.getInstance().reportNewScreenToAnalytics("Login -> Chequeando Internet");
        this.actividadMadre = splashActivity;

        actividadMadre.statusTextView.setAnimateType(HTextViewType.EVAPORATE);
        if(actividadMadre!=null) actividadMadre.statusTextView.animateText(actividadMadre.getString(R.string.checking_internet)); // update TextView

    }

    @Override
    protected Void doInBackground(Void... params) {

        Crashlytics.log(Log.DEBUG, "FUCK", "--->COMPROBACION DE INTERNET: INICIANDO");

        // Short-circuit || runs a later probe only when the earlier ones return false. The worst
        // case therefore adds up the ping wait, the 10 s socket timeout and the 3 s HTTP connect
        // timeout.
        hayInternetComprobado =  hayInternetPorPing("8.8.8.8")|| hayInternetPorInet("api.status-host.example/service") || hayInternetPorHTTP("http://www.facebook.com");

        Crashlytics.log(Log.DEBUG, "FUCK", "--->COMPROBACION DE INTERNET: TERMINADA");


        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        Crashlytics.log(Log.DEBUG, "FUCK", "---CheckInternetTask onPostExecute");
        // Runs on the UI thread after doInBackground has returned, so the activity sees the
        // field's final value.
        actividadMadre.procesarInternet(hayInternetComprobado);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Crashlytics.log(Log.DEBUG, "FUCK", "---CheckInternetTask onPreExecute");

    }

    /**
     * Success of the connect is the whole test: no data is sent, and the socket is closed at once.
     * A DNS failure, a refusal or the 10000 ms connect timeout all surface as IOException and give
     * false.
     */
    @DebugLog
    private boolean hayInternetPorInet(String urlServidor) {
        try {
            Socket soc = new Socket();
            soc.connect(new InetSocketAddress(urlServidor,80),10000);
            soc.close();
            return true;

        } catch (IOException ex) {
            return false; // Either timeout or unreachable or failed DNS lookup.
        }
    }

    /**
     * A ping variant with one packet and a one-second reply wait (-W1), which reads exitValue
     * after waitFor. exit starts at 22, so any caught exception leaves a nonzero value and the
     * method returns false.
     */
    private boolean hayInternetPorPingOtroMetodo(String urlServidor){
        int exit = 22;
        try {
            Process p = Runtime.getRuntime().exec("ping -c1 -W1 " + urlServidor);
            p.waitFor();
            exit = p.exitValue();
            p.destroy();
        } catch (IOException e) {
            Crashlytics.log(Log.WARN, "FUCK", "--->" + urlServidor + " PING2 " + urlServidor+ " IOException");

            e.printStackTrace();
        } catch (InterruptedException e) {

            Crashlytics.log(Log.WARN, "FUCK", "--->" + urlServidor + " PING2 " + urlServidor + " InterruptedException");
            e.printStackTrace();
        }

        if (exit == 0) {
            Crashlytics.log(Log.INFO, "FUCK", "--->" + urlServidor + " PING2 " + urlServidor + " OK");
        } else {
            Crashlytics.log(Log.INFO, "FUCK", "--->" + urlServidor + " PING2 " + urlServidor + " RESPONSE BAD");
        }
        return (exit == 0);
    }

    /**
     * Runs the system ping binary with one packet and no wait flag, so how long this blocks
     * depends on ping itself. Exit code 0 means a reply came back. Any exception, such as a
     * missing binary or an interruption, is caught and leaves result false.
     */
    private boolean hayInternetPorPing(String urlServidor) {
        boolean result = false;
        Crashlytics.log(Log.DEBUG, "FUCK", "--->REVISANDO PING " + urlServidor);
        Runtime runtime = Runtime.getRuntime();
        try
        {
            Process ipProcess=null;
            ipProcess = runtime.exec("/system/bin/ping -c 1 " + urlServidor);
            int exitValue = ipProcess.waitFor();
            if (exitValue == 0){
                Crashlytics.log(Log.INFO, "FUCK", "--->" + urlServidor + " PING OK");
            }else{
                Crashlytics.log(Log.INFO, "FUCK", "--->" + urlServidor + " PING RESPONSE BAD");
            }

            if (exitValue == 0)
                result = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Crashlytics.log(Log.DEBUG, "FUCK", "--->PING "+urlServidor+ " FAILED");
        }
        return result;
    }

    /**
     * Asks Android for an active, connected network first, and opens the URL only if there is one.
     * Only response code 200 returns true, so a redirect such as 301 or any other code falls
     * through to false. Only the connect gets the 3000 ms timeout; no read timeout is set here.
     */
    private boolean hayInternetPorHTTP(String urlParam) {

        Crashlytics.log(Log.DEBUG, "FUCK", "--->HTTP CHECK: " + urlParam);
        ConnectivityManager cm =(ConnectivityManager) actividadMadre.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            try {
                URL url = new URL(urlParam);
                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                urlc.setConnectTimeout(3000);
                urlc.connect();
                if (urlc.getResponseCode() == 200) {
                    Crashlytics.log(Log.INFO, "FUCK", "--->HTTP " + urlParam + " OK");
                    return true;
                }
            } catch (NumberFormatException | MalformedURLException e1) {
                Crashlytics.log(Log.ERROR, "FUCK", "--->HTTP "+ urlParam +" MalformedURLException");
                e1.printStackTrace();
            } catch (IOException e) {
                Crashlytics.log(Log.ERROR, "FUCK", "--->HTTP " + urlParam + " IOException");
                e.printStackTrace();
            }
        }
        Crashlytics.log(Log.DEBUG, "FUCK", "--->HTTP "+urlParam+ " FAILED");
        return false;
    }

}
