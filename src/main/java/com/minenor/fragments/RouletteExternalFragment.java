/*
 * Runs the roulette screen. An inner ViewPager has a call page at index 0 and a waiting page at
 * index 1, and a child-fragment adapter supplies both pages. One shared instance is reached
 * through getInstance, and the pager is a static field, so the static listener classes and the
 * static moveToSpinningLollipopFragment can drive it without a fragment reference. onCreateView
 * must run before the pager exists: it points INSTANCE at the live fragment, builds the pager and
 * gets the credits header listener. The inner listener pairs, refreshes credits and locks swiping
 * as pages change, and the outer listener enters the roulette on outer page 2 and leaves it on any
 * other page.
 */
package com.minenor.fragments;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.activities.LoggedInActivity;
import com.minenor.adapters.RouletteInternalFragmentPagerAdapter;
import com.minenor.managers.CreditsManager;
import com.minenor.managers.QBManager;
import com.minenor.managers.RouletteManager;
import com.minenor.strategies.fragments.RouletteFragmentStrategy;
import com.minenor.util.PreferencesHelper;
import com.minenor.util.RouletteInternalDesactivableViewPager;
import com.minenor.util.rateme.RateMe;

import hugo.weaving.DebugLog;

public class RouletteExternalFragment extends Fragment {

	/**
	 * Shared instance. getInstance creates one lazily, and onCreateView overwrites it with
	 * whichever fragment last built its view.
	 */
	@Deprecated
	public static RouletteExternalFragment INSTANCE;
	private static final String TAG = "RouletteExternalFragment";

	public CreditsManager.CreditListener listener;
	/**
	 * Static, so the static methods and nested listeners can reach it. It holds the pager of the
	 * most recent view passed to initViewPager.
	 */
	private static RouletteInternalDesactivableViewPager mRouletteInternalDesactivableViewPager;
	private RouletteInternalFragmentPagerAdapter mRouletteInternalFragmentPagerAdapter;
	/**
	 * Set to true when outer page 2 switches to the call page. Set back to false when an inner
	 * swipe starts a new pairing or when the outer pager leaves page 2.
	 */
	public static boolean firstAccess = false;
	private View myView;

    /**
     * An instance created here has no view and no pager until the framework calls onCreateView on
     * it.
     */
    public static RouletteExternalFragment getInstance() {

        if (INSTANCE == null) {
            INSTANCE = new RouletteExternalFragment();
        }

        return INSTANCE;
    }

    public View getThisView(){
        return myView;
    }

    /**
     * Returns the static pager typed as ViewPager, so the lock methods cast it back to
     * RouletteInternalDesactivableViewPager to reach setSwipeLocked.
     */
    public ViewPager getmRouletteInternalDesactivableViewPager(){
        return mRouletteInternalDesactivableViewPager;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Crashlytics.log(Log.DEBUG, "FUCK", "--->" + getClass().getSimpleName() + " onDestroy");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reassigning here makes getInstance return the fragment whose view is on screen, even
        // when the framework created it and getInstance did not.
        INSTANCE = this;
        Crashlytics.log(Log.DEBUG, "CALL-PRIVATE", "--->RouletteExternalFragment onCreate Thread id: " + Thread.currentThread().getId());
        this.myView = inflater.inflate(R.layout.fragment_roulette, container, false);
        initViewPager(myView);
        RateMe dialogRateMe = new RateMe(getActivity());
        dialogRateMe.start();
        // May be null, which is why updateCredits checks it before use.
        listener = RouletteFragmentStrategy.initRouletteHeaderIfNeeded(myView,getFragmentManager());
        return myView;
    }

	/**
	 * Pushes the stored credit count to the header, reading preference "credits" with 0 when it is
	 * absent. Does nothing when there is no header listener.
	 */
	public void updateCredits(){

		if (listener != null) {
			listener.onConsume(PreferencesHelper.readInteger(MyApplication.getContext(), "credits", 0));
		}
	}

    /**
     * Each call builds a new adapter on the child fragment manager and replaces the static pager
     * reference with the pager in the given view.
     */
    private void initViewPager(View myView) {
        // The pages are this fragment's children, so they are kept and restored with its view.
        mRouletteInternalFragmentPagerAdapter = new RouletteInternalFragmentPagerAdapter(getChildFragmentManager());
        mRouletteInternalDesactivableViewPager = myView.findViewById(R.id.viewpager_call_activity);
        mRouletteInternalDesactivableViewPager.setAdapter(mRouletteInternalFragmentPagerAdapter);
        mRouletteInternalDesactivableViewPager.addOnPageChangeListener(RouletteFragmentStrategy.getInternalPageChangeListener());
    }

    /**
     * Refreshes the header, then rebuilds the pager if the adapter was never built but a view and
     * an activity exist. It returns adapter page 0 cast to VideoHolderFragment, or null when no
     * adapter could be built.
     */
    public VideoHolderFragment getCallFragment() {
        RouletteFragmentStrategy.showOrHideRouletteHeaderIfNeeded(myView);

        if (mRouletteInternalFragmentPagerAdapter == null
                && getView() != null
                && getActivity() != null
                && getActivity().getSupportFragmentManager() != null)
        {
            initViewPager(getView());
        }

		return mRouletteInternalFragmentPagerAdapter != null ? (VideoHolderFragment) mRouletteInternalFragmentPagerAdapter.getItem(0) : null;
	}

	/**
	 * Same rebuild rule as getCallFragment, without the header refresh. It returns adapter page 1,
	 * or null.
	 */
	public SpinningLollipopFragment getSpinningLollipopFragment() {
        if (mRouletteInternalFragmentPagerAdapter == null
                && getView() != null
                && getActivity() != null
                && getActivity().getSupportFragmentManager() != null)
        {
            initViewPager(getView());
        }

        return mRouletteInternalFragmentPagerAdapter != null ? (SpinningLollipopFragment) mRouletteInternalFragmentPagerAdapter.getItem(1) : null;
	}

    @DebugLog
	public void setCallFragment() {

		if (mRouletteInternalDesactivableViewPager != null
				&& mRouletteInternalDesactivableViewPager.getCurrentItem() != 0) {
            // On the main thread the switch runs directly. Other threads post it to the UI thread
            // through LoggedInActivity.INSTANCE, where failures are only logged.
            if(Looper.getMainLooper().getThread() != Thread.currentThread()) {
                LoggedInActivity.INSTANCE.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mRouletteInternalDesactivableViewPager.setCurrentItem(0, false);
                        } catch (Exception e) {
                            Crashlytics.log(Log.DEBUG, TAG, "--->onConnectedToUser (setCallFragment)");
                        }
                    }
                });
            } else {
                mRouletteInternalDesactivableViewPager.setCurrentItem(0, false);
            }

		}
	}

    /**
     * Animated form of the move to the waiting page.
     */
    @DebugLog
	public void moveToSpinningLollipopFragment() {
        moveToSpinningLollipopFragment(true);
    }

    /**
     * Static so it can be called without an instance. withScroll chooses an animated or instant
     * switch. Off the main thread the switch is posted to the UI thread.
     */
    public static void moveToSpinningLollipopFragment(final boolean withScroll) {

		// Skipped when there is no pager or the pager already shows page 1.
		if (mRouletteInternalDesactivableViewPager != null
				&& mRouletteInternalDesactivableViewPager.getCurrentItem() != 1) {
            if(Looper.getMainLooper().getThread() != Thread.currentThread()) {
                LoggedInActivity.INSTANCE.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            mRouletteInternalDesactivableViewPager.setCurrentItem(1, withScroll);
                        } catch (Exception e){
                            Crashlytics.log(Log.DEBUG, TAG, "--->XXX (moveToSpinningLollipopFragment)");
                        }
                    }
                });
            } else {
                mRouletteInternalDesactivableViewPager.setCurrentItem(1, withScroll);
            }
			
		}
	}

    /**
     * Both state checks are false when no pager exists. Index 0 means the call page and index 1
     * means the waiting page.
     */
    public boolean isOnACall(){
        return (mRouletteInternalDesactivableViewPager != null && mRouletteInternalDesactivableViewPager.getCurrentItem() == 0);
    }

    public boolean isWaiting(){
        return (mRouletteInternalDesactivableViewPager != null && mRouletteInternalDesactivableViewPager.getCurrentItem() == 1);
    }


    public boolean showPrivateCallInterstitialIfNeeded() {
        return RouletteFragmentStrategy.showPrivateCallInterstitialIfNeeded(getActivity());
    }

    // -----
    // Interstitial
    // -----
    public boolean showRouletteInterstitialIfNeeded() {
        // Goes through getInstance instead of this, so it uses the shared instance's activity.
        return RouletteFragmentStrategy.showRouletteInterstitialIfNeeded(getInstance().getActivity());
    }

    /**
     * Locks swiping only. Unlike lockSwipeConversation, it installs no touch listener.
     */
    public void lockPrivateConversation() {
        if(getmRouletteInternalDesactivableViewPager() != null) {
            ( (RouletteInternalDesactivableViewPager) getmRouletteInternalDesactivableViewPager()).setSwipeLocked(true);
        }

    }

    /**
     * true locks swiping and installs a listener that consumes every touch and shows the wait
     * toast once. false unlocks swiping and removes the listener.
     */
    public void lockSwipeConversation(final boolean isGoingToGoPrivate){
        if(getmRouletteInternalDesactivableViewPager() != null) {
            RouletteInternalDesactivableViewPager pager = (RouletteInternalDesactivableViewPager) getmRouletteInternalDesactivableViewPager();
            if(pager != null){
                pager.setSwipeLocked(isGoingToGoPrivate);
                if(isGoingToGoPrivate){
                    pager.setOnTouchListener(new View.OnTouchListener() {
                        // Each call with true installs a new listener, which resets this flag, so
                        // the toast can show again after re-locking.
                        boolean toastShown = false;
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if(!toastShown){
                                toastShown = true;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(MyApplication.getContext(), R.string.wait_for_swipe, Toast.LENGTH_SHORT).show();
                                    }
                                });

                            }

                            // Returning true consumes the touch, so the pager never handles it
                            // while locked.
                            return true;
                        }
                    });
                } else {
                    pager.setOnTouchListener(null);
                }
            }
        }
    }

	/**
	 * Roulette ViewPager OnPageChangeListener
	 */
	public static class InternalCallManagerOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

        @DebugLog
        @Override
        public void onPageSelected(int position) {
            // Waiting page. Steps in order: refresh credits, pair again unless the opponent is
            // private, show an interstitial, lock swiping, then start the waiting UI and
            // animation.
            if (position == 1) {

                getInstance().updateCredits();
                // With a private opponent, no new pairing starts and firstAccess keeps its value.
                if(QBManager.getInstance().isCurrentOpponentPrivate()){
                    Crashlytics.log(Log.DEBUG, TAG, "--->PRIVATE CALL --> don't swipe/start pairing");
                } else {
                    QBManager.getInstance().nextPairing(RouletteManager.HANGUP_REASON.SWIPE);
                    RouletteExternalFragment.firstAccess = false;
                }

                // The interstitial needs an activity, so it is skipped while the shared instance
                // is detached.
                if(RouletteExternalFragment.getInstance().getActivity() != null) {
                    RouletteExternalFragment.getInstance().showRouletteInterstitialIfNeeded();
                }


				Crashlytics.log(Log.DEBUG, "FUCK", "--->"+ getClass().getSimpleName() + " FRAGMENT_SPINNING_LOLLIPOP selected");
				// Bloqueamos el swipe, y mostramos el fragment de espera
				mRouletteInternalDesactivableViewPager.setSwipeLocked(true);
				// Both calls fetch page 1 through getSpinningLollipopFragment, which may rebuild
				// the pager first.
				getInstance().getSpinningLollipopFragment().startRouletteWaitingUI();
				getInstance().getSpinningLollipopFragment().startLollipopAnimation();


            } else if (position == 0) {

                // With a private opponent, swiping is locked and the method returns before the
                // unlock below, which keeps the user on the call.
                if(QBManager.getInstance().isCurrentOpponentPrivate()){
                    RouletteExternalFragment.getInstance().lockPrivateConversation();
                    return;
                }
                // Ordinary call: swiping to the waiting page is allowed again.
                mRouletteInternalDesactivableViewPager.setSwipeLocked(false);
            } else {
				Crashlytics.log(Log.DEBUG, TAG, "--->"+ getClass().getSimpleName() + " posici\u00f3n de Roulette no reconocida");
			}
		}
	}

	/**
	 * Principal ViewPager OnPageChangeListener
	 */
	public static class ExternalCallManagerOnPageChangeListener implements ViewPager.OnPageChangeListener {

		/**
		 * Last outer page seen. It starts at 0 and is used to detect leaving page 2.
		 */
		private int prevPosition = 0;

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

        @DebugLog
		@Override
		public void onPageSelected(int position) {
			// Outer page 2 is the roulette. The header is refreshed and credits are updated before
			// any call state is checked.
			if (position == 2) {

				Crashlytics.log(Log.DEBUG,"USERDATA"," ROULETTEEXTERNALFRAGMENT ---> ESTOY EN :::> 2");
				RouletteFragmentStrategy.showOrHideRouletteHeaderIfNeeded(RouletteExternalFragment.getInstance().getThisView());
                // Exceptions from updateCredits are only logged, so the rest of the page-2
                // handling still runs.
                try {
				    RouletteExternalFragment.getInstance().updateCredits();
                }catch (Exception e){
                    Crashlytics.log(Log.DEBUG,"USERDATA"," ROULETTEEXTERNALFRAGMENT ---> EXCEPTION "+e.toString());
                }
                // A private opponent or a private call returns early. This skips the call-page
                // switch, firstAccess and both prevPosition updates, so prevPosition keeps the
                // page from before.
                if (QBManager.getInstance() != null && QBManager.getInstance().isCurrentOpponentPrivate() ||
                        QBManager.getInstance().getPrivateCall())
                {
                    Crashlytics.log(Log.DEBUG, "me toca", "--->me toca, cambie a la ruleta pero a llamada privada");
                    return;
                }
				RouletteExternalFragment.getInstance().setCallFragment();

				RouletteExternalFragment.firstAccess = true;
				prevPosition = position;
			} else {
				// Example: going from page 2 to page 1 exits the roulette. Going from page 0 to
				// page 1 exits only when the opponent is private.
				if (prevPosition == 2  || QBManager.getInstance().isCurrentOpponentPrivate()) {
					QBManager.getInstance().exitRoulette();
				}

				// Any page other than 2 unlocks inner swiping and clears the call fragment, once the
				// roulette has its view.
				if (mRouletteInternalDesactivableViewPager != null) {
					mRouletteInternalDesactivableViewPager.setSwipeLocked(false);
				}
				// getCallFragment may rebuild the pager first. A null result means there is no
				// call fragment to clear.
				VideoHolderFragment callFragment = RouletteExternalFragment.getInstance().getCallFragment();
				if (callFragment != null) {
					callFragment.clearFragmentCall();
				}
				RouletteExternalFragment.firstAccess = false;
			}
			prevPosition = position;
		}
	}
}
