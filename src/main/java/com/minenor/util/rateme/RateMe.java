package com.minenor.util.rateme;

import android.content.Context;

import com.minenor.R;
import com.minenor.activities.LoggedInActivity;

/**
 *  Function for in-app rating
 */
public class RateMe {

    Context context;
    /**
     * Thresholds passed to RateMeDialogTimer.shouldShowRateDialog: days since install and number
     * of launches.
     */
    final int LAUNCH_TIMES = 10;
    final int INSTALL_DAYS = 5;

    /**
     * Constructor - for external instance creation
     *
     * @param context - the LoggedInActivity showing the dialog
     */
    public RateMe(Context context) {
        this.context = context;
    }

    /**
     * The class will take care of calculations and, if necessary,
     * will show you the dialog.
     */
    public void start() {
        // Called on every start, whether or not the dialog ends up shown.
        RateMeDialogTimer.onStart(context);
        if (RateMeDialogTimer.shouldShowRateDialog(context, INSTALL_DAYS, LAUNCH_TIMES)) {
            showCustomRateMeDialog();
        }
    }

    private void showCustomRateMeDialog() {
        RateMeDialog rateMeDialog = new RateMeDialog.Builder(context.getPackageName(), context.getString(R.string.app_name))
                .build();
        // The context must be a LoggedInActivity; any other Context makes this cast throw
        // ClassCastException.
        rateMeDialog.show(((LoggedInActivity) context).getFragmentManager(), "RateMe-dialog");
    }
}
