/*
 * Shows a ban screen whose content depends on the integer "Type" extra. Type 1 shows a device-ban
 * message. Type 2 shows a temporary-ban message with a countdown that starts from the
 * "banRemainingTime" extra; when the countdown ends, the app opens SplashActivity and this screen
 * closes. Pressing Back asks for confirmation and then closes the whole task through
 * finishAffinity.
 */
package com.minenor.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.util.CountDownTimerView;
import com.minenor.util.Functions;
import com.minenor.util.PreferencesHelper;

public class BannedUserActivity extends AppCompatActivity {

	TextView banMessageTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads the stored boolean under key "sexy" (false when absent) and passes it to
		// Functions.canScreenCapture before the layout is inflated.
		Functions.canScreenCapture(this, PreferencesHelper.readBoolean(BannedUserActivity.this, "sexy", false));
		setContentView(R.layout.activity_banned);
		// A missing extra defaults to 0, which matches neither branch below, so the message view
		// keeps whatever text the layout gives it.
		int banType = getIntent().getIntExtra("Type", 0);
        Crashlytics.log(Log.DEBUG, "FUCK", "--->BAN_TYPE: " + String.valueOf(banType));

        banMessageTextView = findViewById(R.id.textview_debajo_chupeta);

		// 1: device banned, 2: temporary ban
		if(banType == 1)
            banMessageTextView.setText(getString(R.string.device_has_been_banned));
		else if(banType == 2){
            banMessageTextView.setText(getString(R.string.you_are_temporarily_banned));
            final CountDownTimerView timerView = findViewById(R.id.short_timer_view);
            banMessageTextView.setVisibility(View.VISIBLE);
            // A missing extra gives 0. The value is handed to the timer view unchanged, in
            // whatever unit CountDownTimerView.setTime expects.
            long banRemainingTime = getIntent().getLongExtra("banRemainingTime",0);
            Crashlytics.log(Log.DEBUG, "FUCK", "--->Ban banRemainingTime:" + banRemainingTime);
            timerView.setTime(banRemainingTime);
            timerView.startCountDown();
            timerView.setOnTimerListener(new CountDownTimerView.TimerListener() {
                @Override
                public void onTick(long millisUntilFinished) {
                    // On each tick the temporary-ban string is re-formatted with the timer's
                    // current text as its single argument, so the message shows the remaining time
                    // as the countdown runs.
                    banMessageTextView.setText(String.format(getString(R.string.you_are_temporarily_banned),timerView.getText()));
                }

                @Override
                public void onFinish() {

					// When the countdown ends, the app goes back to SplashActivity and this
					// activity finishes, so Back does not return to it.
					if(getApplicationContext() != null){
                        // Finishing right after starting SplashActivity takes this screen off the
                        // back stack.
                        Intent i = new Intent(BannedUserActivity.this, SplashActivity.class);
                        startActivity(i);
                        finish();
                    }

                }
            });
        }
        MyApplication.getInstance().reportNewScreenToAnalytics("Actividad de usuario baneado");
	}

	@Override
	public void onBackPressed() {

        try {
            // When the activity is already closing, for example after the countdown has finished,
            // no dialog is built.
            if (!isFinishing() ) {

                // Crear un cuadro de diálogo y proporcionar un titulo
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.confirm_exit));
                builder.setMessage(getResources().getString(R.string.salirMensaje))
                        .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            // "Yes" calls finishAffinity, which closes this activity and the
                            // activities below it in the task that share its affinity.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Salir de la app
                                finishAffinity();

                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                            // "No" has an empty body, so the dialog just closes and the user stays
                            // on the ban screen.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //Que hacer al negarse a salir de la aplicacion
                            }
                        }).show();
            }
        }catch (Exception ex){
            // Any exception from building or showing the dialog is printed and logged, so pressing
            // Back never crashes the screen.
            ex.printStackTrace();
            Crashlytics.log(Log.ERROR, "FUCK", "--->LoogedInActivity onBackPressed Exception:" + ex.toString());
        }
	}

}
