/*
 * Drives the roulette waiting screen: a spinning lollipop animation, alternating tips, an MREC ad
 * for non-subscribers, a connecting-call view with the opponent's avatar and a cancel button, and
 * ban countdown text. The animationRunning flag keeps startLollipopAnimation from restarting a
 * spin that is already going, and onStop, onDetach and stopLollipopAnimation clear it. The static
 * MREC_VISIBLE flag is shared by every instance and records whether the ad was shown, so repeated
 * waiting calls do not show it again. SpinningLollipopFragmentStrategy supplies the
 * flavor-specific second animation and, on each repeat of the infinite spin, decides how the
 * animations alternate using the band flag.
 */
package com.minenor.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.appodeal.ads.Appodeal;
import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.activities.LoggedInActivity;
import com.minenor.entidades.LollipopUserItem;
import com.minenor.managers.BillingManager;
import com.minenor.managers.QBManager;
import com.minenor.managers.RouletteManager;
import com.minenor.strategies.consts.Flavor;
import com.minenor.strategies.fragments.SpinningLollipopFragmentStrategy;
import com.minenor.util.CountDownTimerView;
import com.minenor.util.Functions;

import hugo.weaving.DebugLog;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class SpinningLollipopFragment extends Fragment implements Animation.AnimationListener {
    private static final String TAG = SpinningLollipopFragment.class.getSimpleName();

    /**
     * The only view the spin animations run on; the strategy receives it on each repeat.
     */
    private ImageView imagenCirculoChupeta = null;
    private ImageView imagenPaloChupeta = null;
    private Animation animacionChupeta = null;
    private Animation animacionChupeta2 = null;
    /**
     * Set true just before an animation starts; set false on stop, onStop and onDetach so a later
     * start can run again.
     */
    private boolean animationRunning = false;
    private Flavor flavor;

    private Button connectingCancelCallButton = null;
    private ImageView connectingOpponentAvatarImageView = null;
    private ImageView connectingAvatarCircleBorderImageView = null;
    private TextView rouletteTipsOrStatusTextView = null;
    /**
     * Static, so shared across instances. It is reset to false wherever this class hides the MREC,
     * letting the next waiting call show it.
     */
    private static boolean MREC_VISIBLE = false;


    /**
     * Public and nullable: the tick listener sets it to null once the fragment is no longer added
     * or its activity is finishing.
     */
    public CountDownTimerView timerView = null;


    public boolean isAnimationRunning() {
        // Logs on every call, including each startLollipopAnimation check.
        Crashlytics.log(Log.DEBUG, "FUCK", "--->isAnimationRunning:" + this.animationRunning);
        return animationRunning;
    }

    @DebugLog
    public void setAnimationRunning(boolean animationRunning) {
        this.animationRunning = animationRunning;
    }

    /**
     * Places the section number in the arguments bundle under "section_number".
     */
    public static SpinningLollipopFragment newInstance(int sectionNumber) {
        SpinningLollipopFragment fragment = new SpinningLollipopFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Empty public constructor, which the framework needs to re-create the fragment.
     */
    public SpinningLollipopFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_lollipop_spinning, container, false);


        timerView = rootView.findViewById(R.id.short_timer_view);
        rouletteTipsOrStatusTextView = rootView.findViewById(R.id.textview_debajo_chupeta);

        connectingOpponentAvatarImageView = rootView.findViewById(R.id.opponent_avatar_in_roulette_waiting);
        connectingAvatarCircleBorderImageView = rootView.findViewById(R.id.opponent_circle_border_in_roulette_waiting);
        connectingCancelCallButton = rootView.findViewById(R.id.cancel_call_button_in_roulette);

        // With an opponent present, the cancel click sends a cancel push when the ID is non-empty,
        // then ends the call with the REJECT reason. It then returns the pager to the opponent's
        // previous tab.
        connectingCancelCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoggedInActivity mLoggedInActivity = (LoggedInActivity) getActivity();
                if (mLoggedInActivity != null) {
                    if (QBManager.getInstance().getOpponent() != null) {
                        String opponentID = QBManager.getInstance().getOpponent().getId();
                        if (!opponentID.isEmpty()){
                            Functions.sendCancelCallPushGivenReceiverMongoID(QBManager.getInstance().getOpponent().getId(), mLoggedInActivity);
                        }else {
                            Crashlytics.log(Log.ERROR, "FUCK", "--->PRIVATE connectingCancelCallButton CLICK NO ID:" + QBManager.getInstance().getOpponent().toString());
                        }
                        QBManager.getInstance().endCall(RouletteManager.HANGUP_REASON.REJECT.toString());
                    }
                    ViewPager mViewPager = mLoggedInActivity.getMainThreeViewPager();
                    Crashlytics.log(Log.DEBUG, "FUCK", "--->PRIVATE connectingCancelCallButton CLICK");
                    // This lookup is outside the opponent null check. Any exception here, such as
                    // a missing opponent, falls back to tab 0, through the pager when it exists
                    // and otherwise through the activity.
                    try {
                        LoggedInActivity.INSTANCE.setCurrentItem(QBManager.getInstance().getOpponent().getPrevTab(), false);
                    } catch (Exception e) {
                        if (mViewPager != null) {
                            mViewPager.setCurrentItem(0, false);
                        }else{
                            LoggedInActivity.INSTANCE.setCurrentItem(0, false);
                        }
                    }
                }
            }
        });

        MyApplication.setTypeface(getActivity(), Typeface.BOLD, rouletteTipsOrStatusTextView, rootView.findViewById(R.id.short_timer_view));

        flavor = MyApplication.getFlavor();
        animacionChupeta = AnimationUtils.loadAnimation(getActivity(), R.anim.rotacion_chupeta);
        // Infinite repeat makes onAnimationRepeat fire every cycle, which is where the strategy
        // swaps animations.
        animacionChupeta.setRepeatCount(Animation.INFINITE);
        // May be null depending on the strategy, hence the null check before attaching the
        // listener.
        animacionChupeta2 = SpinningLollipopFragmentStrategy.initSecondAnimationStrategy(getActivity());

        imagenCirculoChupeta = rootView.findViewById(R.id.lollipop_candy_imageview_spinning_fragment);
        imagenCirculoChupeta.setTag("1");
        animacionChupeta.setAnimationListener(this);
        if(animacionChupeta2!= null){
            animacionChupeta2.setAnimationListener(this);
        }
        imagenPaloChupeta = rootView.findViewById(R.id.lollipop_stick_imageview_spinning_fragment);

        // Tells Appodeal which view in this layout hosts the MREC banner.
        Appodeal.setMrecViewId(R.id.mrec_banner_lollipop_spinning_fragment);

        return rootView;
    }

    /**
     * Toggles on each startRouletteWaitingUI call. With 1, tip 2 is shown and the value becomes 2;
     * with 2, tip 1 is shown and the value becomes 1.
     */
    private int currentTipNumber = 1;
    /**
     * Passed into the strategy on each animation repeat and replaced by what it returns.
     */
    private boolean band = true;


    public void startRouletteWaitingUI() {
        // Posted through the static activity instance so that callers off the UI thread can use
        // it.
        LoggedInActivity.INSTANCE.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Crashlytics.log(Log.DEBUG, "FUCK", "--->startRouletteWaitingUI");
                // Subscribers always get the MREC hidden. Others get it shown only when the flag
                // says it is not already visible.
                if (BillingManager.getInstance().isSubscribedByAnyMean()) {
                    Crashlytics.log(Log.DEBUG, "APPODEAL", "--->MREC hide (startRouletteWaitingUI)");
                    Appodeal.hide(getActivity(), Appodeal.MREC);
                    MREC_VISIBLE = false;
                }else{
                    if (!MREC_VISIBLE){
                        Crashlytics.log(Log.DEBUG, "APPODEAL", "--->MREC show (startRouletteWaitingUI)");
                        Appodeal.show(getActivity(), Appodeal.MREC);
                        MREC_VISIBLE = true;
                    }
                }
                // Without the status view, the tip, hidden call controls and spin are all skipped;
                // only the ad step above runs.
                if (rouletteTipsOrStatusTextView != null) {
                    if (currentTipNumber == 1) {
                        rouletteTipsOrStatusTextView.setText(R.string.tip_roulette_2);
                        currentTipNumber = 2;
                    } else {
                        currentTipNumber = 1;
                        rouletteTipsOrStatusTextView.setText(R.string.tip_roulette_1);
                    }
                    setGone(connectingCancelCallButton);
                    setGone(connectingOpponentAvatarImageView);
                    setGone(connectingAvatarCircleBorderImageView);

                    // Passes false here and true in showConnectingCallUI; the strategy decides
                    // what each value does to the two lollipop images.
                    SpinningLollipopFragmentStrategy.chupetaStrategyHideOrShow(
                            imagenCirculoChupeta,
                            imagenPaloChupeta, false);

                    startLollipopAnimation();
                    Crashlytics.log(Log.DEBUG, "FUCK", "--->showNewTip: " + currentTipNumber);
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        Crashlytics.log(Log.DEBUG, "ANIMACION", "  ---> OnStop() ");
        // Clearing the animation and resetting the flag lets startLollipopAnimation spin again
        // after the fragment returns.
        setAnimationRunning(false);
        if (imagenCirculoChupeta != null) {
            imagenCirculoChupeta.clearAnimation();
        }
        setAnimationRunning(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Same cleanup as onStop, repeated for the detach path.
        Crashlytics.log(Log.DEBUG, "ANIMACION", "  ---> OnStop() ");
        setAnimationRunning(false);
        if (imagenCirculoChupeta != null) {
            imagenCirculoChupeta.clearAnimation();
        }
        setAnimationRunning(false);
    }

    @DebugLog
    public void showBannedMessage(long remainingTime, boolean isPermanent) {
        // The timer view stays hidden; its countdown only feeds the status text through the
        // listener.
        timerView.setVisibility(View.GONE);
        if (isPermanent) {
            // Permanent bans count down from Long.MAX_VALUE, so the timer does not finish in
            // practice, and each tick shows the permanent message.
            timerView.setTime(Long.MAX_VALUE);
        } else {
            timerView.setTime(remainingTime);
        }
        timerView.startCountDown();
        timerView.setOnTimerListener(new CountDownTimerView.TimerListener() {
            @Override
            public void onTick(long timeLeftInMilis) {
                // Each tick rewrites the status text unless the current opponent is private. Once
                // the fragment is detached or its activity is finishing, the countdown stops and
                // the timer reference is dropped.
                if (isAdded() && !getActivity().isFinishing()) {
                    if (!QBManager.getInstance().isCurrentOpponentPrivate()) {
                        if (isPermanent) {
                            rouletteTipsOrStatusTextView.setText(MyApplication.getInstance().getString(R.string.you_are_permanently_banned));
                        } else {
                            // The temporary message embeds the timer's current text as the
                            // remaining time.
                            rouletteTipsOrStatusTextView.setText(String.format(MyApplication.getInstance().getString(R.string.you_are_temporarily_banned), timerView.getText()));
                        }
                    }
                } else {
                    Crashlytics.log(Log.WARN, "FUCK", "--->Tick without context -> Stop");
                    if (timerView != null) {
                        timerView.stopCountDown();
                        timerView = null;
                    }
                }
            }

            @Override
            public void onFinish() {
                // The null check covers a finish arriving after a tick has already dropped the
                // timer.
                if (timerView != null) {
                    timerView.setVisibility(View.GONE);
                }
            }
        });
    }


    /*
    ANIMACIONES
     */
    @DebugLog
    void startLollipopAnimation() {
        // Does nothing when the fragment is not attached to an activity.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The check and the set both run on the UI thread, so a second call while
                    // spinning does not restart the animation.
                    if (!isAnimationRunning()) {
                        if (imagenCirculoChupeta != null) {
                            if (animacionChupeta != null) {
                                setAnimationRunning(true);
                                // The strategy chooses which of the two animations starts first.
                                imagenCirculoChupeta.startAnimation(SpinningLollipopFragmentStrategy.setInitialAnimationStrategy(animacionChupeta, animacionChupeta2));
                            }
                        }
                    }
                }
            });
        }
    }

    void stopLollipopAnimation() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (imagenCirculoChupeta != null) {
                        imagenCirculoChupeta.clearAnimation();
                    }
                    setAnimationRunning(false);
                }
            });
        }
    }

    @DebugLog
    public void showConnectingCallUI(LollipopUserItem opponentUserParam) {
        // Shows the opponent's name, then loads the avatar cropped to a circle, using the default
        // avatar as both placeholder and error image.
        rouletteTipsOrStatusTextView.setText(opponentUserParam.name);
        Glide.with(getActivity())
                .load(opponentUserParam.avatarURL)
                .placeholder(R.drawable.default_avatar).error(R.drawable.default_avatar)
                .bitmapTransform(new CropCircleTransformation(getActivity()))
                .into(connectingOpponentAvatarImageView);

        setVisible(connectingCancelCallButton);
        setVisible(connectingOpponentAvatarImageView);
        setVisible(connectingAvatarCircleBorderImageView);

        // Stops the spin and hides the ad. Resetting MREC_VISIBLE lets the next waiting UI show
        // the ad again.
        stopLollipopAnimation();
        SpinningLollipopFragmentStrategy.chupetaStrategyHideOrShow(imagenCirculoChupeta, imagenPaloChupeta, true);
        Appodeal.hide(getActivity(), Appodeal.MREC);
        MREC_VISIBLE = false;
    }

    /**
     * Visibility is only changed when it differs from the target; setGone below follows the same
     * rule.
     */
    private void setVisible(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            v.setVisibility(View.VISIBLE);
        }
    }

    private void setGone(View v) {
        if (v.getVisibility() != View.GONE) {
            v.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        // Runs on every repeat of the infinite spin. The strategy gets the current band value and
        // returns the one to use on the next repeat.
        band = SpinningLollipopFragmentStrategy.checkingFlavorAnimationStrategy(imagenCirculoChupeta, animacionChupeta, animacionChupeta2, band);
    }
}
