/*
 * Collects height, weight and birthday from a UserInformationView, checks them, then sends them
 * with the stored "_id" preference through RequestManager on a background AsyncTask. While the
 * task runs, the ready button is disabled and the arc loader is shown. The task keeps its JSON
 * response so that onResume can replay onPostExecute when the result arrived while the fragment
 * was paused. A non-empty response with no "fail" value moves on to LoadingDataFragment through
 * commitLoadingDataFragment; any other result shows a connection toast.
 */
package com.minenor.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.leo.simplearcloader.SimpleArcLoader;
import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.managers.RequestManager;
import com.minenor.util.Functions;
import com.minenor.util.PreferencesHelper;
import com.minenor.util.UserInformationView;

import java.util.HashMap;

import org.json.JSONObject;

public class SignUpAlmostDoneFragment extends Fragment {
    public static String TAG = SignUpAlmostDoneFragment.class.getSimpleName();
    private UserInformationView mUserInformationView;
    /**
     * Created fresh in onCreateView and reused across clicks, so each valid submit overwrites the
     * same four keys.
     */
    private HashMap<String, String> registrationParams;
    private Button readyButton;
    private SimpleArcLoader mProgressBar;
    /**
     * Holds the task from execute until a delivered result sets it back to null; onResume reads it
     * to replay a finished task.
     */
    private UpdateProfileInformationTask task;

    private View fragmentView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_almost_done_signup, container, false);
        mUserInformationView = fragmentView.findViewById(R.id.spinnerDataSelecter);
        readyButton = fragmentView.findViewById(R.id.ready_button_in_almost_ready_fragment);
        mProgressBar = fragmentView.findViewById(R.id.progress_circular);

        registrationParams = new HashMap<>();

        // Starting state: the button accepts clicks and the loader is hidden until a task begins.
        toggleReadyButton(true);
        toggleLoading(false);

        readyButton.setOnClickListener(new ReadyButtonOnClickListener());


        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Deliver a result that arrived while the fragment was not resumed; onPostExecute clears the
        // task once delivered, so a result is delivered only once
        if (task != null && task.getStatus() == AsyncTask.Status.FINISHED) {
            task.onPostExecute(task.response);
        }
    }

    private void toggleReadyButton(boolean enableButton) {
        readyButton.setEnabled(enableButton);
    }

    private void toggleLoading(boolean enableLoading) {
        mProgressBar.setVisibility(enableLoading ? View.VISIBLE : View.INVISIBLE);
    }

    public void commitLoadingDataFragment() {
        try {
            Fragment fragment = null;
            String nombreCurrentFragment = "LoadingDataFragment";

            // Reuses a fragment already registered under the tag; only a newly built one gets the
            // "auth_classic" auth_type argument.
            fragment = getActivity().getSupportFragmentManager().findFragmentByTag(nombreCurrentFragment);
            if (fragment == null) {
                fragment = new LoadingDataFragment();
                Bundle bundle = new Bundle();
                bundle.putString("auth_type", "auth_classic");
                fragment.setArguments(bundle);
            }

            // The replace is added to the back stack, so pressing back returns to this screen.
            getActivity().getSupportFragmentManager()
                    .beginTransaction().replace(R.id.fragment_container, fragment, nombreCurrentFragment)
                    .addToBackStack(null).commit();
        } catch (Exception ex) {
            // Any exception, such as getActivity() returning null after detach, is only logged,
            // and no navigation happens.
            Crashlytics.log(Log.DEBUG, TAG, "--->SignUpAlmostDoneFragment.commitLoadingDataFragment(): " + ex);
        }
    }

    private class ReadyButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            String weight = mUserInformationView.weightToString();
            String height = mUserInformationView.heightToString();

            // Checks run in order (empty fields, weight range, height range, birthday), and only
            // the first failing check reports. Parameters are sent only when all of them pass.
            if (height.trim().isEmpty() || weight.trim().isEmpty()) {
                Toast.makeText(MyApplication.getContext(), getString(R.string.height_and_weight_are_required), Toast.LENGTH_SHORT).show();
            } else if (!Functions.isBetween(weight, UserInformationView.WEIGHT_MIN, UserInformationView.WEIGHT_MAX)) {
                Toast.makeText(getContext(), getString(R.string.value_not_allowed, UserInformationView.WEIGHT_MIN, UserInformationView.WEIGHT_MAX), Toast.LENGTH_SHORT).show();
            }else if (!Functions.isBetween(height, UserInformationView.HEIGHT_MIN, UserInformationView.HEIGHT_MAX)) {
                Toast.makeText(getContext(), String.format(getString(R.string.value_not_allowed), UserInformationView.HEIGHT_MIN, UserInformationView.HEIGHT_MAX), Toast.LENGTH_SHORT).show();
            }else if(!mUserInformationView.isBirthday()){
                mUserInformationView.birthdayError();
            } else {
                registrationParams.put("height", height);
                registrationParams.put("weight", weight);
                registrationParams.put("birthdate", mUserInformationView.birthdayToString());
                registrationParams.put("_id", PreferencesHelper.readString(getContext(), "_id", ""));
                // A new task is made for each valid click. onPreExecute disables the button, so no
                // second task can start while one runs.
                task = new UpdateProfileInformationTask(registrationParams);
                task.execute();
            }

        }
    }

    private class UpdateProfileInformationTask extends AsyncTask<Void, Void, JSONObject> {
        private HashMap<String, String> hash;
        /**
         * Kept on the task, not just returned, so that onResume can pass it back into
         * onPostExecute.
         */
        private JSONObject response;

        UpdateProfileInformationTask(HashMap<String, String> hashToSend) {
            this.hash = hashToSend;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (SignUpAlmostDoneFragment.this != null) {
                toggleReadyButton(false);
                toggleLoading(true);
            }
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            // Runs off the main thread. The result may be null, which onPostExecute treats as
            // failure.
            response = RequestManager.getInstance().updateProfileInformation(this.hash);
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(response);
            // A result that arrives while the fragment is not resumed waits for onResume
            if (isResumed()) {
                task = null;
                toggleReadyButton(true);
                toggleLoading(false);
                // Success needs a non-null object with at least one key and "fail" either absent
                // or JSON null. For example, {"ok":1} succeeds, while {} or {"fail":"x"} shows the
                // toast.
                if (response != null && response.length() > 0 && response.isNull("fail")) {
                    commitLoadingDataFragment();
                } else {
                    Toast.makeText(MyApplication.getContext(), R.string.could_not_connect_to_server, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
