/*
 * Sets up the main logged-in screen for the current flavor. It fills the view pager's tabs, wires
 * page-change handling, routes activity results to billing or the mosaic fragment, decides whether
 * to show the missing-information dialog, builds the update-picture snackbar and builds the logout
 * intent. XRAY and FUNSIES get three tabs without a mosaic and skip the profile warning, activity
 * results and snackbar. The static methods read and write LoggedInActivity's public fields
 * mainThreeTabsAdapter, outerTxtUnreadMessages and mainThreeViewPager.
 */
package com.minenor.strategies.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.activities.LoggedInActivity;
import com.minenor.activities.ProfileActivity;
import com.minenor.activities.SplashActivity;
import com.minenor.dialogs.MissingUserInformationDialog;
import com.minenor.fragments.FriendsAndChatFragment;
import com.minenor.fragments.MosaicFragment;
import com.minenor.fragments.RouletteExternalFragment;
import com.minenor.fragments.SettingsFragment;
import com.minenor.managers.BillingManager;
import com.minenor.managers.MosaicManager;
import com.minenor.managers.UserManager;
import com.minenor.strategies.Strategy;
import com.minenor.strategies.consts.Flavor;
import com.minenor.strategies.fragments.RouletteFragmentStrategy;
import com.minenor.util.LollipopMainViewPager;

import hugo.weaving.DebugLog;

/**
 * Only static helpers; the activity passes itself in on each call.
 */
public class LoggedInActivityStrategy implements Strategy{

    /**Setup the viewPager with all the fragments required by the specific strategy
     *
     * @mainThreeViewPager : the viewPager used to hold the fragments
     * @param mainThreeTabLayout : the tabs to setup
     * @activity : the activity is needed because some fragments require it.
     */
    public static void setupViewPager(final LoggedInActivity activity,LollipopMainViewPager mainThreeViewPager,TabLayout mainThreeTabLayout) {

        Flavor flavor = MyApplication.getFlavor();
        // The adapter is attached before fragments are added. notifyDataSetChanged after the adds
        // lets the pager see the pages, and the icons are set after it. getTabAt returns null for
        // an index past the tab count, so each index used must have a page.
        mainThreeViewPager.setAdapter(activity.mainThreeTabsAdapter);
        switch (flavor) {


            case XRAY:
            case FUNSIES:
                // The order of addFrag fixes the positions: chat 0, roulette 1, settings 2.
                activity.mainThreeTabsAdapter.addFrag(new FriendsAndChatFragment());
                activity.mainThreeTabsAdapter.addFrag(new RouletteExternalFragment());
                activity.mainThreeTabsAdapter.addFrag(new SettingsFragment());
                activity.mainThreeTabsAdapter.notifyDataSetChanged();
                mainThreeTabLayout.getTabAt(2).setIcon(R.drawable.setting_selector);
                mainThreeTabLayout.getTabAt(0).setIcon(R.drawable.chat_selector);
                mainThreeTabLayout.getTabAt(1).setIcon(R.drawable.roulette_selector);
                break;
            case LOLLIPOP:
            case LOLLIPOP_VIP:
            case MEETWO:
            case MEETWO_VIP:
            case LAMBDA:
                // Positions are chat 0, mosaic 1, roulette 2, settings 3. handleNotLiteResults
                // relies on the mosaic being at index 1.
                activity.mainThreeTabsAdapter.addFrag(new FriendsAndChatFragment());
                activity.mainThreeTabsAdapter.addFrag(new MosaicFragment());
                activity.mainThreeTabsAdapter.addFrag(new RouletteExternalFragment());
                activity.mainThreeTabsAdapter.addFrag(new SettingsFragment());
                activity.mainThreeTabsAdapter.notifyDataSetChanged();
                mainThreeTabLayout.getTabAt(3).setIcon(R.drawable.setting_selector);
                mainThreeTabLayout.getTabAt(1).setIcon(R.drawable.mosaic_selector);
                mainThreeTabLayout.getTabAt(0).setIcon(R.drawable.chat_selector);
                mainThreeTabLayout.getTabAt(2).setIcon(R.drawable.roulette_selector);
                break;
        }


        // Replaces tab 0 with the notification layout. The badge TextView is stored on the
        // activity before refreshUnreadMessage runs below.
        activity.outerTxtUnreadMessages = (TextView) mainThreeTabLayout.getTabAt(0).setCustomView(R.layout.tabdrawable_notification).getCustomView().findViewById(R.id.outer_unread_messages);
        //End set custom tabs for drawables

        //Set up unread message count
        activity.refreshUnreadMessage();

        //Prevent reloading viewpages fragments
        mainThreeViewPager.setOffscreenPageLimit(activity.mainThreeTabsAdapter.getCount() + 1);

        //Add externalPageChangeListener
        mainThreeViewPager.addOnPageChangeListener(RouletteFragmentStrategy.getExternalPageChangeListener());

        // Positions are read the same way for every flavor. Position 2 is roulette with four tabs
        // but settings with three, and position 3 exists only with four tabs.
        mainThreeViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {


                //Show or hide the footer banner
                activity.showOrHideFooterBanner();

                // The reset runs on every selection, so leaving page 2 lifts its swipe limit.
                activity.mainThreeViewPager.setAllowedSwipeDirection(LollipopMainViewPager.SwipeDirection.all);

                showOrHideUpdateProfileWarning(position, activity);


                // On page 2 swiping is limited to SwipeDirection.left and the shadow view is
                // expanded. Pages 0 and 1 reduce it.
                if (position == 2) {
                    activity.refreshUnreadMessage();
                    activity.expandShadowView();

                    activity.mainThreeViewPager.setAllowedSwipeDirection(LollipopMainViewPager.SwipeDirection.left);
                } else if (position == 0 || position == 1) {
                    activity.refreshUnreadMessage();
                    activity.reduceShadowView();
                } else if (position == 3) {
                    activity.refreshUnreadMessage();
                    activity.expandShadowView();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * Lite flavors never show the profile warning when the page changes.
     */
    private static void showOrHideUpdateProfileWarning(int position, final LoggedInActivity activity){
        Flavor flavor = MyApplication.getFlavor();
        switch(flavor) {
            case XRAY:
            case FUNSIES:
                break;
            default:
                activity.showOrHideUpdateProfileWarning(position );
                break;
        }
    }


    /**
     * Results reach a handler only in non-lite flavors, which are the ones with a mosaic tab.
     */
    public static void onActivityResult (LoggedInActivity activityParam,int requestCode, int resultCode, Intent data) {
        Flavor flavor = MyApplication.getFlavor();
        switch(flavor) {
            case XRAY:
            case FUNSIES:
                break;
            default:
                handleNotLiteResults(activityParam,requestCode,resultCode,data);
                break;

        }

    }

    @DebugLog
    private static void handleNotLiteResults(LoggedInActivity activityParam,int requestCode, int resultCode, Intent data) {
        Log.d("FUCK", "--->requestCode: " + requestCode + "   resultCode: " + resultCode + "  data:" + data);
        switch (requestCode) {
            // This request code is passed unchanged to BillingManager together with the result and
            // data.
            case 32459:
                BillingManager.getInstance().handleActivityResult(requestCode, resultCode, data);
                break;

            case MosaicManager.ON_SEE_PROFILE_RESULT: {
                // Index 1 is the mosaic in every flavor that reaches here. The fragment gets the
                // codes, but its data is null.
                MosaicFragment fragment = (MosaicFragment) activityParam.mainThreeTabsAdapter.getItem(1);
                if (fragment != null){
                    fragment.onActivityResult(requestCode,resultCode,null);
                }
                break;
            }

        }
    }

    @DebugLog
    public static MissingUserInformationDialog showUpdateProfileDialogIfNeeded(LoggedInActivity activityParam, MissingUserInformationDialog mWelcomeLollipopDialog) {
        MissingUserInformationDialog shownDialog = null;
        Flavor flavor = MyApplication.getFlavor();
        switch(flavor) {
            case LOLLIPOP:
            case LOLLIPOP_VIP:
                shownDialog = showUpdateProfileDialog(activityParam,mWelcomeLollipopDialog, UserManager.CHECK.PROFILE_PUBLIC);
                break;
            case MEETWO:
            case MEETWO_VIP:
                shownDialog = showUpdateProfileDialog(activityParam,mWelcomeLollipopDialog, UserManager.CHECK.PROFILE_GENDER);
                break;
            case LAMBDA:
                shownDialog = showUpdateProfileDialog(activityParam,mWelcomeLollipopDialog, UserManager.CHECK.PROFILE_MINIMUM);
                break;
        }
        return shownDialog;
    }
    /**
     * When an update is required, a new non-cancelable dialog is created in place of the passed
     * one and returned even if show threw. Otherwise the passed dialog is dismissed (a null one
     * throws, which is caught and logged) and null is returned. The caller should keep the return
     * value as its current dialog.
     */
    private static MissingUserInformationDialog showUpdateProfileDialog(final LoggedInActivity paramActivity, MissingUserInformationDialog mWelcomeLollipopDialog, UserManager.CHECK requiredCheckParam) {
        MissingUserInformationDialog shownDialog = null;
        if (UserManager.isInformationUpdateRequired(requiredCheckParam)) {
            //Everything is fine now lets ask if the user requires any additional info
            Crashlytics.log(Log.DEBUG,"DIALOG","SHOW!!");
            try {
                mWelcomeLollipopDialog = new MissingUserInformationDialog();
                mWelcomeLollipopDialog.setCancelable(false);
                if (!mWelcomeLollipopDialog.isVisible()) {
                    mWelcomeLollipopDialog.show(paramActivity.getSupportFragmentManager(), "WELCOMELOLLIPOP");
                }
            } catch (Exception e){
                Crashlytics.log(Log.ERROR,MissingUserInformationDialog.TAG,"--->Exception when show mWelcomeLollipopDialog: " + e);
            }
            shownDialog = mWelcomeLollipopDialog;
        } else {
            Crashlytics.log(Log.DEBUG,"DIALOG","NOT " +
                    "SHOW!!");
            try {
                mWelcomeLollipopDialog.dismiss();
            } catch (Exception e){
                Crashlytics.log(Log.ERROR,MissingUserInformationDialog.TAG,"---> Exception when hide mWelcomeLollipopDialog: " + e);
            }
        }
        return shownDialog;
    }

    /**
     * Returns null for XRAY and FUNSIES, so callers must check. The snackbar is only built here,
     * and the caller shows it. Its action opens ProfileActivity with PROFILE_TYPE set to "public".
     */
    public static Snackbar initSnackBar( final LoggedInActivity paramActivity,RelativeLayout parentLayout) {
        Flavor flavor = MyApplication.getFlavor();
        Snackbar snackbar = null;
        switch(flavor) {
            case XRAY:
            case FUNSIES:
                break;
            default:

                snackbar = Snackbar.make(parentLayout,paramActivity.getResources().getText(R.string.update_picture),Snackbar.LENGTH_INDEFINITE)
                        .setAction(paramActivity.getResources().getText(R.string.update), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(paramActivity, ProfileActivity.class);
                                i.putExtra("PROFILE_TYPE", "public");
                                paramActivity.startActivity(i);
                            }
                        });
                break;
        }

        return snackbar;
    }

    /**
     * Only builds the intent, and the caller starts it. CLEAR_TASK with NEW_TASK removes the
     * current task, so back cannot return to the logged-in screens.
     */
    public static Intent logOut(final Activity activity ,String userCountryString){


        // Go to Splash Activity
        Intent intent = new Intent(activity, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }

}
