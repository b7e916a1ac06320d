/*
 * Runs the two ripple animations on the incoming call screen. initLayoutItem looks up two
 * CircleAnimation views and stores them on the activity, and startAnimation and stopAnimation run
 * or halt them. Each listed flavor takes the same path, and a flavor outside the list does
 * nothing. initLayoutItem must run before startAnimation, because start reads the first view
 * without a null check, while stop tolerates nulls.
 */
package com.minenor.strategies.activities;

import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.activities.IncomingCallActivity;
import com.minenor.strategies.consts.Flavor;
import com.minenor.util.CircleAnimation;

public class IncomingCallActivityStrategy {

    private static final String TAG = IncomingCallActivityStrategy.class.getSimpleName();


    /**
     * Init the layout items of the incoming call screen for the current flavor.
     *
     * @param incomingCallActivity : the activity with the views to init
     */
    public static void initLayoutItem(IncomingCallActivity incomingCallActivity){
        Flavor flavor = MyApplication.getFlavor();
        switch(flavor) {
            case LOLLIPOP:
            case LOLLIPOP_VIP:
            case XRAY:
            case MEETWO:
            case MEETWO_VIP:
            case FUNSIES:
            case LAMBDA:
                initLollipopElement(incomingCallActivity);
                break;
        }
    }


    /**
     * Start the strategy specific animation during connecting.
     *
     * @param incomingCallActivity
     */
    public static void startAnimation(IncomingCallActivity incomingCallActivity) {
        Flavor flavor = MyApplication.getFlavor();
        switch(flavor) {
            case LOLLIPOP:
            case LOLLIPOP_VIP:
            case XRAY:
            case MEETWO:
            case MEETWO_VIP:
            case FUNSIES:
            case LAMBDA:
                startAnimationLollipop(incomingCallActivity);
                break;

        }
    }



    public static void stopAnimation(IncomingCallActivity incomingCallActivity) {
        Flavor flavor = MyApplication.getFlavor();
        switch(flavor) {
            case LOLLIPOP:
            case LOLLIPOP_VIP:
            case XRAY:
            case MEETWO:
            case MEETWO_VIP:
            case FUNSIES:
            case LAMBDA:
                stopAnimationLollipop(incomingCallActivity);
                break;
        }
    }


    private static void startAnimationLollipop(IncomingCallActivity incomingCallActivity) {
        // The running state of the first view guards both, so repeated calls don't restart the
        // ripples. The second view is assumed to stay in step with the first.
        if (!incomingCallActivity.getRippleBackground1().isCircleAnimationRunning()) {
            incomingCallActivity.getRippleBackground1().startRippleAnimation();
            incomingCallActivity.getRippleBackground2().startRippleAnimation();
        }
    }


    private static void stopAnimationLollipop(IncomingCallActivity incomingCallActivity) {
        if (incomingCallActivity.getRippleBackground1() != null) {
            // The second view is stopped only inside this check, so its stop follows the first
            // view's running state.
            if (incomingCallActivity.getRippleBackground1().isCircleAnimationRunning()) {
                incomingCallActivity.getRippleBackground1().stopCircleAnimation();
                if (incomingCallActivity.getRippleBackground2() != null) {
                    incomingCallActivity.getRippleBackground2().stopCircleAnimation();
                }
            }
        }
    }


    private static void initLollipopElement(IncomingCallActivity incomingCallActivity) {
        // findViewById returns null when the id is missing from the layout, and the casts throw if
        // the views are not CircleAnimation.
        incomingCallActivity.setRippleBackground1((CircleAnimation) incomingCallActivity.findViewById(R.id.content));
        incomingCallActivity.setRippleBackground2((CircleAnimation) incomingCallActivity.findViewById(R.id.content1));
    }
}
