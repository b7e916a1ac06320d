/*
 * Abstract base for the roulette call flow: pairing with random opponents, calling them, and
 * leaving or moving on. Subclasses supply the session, signalling and pairing work through the
 * abstract methods. This class keeps the shared state machine and current opponent, switches
 * roulette screens through LoggedInActivity.INSTANCE, and shows opponent-left toasts. The state
 * and opponent live in the companion object, so every instance reads and writes the same values.
 * Moving to the next opponent always goes through endCall first, and startPairing runs only from
 * the callback that endCall is given.
 */
package com.minenor.managers

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.crashlytics.android.Crashlytics
import com.google.gson.GsonBuilder
import com.minenor.MyApplication
import com.minenor.R
import com.minenor.activities.LoggedInActivity
import com.minenor.entidades.LollipopUserItem
import com.minenor.kotlin.base.data.RouletteOpponent
import com.minenor.kotlin.base.mvp.BasePresenter
import com.minenor.threads.LoginQBThread
import com.quickblox.videochat.webrtc.QBRTCClient
import com.quickblox.videochat.webrtc.QBRTCSession
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientVideoTracksCallbacks
import hugo.weaving.DebugLog
import org.json.JSONObject
import java.util.Timer

abstract class RouletteManager {
    abstract fun onPauseDelegated()

    abstract fun onResumeDelegated()

    abstract fun init()
    abstract fun offEvents()
    abstract fun resetSession()
    abstract fun stopPairing()


    /**
     * Phases of the shared state; code outside this class changes them only through the setX
     * methods below, because the setter is private.
     */
    enum class RouletteState {
        IDLE,
        CONNECTING,
        CONNECTED,
        PAIRING,
        CALLING,
        IN_CALL
    }

    /**
     * Reasons reach the abstract endCall as their enum name, through toString in the overloads
     * below.
     */
    enum class HANGUP_REASON {
        SWIPE,
        EXIT,
        HANGUP,
        REJECT,
        BUG,
        CONNECTION_CLOSED,
        TIMEOUT_RECEIVE_CALL,
        TIMEOUT_PICKUP_CALL,
        TIMEOUT_CONNECTION,
        POST_ADS,
        CLOSE_ADS,
        UNKNOWN_AMIGUITO
    }
    /**
     * Tells callOpponentLeftToast, onReceiveIncorrectSession and handleOpponentLeavingProperly
     * which session event triggered them.
     */
    enum class ON_METHODS {
        ON_USER_NOT_ANSWER,
        ON_CALL_ACCEPT_BY_USER,
        ON_CALL_REJECT_BY_USER,
        ON_RECEIVE_HANG_UP_FROM_USER,
        ON_USER_NO_ACTIONS,
        ON_SESSION_CLOSED,
        ON_SESSION_CLOSING,
        ON_CONNECTION_CLOSED_FOR_USER,
        ON_DISCONNECTED_FROM_USER,
        ON_DISCONNECTED_TIMEOUT_FROM_USER,
        ON_CONNECTION_FAILED_WITH_USER,
        ON_ERROR,
        ON_RECEIVE_NEW_SESSION_INCORRECT_CALLER,
        ON_RECEIVE_NEW_SESSION_BACKGROUND,
        ON_SESSION_WHEN_START_CALL,
        ON_CAMERA_ERROR
    }



    fun getState() = state
    val TAG = "RouletteManager"
    protected val EVENT_RECEIVE_AMIGUITO = "servidorEnviaIDAmiguito"
    protected val EVENT_INCOMPATIBLE = "incompatibles"

    companion object {
        /**
         * Kept in the companion object, so one state is shared by all RouletteManager instances;
         * getState and the isX checks all read this value.
         */
        var state = RouletteState.IDLE
            private set

        val EMPTY_OPPONENT_ID = "0"

        /**
         * Built on first use only, so resetOpponent always restores the same instance, identified
         * by EMPTY_OPPONENT_ID.
         */
        val EMPTY_OPPONENT by lazy {
            RouletteOpponent(
                    EMPTY_OPPONENT_ID, "0", "", "", "", false,
                    false, "", "", "", false)
        }

        /**
         * Public and shared across instances, like state; it is EMPTY_OPPONENT whenever no
         * opponent is set.
         */
        var opponent: RouletteOpponent = EMPTY_OPPONENT
    }

    fun getOpponent() = opponent

    fun setOpponent(newOpponent: RouletteOpponent) {
        opponent = newOpponent
    }

    /**
     * A cancelled java.util.Timer accepts no new tasks, so these are vars that can be replaced
     * with a new Timer after cancelTimerIfNeeded has been called on them.
     */
    var waitingReceiveCallTimer = Timer()
    var waitingResponseCallTimer = Timer()
    var onConnectedToUserWaitTimer = Timer()
    var lockSwipeConversationTimer = Timer()
    val endCallCallbacks = ArrayList<Runnable>()

    @Deprecated("")
    fun setOpponent(newOpponent: JSONObject) {
        // Round-trips the JSON through its string form so Gson can map it onto RouletteOpponent,
        // then stores it through the typed setter.
        val opp = GsonBuilder().create().fromJson(newOpponent.toString(), RouletteOpponent::class.java)
        setOpponent(opp)
    }

    @Deprecated("Use getOpponent().isPrivate")
    fun isCurrentOpponentPrivate(): Boolean = getOpponent().isPrivate

    fun resetOpponent() {
        opponent = EMPTY_OPPONENT
    }

    /**
     * Per-instance counter, unlike the shared state; toString reports it alongside the state.
     */
    fun addSwipe() {
        currentSwipeCount++
    }

    fun resetSwipe() {
        currentSwipeCount = 0
    }

    fun setIdle() {
        state = RouletteState.IDLE
    }

    fun isConnecting() = state == RouletteState.CONNECTING
    fun setConnecting() {
        state = RouletteState.CONNECTING
    }

    fun setConnected() {
        state = RouletteState.CONNECTED
    }

    fun isPairing() = state == RouletteState.PAIRING
    fun setPairing() {
        state = RouletteState.PAIRING
    }

    fun isCalling() = state == RouletteState.CALLING
    fun setCalling() {
        state = RouletteState.CALLING
    }

    fun isCall() = state == RouletteState.IN_CALL
    fun setCall() {
        state = RouletteState.IN_CALL
    }

    fun setAudio() {
        Crashlytics.log(Log.DEBUG, TAG, "--->AUDIO initAudioManager()")
        LoggedInActivity.INSTANCE.initAudioManager()
        LoggedInActivity.INSTANCE.audioManager.init()
    }

    fun setPrivateCallView() {
    }

    /**
     * Always posted to the UI thread, also from it: the switch to the waiting page starts the next
     * pairing, so it must come after the calling endCall has reset the session.
     */
    fun setWaitingView() {
        Handler(Looper.getMainLooper()).post {
            LoggedInActivity.INSTANCE.rouletteExternalFragment.moveToSpinningLollipopFragment()
        }
    }

    fun setPrivateWaitingView() {
    }

    /**
     * runOnUiThread runs at once when already on the UI thread, unlike setWaitingView, which
     * always defers through a post.
     */
    fun goCallView() {
        LoggedInActivity.INSTANCE.runOnUiThread {
            LoggedInActivity.INSTANCE.rouletteExternalFragment?.setCallFragment()
        }
    }

    fun setCallView(bundle: Bundle, callback: Runnable) {
        LoggedInActivity.INSTANCE.rouletteExternalFragment.callFragment.setFragmentCall(bundle, callback)
    }

    /**
     * Safe calls make this a no-op when the roulette fragment or its call fragment is absent.
     */
    fun clearCallView() {
        LoggedInActivity.INSTANCE.rouletteExternalFragment?.callFragment?.clearFragmentCall()
    }

    fun nextPairing(hangUpReason: HANGUP_REASON) {
        nextPairing(hangUpReason.toString())
    }

    /**
     * endCall runs on a new background thread, and startPairing is passed as its callback, so
     * pairing starts only when the subclass's endCall invokes that callback.
     */
    fun nextPairing(hangUpReason: String) {
        Crashlytics.log(Log.INFO, TAG, "--->nextPairing $hangUpReason")
        Thread(Runnable {
            endCall(hangUpReason, Runnable {
                startPairing()
            })
        }).start()
    }

    fun endCall(hangUpReason: String) {
        endCall(hangUpReason, null)
    }

    /**
     * The enum is turned into its name; for example HANGUP_REASON.EXIT becomes "EXIT" before
     * reaching the abstract endCall.
     */
    fun endCall(hangUpReason: HANGUP_REASON, callback: Runnable? = null) {
        endCall(hangUpReason.toString(), callback)
    }

    abstract fun endCall(hangUpReason: String, callback: Runnable? = null)

    abstract fun startCall(opponentIDparam: String, userInfoParam: Map<String, String>)

    abstract fun startPairing()

    abstract fun startPrivateCall(opponentUserParam: LollipopUserItem, prevTab: Int, uiCallback: Runnable)

    abstract fun waitForPrivateCallResponse(opponentUserParam: LollipopUserItem, prevTab: Int, uiCallback: Runnable)

    abstract fun setUpWaitingTimer(isPrivateCall: Boolean)

    abstract fun onReceiveIncorrectSession(sessionParam: Any?, method: ON_METHODS): Boolean

    abstract fun sendMessageRoulette(sendMessage: String, mensaje: String)

    fun assert(checkState: RouletteState): Boolean {
        return state == checkState
    }

    fun assertNot(checkState: RouletteState) = !assert(checkState)

    fun assert_(checkState: RouletteState) = assert(checkState)

    /**
     * Runs the assertion's check function on each call, so the result reflects the moment of the
     * call.
     */
    fun assert(assertion: BasePresenter.Assertion) = assertion.getCheck().invoke()

    fun assertCheck(assertion: BasePresenter.Assertion) = assert(assertion)

    fun assertNot(assertion: BasePresenter.Assertion) = !assert(assertion)

    /**
     * True only when the state is IDLE or CONNECTED, the app is in the foreground, the roulette
     * assertion holds, no interstitial is showing, and the current opponent's private flag is
     * false; any one failing condition blocks pairing.
     */
    fun assertPairingConditions(): Boolean {
        return !(assert(RouletteState.PAIRING) || assert(RouletteState.CONNECTING) ||
                assert(RouletteState.CALLING) || assert(RouletteState.IN_CALL) ||
                !assert(BasePresenter.Assertion.FOREGROUND) ||
                !assert(BasePresenter.Assertion.ROULETTE) ||
                assert(BasePresenter.Assertion.INTERSTITIAL) ||
                opponent.private)
    }

    /**
     * Each getter reads the ConfigManager singleton on every call rather than caching the value.
     */
    fun getTimeoutReceiveCall() = ConfigManager.getInstance().timeoutReceiveCall

    fun getTimeoutNonPrivateDialup() = ConfigManager.getInstance().getTimeoutNonPrivateDialup()

    fun getTimeoutOnconnectedToUser() = ConfigManager.getInstance().timeoutOnconnectedToUser

    fun getTimeoutPrivateDialup() = ConfigManager.getInstance().getTimeoutPrivateDialup()

    fun getRouletteSwipeMinTime() = ConfigManager.getInstance().run { rouletteSwipeMinTime }

    /**
     * stopPairing is handed to endCall as its callback, so it runs only after the subclass has
     * finished ending the call.
     */
    fun exitRoulette() {
        endCall(HANGUP_REASON.EXIT, Runnable { stopPairing() })
    }

    @DebugLog
    fun callOpponentLeftToast(method: ON_METHODS) {
        try {
            // Private opponents always get the toast; the name comes from QBManager's opponent,
            // not from this class's opponent.
            if (opponent.private) {
                Toast.makeText(
                        LoggedInActivity.INSTANCE,
                        MyApplication.getInstance().resources.getString(R.string.opponentname_left, QBManager.getInstance().getOpponent().name),
                        Toast.LENGTH_SHORT
                ).show()
            } else {
                // tab 2 hosts the roulette
                val isHomeFragment: Boolean = LoggedInActivity.INSTANCE != null &&
                        LoggedInActivity.INSTANCE.currentItem == 2 &&
                        LoggedInActivity.INSTANCE.rouletteExternalFragment!!.isOnACall

                // The toast appears only when the roulette tab is showing and its fragment reports
                // an active call; in other cases nothing is shown.
                if (isHomeFragment) {
                    // Only the listed events count as the opponent leaving; any other method just
                    // logs its name.
                    when (method) {
                        ON_METHODS.ON_SESSION_CLOSING,

                        ON_METHODS.ON_SESSION_CLOSED,

                        ON_METHODS.ON_RECEIVE_HANG_UP_FROM_USER,
                        ON_METHODS.ON_USER_NO_ACTIONS,
                        ON_METHODS.ON_USER_NOT_ANSWER,
                        ON_METHODS.ON_DISCONNECTED_FROM_USER,
                        ON_METHODS.ON_CONNECTION_FAILED_WITH_USER,

                        ON_METHODS.ON_DISCONNECTED_TIMEOUT_FROM_USER,
                        ON_METHODS.ON_CAMERA_ERROR -> {
                            // The toast is built on the UI thread because this method can be
                            // called from callback threads.
                            LoggedInActivity.INSTANCE.runOnUiThread {
                                Toast.makeText(
                                        MyApplication.getContext(),
                                        opponent?.let {
                                            MyApplication.getContext().getString(R.string.opponentname_left, opponent.name)
                                        } ?: run {
                                            MyApplication.getContext().getString(
                                                    R.string.opponentname_left,
                                                    MyApplication.getContext().getString(R.string.peer))

                                        }, Toast.LENGTH_SHORT
                                ).show()
                            }
                        }

                        else -> {
                            Crashlytics.log(Log.DEBUG, TAG, "--->callOpponentLeftToast $method no reconocido")
                        }
                    }
                }
            }
        } catch (t: Exception) {
            Crashlytics.log(Log.DEBUG, TAG, "--->callOpponentLeftToast $method error: ${t.message}")
        }
    }

    override fun toString(): String {
        return "state: $state currentSwipeCount: $currentSwipeCount "
    }

    /**
     * Null entries are skipped. Cancelled timers stay in their fields and must be replaced before
     * they can schedule again.
     */
    fun cancelTimerIfNeeded(vararg timers: Timer?) {
        for (timer in timers) {
            timer?.let {
                it.cancel()
            }
        }
    }

    /**
     * Only constructs the thread from the two ids and the result callback; this method does not
     * call start on it.
     */
    fun loginQB(loggedUserQBID: String, loggedUserMongoID: String, result: LoginQBThread.QBLoginResult)
            : LoginQBThread {
        return LoginQBThread(loggedUserQBID, loggedUserMongoID, result)
    }


    abstract fun logout(reason: String)

    var currentSwipeCount = 0
    var privateCall = false
    /**
     * The return type is Any, so each subclass decides what session-event object it exposes.
     */
    abstract fun getSessionEvents(): Any


    /**
     * addVideoTrackCallbacksListener and removeVideoTrackCallbacksListener cast this result to
     * QBRTCSession, so a non-null value of any other type would throw ClassCastException there.
     */
    abstract fun getCurrentSession(): Any?

    abstract fun getRTCClient(): QBRTCClient?

    abstract fun handleOpponentLeavingProperly(source: ON_METHODS)

    abstract fun handlePrivateCallEndSignal(opponentMongoIdParam: String, hangUpReason: String)

    @DebugLog
    fun addVideoTrackCallbacksListener(callback: QBRTCClientVideoTracksCallbacks) {
        Crashlytics.log(Log.DEBUG, KQBManager.TAG, "addVideoTrackCallbacksListener")
        // Listeners are attached only to an existing session; with no session the call is logged
        // and nothing else happens.
        if (getCurrentSession() != null) {
            val session = getCurrentSession() as QBRTCSession
            session.addVideoTrackCallbacksListener(callback)
        }
    }

    @DebugLog
    fun removeVideoTrackCallbacksListener(callback: QBRTCClientVideoTracksCallbacks) {
        Crashlytics.log(Log.DEBUG, KQBManager.TAG, "removeVideoTrackCallbacksListener")
        // Asks for the session twice, once to check it and once to cast it, so the subclass must
        // return the same session both times.
        if (getCurrentSession() != null) {
            val session = getCurrentSession() as QBRTCSession
            session.removeVideoTrackCallbacksListener(callback)
        }
    }

    /**
     * Both callbacks default to empty runnables, so callers may leave out either outcome.
     */
    abstract fun switchCamera(positiveCallback: Runnable = Runnable {}, negativeCallback: Runnable = Runnable {})

    abstract fun isCurrentCameraFront(): Boolean

}
