package com.minenor.fragments;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.activities.LoggedInActivity;
import com.minenor.managers.QBManager;
import com.minenor.managers.RequestManager;

import hugo.weaving.DebugLog;

import org.json.JSONObject;

/**
 * The type Ban user task.
 */
class BanUserTask extends AsyncTask<Void, Void, JSONObject> {
    /**
     * The String receiver mongo id.
     */
    String receiverMongoId;
    /**
     * The String sender mongo id.
     */
    String senderMongoId;
    /**
     * The String reason.
     */
    String reason = "";

    /**
     * The Fragment fragment.
     */
    BaseConversationFragment fragment;

    /**
     * Instantiates a new Ban user task.
     *
     * @param fragment         the fragment
     * @param receiverMongoIdP the receiver mongo id p
     * @param senderMongoIdP   the sender mongo id p
     * @param reason           the reason
     */
    public BanUserTask(BaseConversationFragment fragment, String receiverMongoIdP, String senderMongoIdP, String reason) {
        this.fragment = fragment;
        this.receiverMongoId = receiverMongoIdP;
        this.senderMongoId = senderMongoIdP;
        this.reason = reason;
    }

    @Override
    protected JSONObject doInBackground(Void... unused) {
        return RequestManager.getInstance().banUserGivenMongoId(senderMongoId, receiverMongoId, reason);
    }

    /**
     * Process ban response.
     *
     * @param banResponse the ban response
     */
    @DebugLog
    private void processBanResponse(JSONObject banResponse) {
        Boolean success = banResponse.optBoolean("success", false);

        if (fragment.getActivity() != null) {

            fragment.setBanInProgressFlags(false);

            if (success) {
                QBManager.getInstance().endCall("BaseConversationFragment.processBanResponse");

                LoggedInActivity.INSTANCE.getRouletteExternalFragment().moveToSpinningLollipopFragment();


                JSONObject userJSONObject = banResponse.optJSONObject("user");

                if (userJSONObject != null) {
                    Toast.makeText(MyApplication.getContext(), userJSONObject.optString("name", "") + " baneado!", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MyApplication.getContext(), " baneado!", Toast.LENGTH_SHORT).show();
                }


            }
        } else {
            Crashlytics.log(Log.ERROR, "FUCK", "--->processBanResponse ACTIVITY NULL");
        }
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        super.onPostExecute(jsonObject);

        if (jsonObject.length() > 0) {
            processBanResponse(jsonObject);
        } else {
            if (fragment.getActivity() != null) {
                Toast.makeText(MyApplication.getContext(), R.string.could_not_connect_to_server, Toast.LENGTH_SHORT).show();
                fragment.setBanInProgressFlags(false);
            }
        }
    }
}
