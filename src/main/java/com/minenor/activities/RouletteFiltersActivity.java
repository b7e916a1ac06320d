/*
 * Lets the user choose which continents, which single country and which gender the roulette
 * matching should use, then sends that choice to the server and keeps part of it in local
 * preferences. onCreate loads the saved continents, country and gender into five toggle buttons, a
 * country spinner and a gender selector. Choosing any spinner entry other than the first disables
 * and unchecks the continent toggles, so a country filter replaces them. A spinner pick made by
 * the user without an in-app subscription is put back to the first entry and opens
 * RemoveAdsActivity; the selectByCode flag tells such programmatic selections apart from the
 * user's. While the activity is started it also listens for local broadcasts that show or dismiss
 * an incoming private call dialog.
 */
package com.minenor.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.crashlytics.android.Crashlytics;
import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.dialogs.IncomingCallDialogFragment;
import com.minenor.managers.BillingManager;
import com.minenor.managers.RouletteSettingsManager;
import com.minenor.strategies.activities.RouletteFiltersActivityStrategy;
import com.minenor.util.FileUtils;
import com.minenor.util.Functions;
import com.minenor.util.GenderSelector;
import com.minenor.util.PreferencesHelper;

import hugo.weaving.DebugLog;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class RouletteFiltersActivity extends FooterBannerActivity {

	/**
	 * Position 0 is the do-not-filter entry; any other position means a single-country filter.
	 */
	Spinner countrySpinner;
	
	/**
	 * Plain country names from R.array.array_countries with index 0 replaced by the do-not-filter
	 * label; indexes line up with spinner positions and with flagCountriesArray.
	 */
	private String[] rawCountriesArray;
	/**
	 * True while the next spinner selection event comes from code; the listener resets it to false
	 * when it sees it, so it must be set right before each programmatic setSelection.
	 */
	private boolean selectByCode;
	
	/**
	 * Comma-separated continent names as stored under "desiredRegions", e.g. "Asia,Europe"; it is
	 * replaced only when a save sends a non-empty list that differs from it.
	 */
	private String desiredContinentsString;
	/**
	 * Order must match the boolean array built in saveAndUploadRouletteFilters, which reads the
	 * toggles as Africa, America, Asia, Europe, Oceania.
	 */
	final String[] CONTINENTS_ARRAY = {"Africa","America","Asia","Europe","Oceania"};
	
	TextView action_log_out;
	
	private String idUser;
	private String[] flagCountriesArray;	
	/**
	 * Last country chosen in the spinner, first loaded from "desiredCountry"; choosing position 0
	 * leaves it unchanged.
	 */
	String preferredCountry;	
	
	private ProgressBar mProgressBar;
	
	ToggleButton asiaToggleButton;
	ToggleButton americaToggleButton;
	ToggleButton europeToggleButton;
	ToggleButton africaToggleButton;
	ToggleButton oceaniaToggleButton;
	
	GenderSelector genderSelector;

	private BroadcastReceiver privateCallsBroadcastReceiver;
	/**
	 * Kept after it is shown so a later CALL_END broadcast can find and dismiss it.
	 */
	private IncomingCallDialogFragment incomingCallDialog;
	
	/**
	 * Runs for user and programmatic selections alike. Position 0 restores the continent toggles;
	 * other positions disable them and record the country. For a non-subscriber's own pick, e.g.
	 * position 5, preferredCountry becomes rawCountriesArray[5], selectByCode is set and the
	 * spinner returns to 0; the event that follows re-enables the toggles and clears the flag. A
	 * subscriber's own pick matches neither branch, so the flag stays false.
	 */
	private AdapterView.OnItemSelectedListener selectedCountryListener = new AdapterView.OnItemSelectedListener() {
	    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
	    	
	 	    if (countrySpinner.getSelectedItemPosition() == 0){
	    		switchRouletteFilter(true);
	    	}else {
	    		switchRouletteFilter(false);
	    		preferredCountry = rawCountriesArray[position];	    		
	    	}	    	
	    	
	    	if (!selectByCode && !BillingManager.getInstance().isSubscribedByInAppPurchase()){
	 		   	selectByCode = true;
	 		   	countrySpinner.setSelection(0);
	 		   	
	 		   	Intent i = new Intent(RouletteFiltersActivity.this, RemoveAdsActivity.class);
	 	        i.putExtra("isBecomeVip", true);
	 	        startActivity(i);
	    	}else if (selectByCode){
	    		selectByCode = false;
	    	}
	    	
	    }

	    public void onNothingSelected(AdapterView<?> parent) {
	      // Do nothing.
	    }
	};
	
	
	/**
	 * Installs the toolbar as action bar and shows the up arrow; a throw from setSupportActionBar
	 * is only logged, and if no action bar exists afterwards the up arrow is skipped.
	 */
	private void initToolbar() {

		Toolbar toolbar = (Toolbar) findViewById(R.id.mToolbar);
		try {
			setSupportActionBar(toolbar);
		} catch (Throwable e) {
			Crashlytics.log(Log.ERROR, "FUCK", "--->MENUBUILDER ERROR");
		}
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} else
			Crashlytics.log(Log.ERROR, "FUCK", "--->ACTIONBAR NULO WTF");
	}
	
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_roulette_filters);

		
		
		// The stored "sexy" flag is passed to Functions.canScreenCapture before any content setup.
		boolean sexo =  PreferencesHelper.readBoolean(this, "sexy", false);
		Functions.canScreenCapture(this, sexo);
		
		initToolbar();
		
		// Sent as "_id" with every save; it is null if it was never stored.
		idUser = PreferencesHelper.readString(this, "_id", null);
		
		desiredContinentsString = PreferencesHelper.readString(this, "desiredRegions", null);
		
		// Without a stored list, all five continents start checked.
		if (desiredContinentsString == null){
			desiredContinentsString = "Africa,America,Asia,Europe,Oceania";
		}
		
		
		americaToggleButton = (ToggleButton) findViewById(R.id.checkBoxAmerica);	
		asiaToggleButton = (ToggleButton) findViewById(R.id.checkBoxAsia);		
		europeToggleButton = (ToggleButton) findViewById(R.id.checkBoxEurope);		
		africaToggleButton = (ToggleButton) findViewById(R.id.checkBoxAfrica);		
		oceaniaToggleButton = (ToggleButton) findViewById(R.id.checkBoxOceania);

		action_log_out =  (TextView) findViewById(R.id.action_log_out);
		
		countrySpinner = (Spinner) findViewById(R.id.countries_spinner); 
		
		genderSelector = (GenderSelector) findViewById(R.id.gender_selector);
		initGenderSelector();
		
		// Must run before the adapter below, because it creates flagCountriesArray, which the
		// adapter shows.
		fillCountryArray();
		
		ArrayAdapter<String> countriesAdapter = new ArrayAdapter<>(this,
				R.layout.signup_spinner_item_layout, flagCountriesArray);

		countrySpinner.setAdapter(countriesAdapter);
		
		// The stored country is selected before the listener is attached on the following line.
		setSelectedCountry();
		
		countrySpinner.setOnItemSelectedListener(selectedCountryListener);		
		
		
		// This screen only sends a local broadcast with the LOGOUT_NORMAL_ACTION_FOR_INTENT action
		// and does no logout work itself.
		action_log_out.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent logOutIntent = new Intent();
				logOutIntent.setAction("LOGOUT_NORMAL_ACTION_FOR_INTENT");
				
				Crashlytics.log(Log.DEBUG, "FUCK", "--->LOGOUT INTENT");
				
				 LocalBroadcastManager.getInstance(RouletteFiltersActivity.this).sendBroadcast(logOutIntent);

			}
		});
		
    	 // Matches the continent toggles to the restored spinner position right away, without
    	 // waiting for a listener event.
    	 if (countrySpinner.getSelectedItemPosition() == 0){
    		switchRouletteFilter(true);

    	}else {
    		switchRouletteFilter(false);
    		
    	}	    	
    	
    	mProgressBar = (ProgressBar) findViewById(R.id.progress_circular);
   	
		Button botonGuardar = (Button) findViewById(R.id.buttonPanelOpcionesGuardar);
		// Saving is only triggered from this button; the screen closes after the server accepts
		// the settings.
		botonGuardar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveAndUploadRouletteFilters();
			}
		});
				
		MyApplication.setTypeface(RouletteFiltersActivity.this, Typeface.ITALIC, americaToggleButton, asiaToggleButton, europeToggleButton,africaToggleButton,oceaniaToggleButton,(TextView)findViewById(R.id.textView1));
		MyApplication.setTypeface(RouletteFiltersActivity.this, Typeface.ITALIC, americaToggleButton, asiaToggleButton, europeToggleButton,africaToggleButton,oceaniaToggleButton,(TextView)findViewById(R.id.countryFilterTitle));	
		
		MyApplication.getInstance().reportNewScreenToAnalytics("Settings -> Filtros");	
		
		
		RouletteFiltersActivityStrategy.showFilterByCountry(countrySpinner, (TextView)findViewById(R.id.countryFilterTitle));
		RouletteFiltersActivityStrategy.showGenderSelector(genderSelector);
		
	}
	
	/**
	 * With true, checks each toggle whose exact name appears in desiredContinentsString and
	 * enables all five, e.g. "Asia,Europe" checks only Asia and Europe. With false, disables and
	 * unchecks all five, so a save with a country selected collects no continents.
	 */
	private void switchRouletteFilter(boolean status){
		
		if(status){
			ArrayList<String> continentesDeseadosArray = new ArrayList<>();
			continentesDeseadosArray.addAll(Arrays.asList(desiredContinentsString.split(",")));
			
			africaToggleButton.setChecked(continentesDeseadosArray.contains("Africa"));
			americaToggleButton.setChecked(continentesDeseadosArray.contains("America"));
			asiaToggleButton.setChecked(continentesDeseadosArray.contains("Asia"));
			europeToggleButton.setChecked(continentesDeseadosArray.contains("Europe"));
			oceaniaToggleButton.setChecked(continentesDeseadosArray.contains("Oceania"));
			
			africaToggleButton.setEnabled(true);
			americaToggleButton.setEnabled(true);
			asiaToggleButton.setEnabled(true);
			europeToggleButton.setEnabled(true);
			oceaniaToggleButton.setEnabled(true);
			
		}else {

			africaToggleButton.setEnabled(false);
			americaToggleButton.setEnabled(false);
			asiaToggleButton.setEnabled(false);
			europeToggleButton.setEnabled(false);
			oceaniaToggleButton.setEnabled(false);
			
			africaToggleButton.setChecked(false);
			americaToggleButton.setChecked(false);
			asiaToggleButton.setChecked(false);
			europeToggleButton.setChecked(false);
			oceaniaToggleButton.setChecked(false);
		
		}
	}
	
	/**
	 * Builds each spinner label as emoji flag, three spaces and name; index 0 gets the "world"
	 * flag and the do-not-filter text. The first resource entry is overwritten, so country names
	 * are only taken from index 1 on.
	 */
	private void fillCountryArray() {
		rawCountriesArray = getResources().getStringArray(R.array.array_countries);
		
        // Replace the first entry with the "do not filter" label
		rawCountriesArray[0] = getResources().getString(R.string.do_not_filter);
		
		flagCountriesArray = new String[rawCountriesArray.length];
		
		// Add flag to the left of the countries name
		for (int i = 0; i < rawCountriesArray.length; i++) {
			
			if(i == 0) {
				flagCountriesArray[i] = FileUtils.getEmojiFlag("world") + "   " + rawCountriesArray[i];
			} else {
				flagCountriesArray[i] = FileUtils.getEmojiFlag(rawCountriesArray[i]) + "   " + rawCountriesArray[i];
			}
		}
	}
	
	
	/**
	 * Looks up the saved country by exact string match in a fresh copy of array_countries and
	 * selects that index. An empty saved value selects 0, and a name that is not found selects
	 * nothing. selectByCode is set in every case before any selection.
	 */
	private void setSelectedCountry() {
		preferredCountry = PreferencesHelper.readString(this, "desiredCountry", "");		
		
        String[] countries = getResources().getStringArray(R.array.array_countries);
        // Marks the upcoming selection as programmatic so the listener skips the VIP check
        selectByCode = true;
        if (!preferredCountry.isEmpty()) {
		    for (int i = 0; i < countries.length; i++) {
		        if (countries[i].equals(preferredCountry)) {
		        	countrySpinner.setSelection(i);
		            return;
		        }
		    }
		} else {
			countrySpinner.setSelection(0);
		}
	}
	
	
	/**
	 * Skips the call when no receiver has been created yet.
	 */
	@DebugLog
	private void unregisterPrivateCallsBroadcastReceivers() {
		if (privateCallsBroadcastReceiver != null) LocalBroadcastManager.getInstance(this).unregisterReceiver(privateCallsBroadcastReceiver);
	}

	/**
	 * Creates the receiver only once and registers it for both PRIVATE_CALL_KEY and CALL_END. It
	 * is called from onStart and paired with the unregister in onStop, so broadcasts reach it only
	 * while the activity is started.
	 */
	@DebugLog
	private void registerPrivateCallsBroadcastReceivers() {
		 if(privateCallsBroadcastReceiver == null){
			privateCallsBroadcastReceiver = new BroadcastReceiver() {

		        @Override
		        public void onReceive(Context context, Intent intent) {
		        	Crashlytics.log(Log.DEBUG, "FUCK", "--->RouletteFiltersActivity BROADCAST onReceive");
		            
		            // PRIVATE_CALL_KEY builds a non-cancelable dialog from the sender extras.
		            // Showing it after the activity state is saved throws IllegalStateException,
		            // which is only logged.
		            if (intent.getAction().equals("PRIVATE_CALL_KEY")) { 
		            	
		    			Crashlytics.log(Log.DEBUG, "FUCK", "--->PRIVATE RouletteFiltersActivity PRIVATE_CALL_KEY BROADCAST RECEIVED");

		    			try {
		    				incomingCallDialog = new IncomingCallDialogFragment();
	        	            
	        	            Bundle args = new Bundle();
	        	            args.putString("sender_name", intent.getStringExtra("sender_name"));
	        	            args.putString("sender_avatar_url", intent.getStringExtra("sender_avatar_url"));
	        	            args.putString("sender_id", intent.getStringExtra("sender_id"));
	        	            args.putString("sender_qb_id", intent.getStringExtra("sender_qb_id"));
	        	            args.putString("sender_country", intent.getStringExtra("sender_country"));
	        	          
	        	            incomingCallDialog.setCancelable(false);
	        	            incomingCallDialog.setArguments(args);
	        	            
	        	            incomingCallDialog.show(getFragmentManager(), "InternalcallDialog");
		    			} catch (IllegalStateException ise) {
		    				Crashlytics.log(Log.ERROR, "FUCK", "--->RouletteFiltersActivity onReceive InternalcallDialog IllegalStateException:" + ise);
		    				ise.printStackTrace();		    				
		    			}
		    			
		            } else if (intent.getAction().equals("CALL_END")) {
		            	Crashlytics.log(Log.DEBUG, "FUCK", "--->RouletteFiltersActivity BROADCAST PRIVATE_CALL_END_KEY");
		                
		                // CALL_END may belong to the dialog shown above; the sender id is checked
		                // in handleEndCallBroadcast.
		                handleEndCallBroadcast(intent);
		            }

		        }

		    };
		}
		 

	    LocalBroadcastManager.getInstance(this).registerReceiver((privateCallsBroadcastReceiver),
	            new IntentFilter("PRIVATE_CALL_KEY")
	    );
	    LocalBroadcastManager.getInstance(this).registerReceiver((privateCallsBroadcastReceiver),
	            new IntentFilter("CALL_END")
	    );
	}
	
	 @Override
	 protected void	onDestroy () {
	    super.onDestroy();
	    LocalBroadcastManager.getInstance(this).unregisterReceiver(privateCallsBroadcastReceiver);
	}
	 
	/**
	 * Dismisses the dialog only when it is showing and its caller id equals the broadcast's
	 * sender_id, then shows a missed-call toast; an end for any other sender is only logged.
	 * dismissAllowingStateLoss lets this run even after state is saved.
	 */
	private void handleEndCallBroadcast(Intent intentParam) {
		String pushSenderMongoID = intentParam.getStringExtra("sender_id");

		if (isIncomingCallDialogShowing()) {
            if (incomingCallDialog.getCallerMongoID().equals(pushSenderMongoID)) {
				Crashlytics.log(Log.DEBUG, "CALL-PRIVATE", "--->handleEndCallBroadcast with CallDialog->DISMISS");
	            incomingCallDialog.dismissAllowingStateLoss();
				
	            Toast.makeText(MyApplication.getContext(), MyApplication.getContext().getString(R.string.missed_call), Toast.LENGTH_SHORT).show();

			} else {
				Crashlytics.log(Log.WARN, "CALL-PRIVATE", "--->handleEndCallBroadcast with CallDialog->DIFFERENT ID");
			}
		}
	}
	
	 /**
	  * True only when a dialog fragment exists, it holds a Dialog, and that Dialog is visible.
	  */
	 private boolean isIncomingCallDialogShowing() {
		 return incomingCallDialog != null && incomingCallDialog.getDialog() != null && incomingCallDialog.getDialog().isShowing();
	 }	 
	 
	/**
	 * Marks this screen as visible for calls through MyApplication and starts listening for call
	 * broadcasts; onStop undoes both.
	 */
	@Override
	public void onStart() {
		super.onStart();
		MyApplication.setCallableActivityVisible(true, this.getClass().getSimpleName());
		
		registerPrivateCallsBroadcastReceivers();
	}
	
	

	@Override
	protected void onRestart() {
		super.onRestart();
		((MyApplication)getApplication()).reportReturnToLastScreenToAnalytics();
	}	 

	/**
	 * Joins checked continents in CONTINENTS_ARRAY order, each with a leading comma, e.g. Africa
	 * and Asia give ",Africa,Asia". With no continent and no country it only warns. Otherwise the
	 * request holds "_id", "desiredCountry" (the string "null" at position 0), "desiredRegions"
	 * only when that list changed, and "gender" when the selector returns a non-empty value.
	 */
	@DebugLog
	private void saveAndUploadRouletteFilters() {
		
		mProgressBar.setVisibility(View.VISIBLE);
		
		boolean[] continentesSeleccionadosBooleanArray = {africaToggleButton.isChecked(),americaToggleButton.isChecked(),
				asiaToggleButton.isChecked(), europeToggleButton.isChecked(), oceaniaToggleButton.isChecked()};
		
		String continentesSeleccionados = "";
		
		
		for (int i = 0; i < CONTINENTS_ARRAY.length; i++) {
            if (continentesSeleccionadosBooleanArray[i]) {
            	continentesSeleccionados =  continentesSeleccionados.concat("," + CONTINENTS_ARRAY[i]);
            }
        }
		
        if (continentesSeleccionados.isEmpty() && countrySpinner.getSelectedItemPosition() == 0){
			mProgressBar.setVisibility(View.INVISIBLE);
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_at_least_one_continent), Toast.LENGTH_LONG).show();
        }
        else{
			// Removes only the leading comma, since every name was appended with one in front:
			// ",Africa,Asia" becomes "Africa,Asia".
			continentesSeleccionados = continentesSeleccionados.replaceFirst(",", "");
	
			JSONObject params = new JSONObject();
			try {
				
				params.put("_id", idUser);		    
			    
			    if(countrySpinner.getSelectedItemPosition() != 0){
			    	params.put("desiredCountry", preferredCountry);
			    }				    	
			    else {
			    	params.put("desiredCountry", "null");	
			    }
			    
			    // An unchanged list is left out of the request, and the stored copy is updated at
			    // the same time it is sent.
			    if (!continentesSeleccionados.isEmpty() && !desiredContinentsString.equals(continentesSeleccionados)){		    	
			    	
			    	desiredContinentsString = continentesSeleccionados;
			    	PreferencesHelper.writeString(MyApplication.getContext(), "desiredRegions", continentesSeleccionados);				    	
				    params.put("desiredRegions", continentesSeleccionados);
			    }
			    

			    
                if(!genderSelector.getGender().isEmpty()){
                	
                	PreferencesHelper.writeString(MyApplication.getContext(), "desiredGender", genderSelector.getGender());			    	
                	params.put("gender", genderSelector.getGender());	                    
                }

                
			    PreferencesHelper.writeString(MyApplication.getContext(), "desiredCountry", preferredCountry);
			    
			    
			    } catch (Exception e) {
	
				}

            // On success a toast is shown and the screen closes; on error a toast is shown and the
            // screen stays open with its controls unchanged. Both answers hide the progress bar
            // shown at the start.
            RouletteSettingsManager.getInstance().changeRouletteSettings(params, new RouletteSettingsManager.onAction() {
                @Override
                public void onSuccess() {
                    if (mProgressBar != null) {
                        Toast.makeText(MyApplication.getContext(), getResources().getString(R.string.settings_saved), Toast.LENGTH_LONG).show();
                        mProgressBar.setVisibility(View.INVISIBLE);
                        RouletteFiltersActivity.this.finish();
                    } else
                        Crashlytics.log(Log.WARN, "FUCK", "--->RouletteFiltersActivity response NO CONTEXT");
                }

                @Override
                public void onError() {
                    if (mProgressBar != null) {
                        Toast.makeText(MyApplication.getContext(), R.string.error_during_operation, Toast.LENGTH_LONG).show();
                        mProgressBar.setVisibility(View.INVISIBLE);
                    } else
                        Crashlytics.log(Log.WARN, "FUCK", "RouletteFiltersActivity onErrorResponse NO CONTEXT");
                }
            });
		}
	}
	

	/**
	 * Loads the stored gender preference from RouletteSettingsManager into the selector.
	 */
	private void initGenderSelector(){
        String gender = RouletteSettingsManager.getInstance().getPreferenceGender();
        genderSelector.setGender(gender);
    }



    /**
     * Reverses onStart: this screen stops being reported as visible for calls and stops receiving
     * call broadcasts.
     */
    @Override
    protected void onStop() {
        super.onStop();
        MyApplication.setCallableActivityVisible(false, this.getClass().getSimpleName());
        
        unregisterPrivateCallsBroadcastReceivers();
    }
	
}
