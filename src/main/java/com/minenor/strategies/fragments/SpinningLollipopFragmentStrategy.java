/*
 * Drives the spinning lollipop views per flavor: which parts are visible, which animation starts
 * first, how the spin alternates between two animations and two images, and whether a second
 * looping animation is loaded. checkingFlavorAnimationStrategy swaps between the two animations it
 * is given using the view's tag as a toggle, and hands back an image flag the caller must keep and
 * pass in next time, since Java passes the boolean by value.
 */
package com.minenor.strategies.fragments;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.strategies.consts.Flavor;

public class SpinningLollipopFragmentStrategy {

    /**
     * chupeta is GONE while animating and VISIBLE otherwise for every listed flavor. palo, set
     * INVISIBLE so it keeps its layout space, is shown only for the LOLLIPOP pair when not
     * animating. Unlisted flavors leave both views unchanged.
     */
    public static void chupetaStrategyHideOrShow(ImageView chupeta, ImageView palo, boolean startAnimation) {
        Flavor flavor = MyApplication.getFlavor();
        switch (flavor) {
            case MEETWO:
            case MEETWO_VIP:
                palo.setVisibility(View.INVISIBLE);
                if(startAnimation) {
                    chupeta.setVisibility(View.GONE);
                } else {
                    chupeta.setVisibility(View.VISIBLE);
                }
                break;
            case LOLLIPOP:
            case LOLLIPOP_VIP:
                if(startAnimation) {
                    chupeta.setVisibility(View.GONE);
                    palo.setVisibility(View.INVISIBLE);
                    Crashlytics.log(Log.DEBUG,"XUPETA", " SE HIZO INVISIBLE ");
                } else {
                    chupeta.setVisibility(View.VISIBLE);
                    Crashlytics.log(Log.DEBUG,"XUPETA", " SE HIZO VISIBLE ");
                    palo.setVisibility(View.VISIBLE);
                }
                break;
            case XRAY:
            case LAMBDA:
            case FUNSIES:
                palo.setVisibility(View.INVISIBLE);
                if(startAnimation){
                    chupeta.setVisibility(View.GONE);
                }else{
                    chupeta.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }


    /**
     * MEETWO, MEETWO_VIP and LAMBDA start with the second animation; every other flavor, FUNSIES
     * included, starts with the first.
     */
    public static Animation setInitialAnimationStrategy(Animation animation,Animation animation_2) {
        Flavor flavor = MyApplication.getFlavor();
        Animation anim = null;
        switch (flavor) {
            case MEETWO:
            case MEETWO_VIP:
            case LAMBDA:
                anim = animation_2;
                break;
            default:
            anim = animation;
        }
        return anim;
    }

    /**
     * For the four listed flavors, tag "1" plays animacion and sets "2"; any other tag sets "1",
     * plays animacion_2 and swaps the image. E.g. tag "2" with changeChupeton true gives tag "1",
     * animacion_2, image chupeta, and returns false. Other flavors return the flag unchanged.
     */
    public static boolean checkingFlavorAnimationStrategy(ImageView chupeta,Animation animacion,Animation animacion_2,boolean changeChupeton) {
        Flavor flavor = MyApplication.getFlavor();

        switch (flavor) {
            case FUNSIES:
            case MEETWO:
            case MEETWO_VIP:
            case LAMBDA:
                // The view must already carry a tag here, since its toString is read directly.
                String value = chupeta.getTag().toString();
                Crashlytics.log(Log.DEBUG, "ANIMA", " BOOLEAN " + (value.equals("1")));
                if (value.equals("1")) {
                    chupeta.startAnimation(animacion);
                    chupeta.setTag("2");
                } else {
                    chupeta.setTag("1");
                    chupeta.startAnimation(animacion_2);
                    if (changeChupeton) {
                        chupeta.setImageResource(R.drawable.chupeta);
                        changeChupeton = false;
                    } else {
                        chupeta.setImageResource(R.drawable.chupeta_01);
                        changeChupeton =true;
                    }
                }
                break;
            default:
                break;
        }
        return changeChupeton;
    }

    /**
     * Loads the second rotation with endless repeats for MEETWO, MEETWO_VIP, LAMBDA and FUNSIES;
     * other flavors get null, so callers must check it before use.
     */
    public static Animation initSecondAnimationStrategy(Activity activity) {
        Flavor flavor = MyApplication.getFlavor();
        Animation mAnimation;
        switch (flavor) {
            case MEETWO:
            case MEETWO_VIP:
            case LAMBDA:
            case FUNSIES:
                mAnimation = AnimationUtils.loadAnimation(activity, R.anim.rotacion_chupeta_2);
                mAnimation.setRepeatCount(Animation.INFINITE);
                break;
            default:
                mAnimation = null;
                break;
        }
        return mAnimation;
    }

}
