/*
 * Runs a random-pairing video chat and private one-to-one calls on top of a Socket.IO pairing
 * socket and QuickBlox WebRTC sessions. startPairing defers to pairingSocket, which connects and
 * sends start_pairing. An outgoing call goes through startCall, and an incoming one arrives
 * through ClientSessionListener.onReceiveNewSession. ConnectionSessionListener then tracks the
 * connection and arms timeouts, and endCall, nextPairing and resetSession tear the call down
 * again. The shared state is currentSession, the pairing socket, two deferred runnables and
 * cameraStatus. cameraStatus's observer holds the next pairing or post-call step until the camera
 * reports it has closed. A private call ends by returning to the tab it was started from instead
 * of pairing again.
 */
package com.minenor.managers

import android.os.Bundle
import android.util.Log
import android.widget.Toast
import com.crashlytics.android.Crashlytics
import com.google.android.gms.analytics.HitBuilders
import com.minenor.MyApplication
import com.minenor.R
import com.minenor.activities.LoggedInActivity
import com.minenor.entidades.LollipopUserItem
import com.minenor.fragments.BaseConversationFragment
import com.minenor.fragments.RouletteExternalFragment
import com.minenor.kotlin.base.mvp.BasePresenter
import com.minenor.kotlin.roulette.events.RouletteAmiguitoListener
import com.minenor.strategies.managers.QBManagerStrategy
import com.minenor.util.PreferencesHelper
import com.quickblox.videochat.webrtc.QBRTCClient
import com.quickblox.videochat.webrtc.QBRTCSession
import com.quickblox.videochat.webrtc.QBRTCTypes
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks
import com.quickblox.videochat.webrtc.callbacks.QBRTCSessionConnectionCallbacks
import com.quickblox.videochat.webrtc.callbacks.QBRTCSessionEventsCallback
import com.quickblox.videochat.webrtc.exception.QBRTCException
import hugo.weaving.DebugLog
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import kotlin.properties.Delegates
import org.json.JSONException
import org.json.JSONObject
import org.webrtc.CameraVideoCapturer

/**
 * A Kotlin object, so every caller, listener and timer task shares the one set of fields below.
 */
object KQBManager : RouletteManager() {
    /**
     * Set only through setCurrentSession, which also attaches ConnectionSessionListener, and
     * cleared by resetSession; onReceiveIncorrectSession compares incoming sessions against its
     * callerID.
     */
    private var currentSession: QBRTCSession? = null
    /**
     * Created when the object is first used but not connected there; pairingSocket replaces it
     * whenever it is not connected, and logout and stopPairing set it to null.
     */
    private var roulettePairingSocket: Socket? = null
    // The socket QBManager.initChatSocket creates for joinChatRoom
    private var rouletteChatSocket: Socket?
        get() = QBManager.rouletteChatSocket
        set(value) { QBManager.rouletteChatSocket = value }
    /**
     * Millisecond timestamp written by ConnectionSessionListener.onStartConnectToUser and reset to
     * 0 just before startCall or acceptCall. onConnectedToUser only reports a timing when it is
     * above 0; for example, a value of 1000 and a connection at 3500 report 2500 ms.
     */
    private var onStartConnectToUser: Long = 0
    private var resetCameraNeeded: Boolean = false
    /**
     * Pairing step stored by startPairing while the camera is open; cameraEvent starts it and sets
     * it back to null.
     */
    private var startPairingNextStep: Runnable? = null
    /**
     * Step to run after a call once the camera is free: the endCall callback, or a CLOSE_ADS
     * re-pairing for POST_ADS. cameraEvent starts and clears it, onResumeDelegated starts it
     * without clearing it, and resetSession drops it.
     */
    private var endCallNextStep: Runnable? = null
    private val waitingCameraStatus: Long = 5000
    /*
    Al cambiar el estado de la cámara (onFirstFrameAvailable / onCameraClosed)
    se ejecuta el runnable pendiente: startPairing o el siguiente paso de endCall.
    */
    private var cameraStatus: CameraEventHandler.CAMERA_STATUS by Delegates.observable(CameraEventHandler.CAMERA_STATUS.CLOSED)
    {
        // Delegates.observable calls this after every assignment, even one that repeats the
        // current value, and cameraEvent reads cameraStatus itself, so the lambda's parameters are
        // unused.
        _, _, _ ->
        cameraEvent()
    }

    init
    {
        // Only creates the client; the connection is opened by pairingSocket, which sees this
        // socket as not connected and swaps in a new one.
        roulettePairingSocket = IO.socket("https://pairing.roulette.example")
    }

    /**
     * Each call runs init, so the RTC client listeners are registered again every time an instance
     * is fetched.
     */
    fun getInstance(): KQBManager
    {
        init()
        return this
    }

    override fun init()
    {
        // The returned client is not kept; the call matters for its side effects, which register
        // ClientSessionListener and a CameraEventHandler on the shared QBRTCClient.
        getRTCClient()
    }


    @DebugLog
    override fun startCall(opponentIDparam: String, userInfoParam: Map<String, String>)
    {
        // A session left over from an earlier call is passed to onReceiveIncorrectSession before
        // the new session below takes its place.
        if (currentSession != null)
        {
            onReceiveIncorrectSession(currentSession, ON_METHODS.ON_SESSION_WHEN_START_CALL);
        }


        try
        {
            val rtcClient = getInstance().getRTCClient()!!

            // Integer.valueOf throws on a non-numeric opponent id, which lands in the outer catch
            // and ends or skips the call.
            val newQbRtcSession = rtcClient.createNewSessionWithOpponents(listOf(Integer.valueOf(opponentIDparam)), QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO)

            setCurrentSession(newQbRtcSession)

            newQbRtcSession.userInfo.putAll(userInfoParam)

            // Reason 1 marks an outgoing call, while onReceiveNewSession uses 0 for an incoming
            // one. Each userInfo entry is copied with a "UserInfo:" prefix, so
            // PRIVATE_CALL_KEY=true becomes "UserInfo:PRIVATE_CALL_KEY" = "true".
            val callView_Bundle = Bundle()
            callView_Bundle.putInt("start_conversation_reason", 1)
            callView_Bundle.putString("caller_name", getOpponent().name)
            callView_Bundle.putString("caller_location_string", getOpponent().location)
            callView_Bundle.putString("_id", getOpponent().id)
            callView_Bundle.putString("sender_avatar_url", getOpponent().photo)
            callView_Bundle.putBoolean("vip", getOpponent().vip)

            if (newQbRtcSession.userInfo != null)
            {
                for (key in newQbRtcSession.userInfo.keys)
                {
                    callView_Bundle.putString("UserInfo:" + key, newQbRtcSession.userInfo.get(key))
                }
            }

            setCurrentSession(newQbRtcSession)

            // setCallView is handed the step that actually places the call. currentSession is
            // checked again inside it because an endCall or resetSession in between can clear it,
            // and the thrown exception then routes into the same recovery as any other failure.
            setCallView(callView_Bundle, Runnable {
                try
                {
                    if (currentSession == null) throw Exception()

                    onStartConnectToUser = 0;
                    Crashlytics.log(Log.DEBUG, TAG, "--->Me toca llamar --> llamando");
                    currentSession?.startCall(currentSession?.userInfo)
                    Crashlytics.log(Log.DEBUG, TAG, "--->Me toca llamar --> llamado");
                    setCalling()
                    // Arms the no-answer timeout once the call has been sent; onStartConnectToUser
                    // cancels it.
                    setUpWaitingTimer(isCurrentOpponentPrivate());
                }
                catch (e: Exception)
                {
                    Crashlytics.log(Log.DEBUG, TAG, "--->Me toca llamar --> ha fallado (thread-runnable): " + e);

                    // Private calls are closed and return to the previous tab, while roulette
                    // calls move straight on to the next pairing.
                    if (isCurrentOpponentPrivate())
                    {
                        handleOpponentLeavingProperly(ON_METHODS.ON_ERROR)
                        endCall(HANGUP_REASON.EXIT, null)
                    }
                    else
                    {
                        nextPairing(HANGUP_REASON.EXIT)
                    }
                }
            })


        }
        catch (e: Exception)
        {
            Crashlytics.log(Log.DEBUG, TAG, "--->Me toca llamar --> ha fallado (thread-session): " + e);
            if (isCurrentOpponentPrivate())
            {
                handleOpponentLeavingProperly(ON_METHODS.ON_ERROR)
                endCall("Error", null)
            }
            else
            {
                nextPairing(HANGUP_REASON.EXIT)
            }
        }
    }

    /**
     * The connection callbacks are attached here, so every session that becomes current reports
     * disconnects and timeouts to ConnectionSessionListener.
     */
    private fun setCurrentSession(newQbRtcSession: QBRTCSession)
    {
        currentSession = newQbRtcSession
        currentSession?.addSessionCallbacksListener(ConnectionSessionListener)
    }


    /**
     * Returns to idle, forgets the opponent and the session, and cancels the four call timers.
     * startPairingNextStep is left as it is, so a pairing request waiting for the camera survives
     * the reset.
     */
    override fun resetSession()
    {
        setIdle()
        resetOpponent()
        currentSession = null
        endCallNextStep = null
        //Cancelación de Timers
        cancelTimerIfNeeded(waitingReceiveCallTimer)
        cancelTimerIfNeeded(waitingResponseCallTimer)
        cancelTimerIfNeeded(onConnectedToUserWaitTimer)
        cancelTimerIfNeeded(lockSwipeConversationTimer)
        Crashlytics.log(Log.INFO, TAG, "--->resetSession() done")
    }

    /**
     * Each socket is disconnected, stripped of its listeners with off() and closed before being
     * set to null. The chat socket's setter writes through to QBManager, so setting it to null
     * also clears QBManager's field.
     */
    override fun logout(reason: String)
    {
        if (roulettePairingSocket != null)
        {
            roulettePairingSocket!!.disconnect()
        }

        if (roulettePairingSocket != null)
        {
            roulettePairingSocket!!.off()
        }

        if (roulettePairingSocket != null)
        {
            roulettePairingSocket!!.close()
        }

        roulettePairingSocket = null

        if (rouletteChatSocket != null)
        {
            rouletteChatSocket!!.disconnect()
        }

        if (rouletteChatSocket != null)
        {
            rouletteChatSocket!!.off()
        }

        if (rouletteChatSocket != null)
        {
            rouletteChatSocket!!.close()
        }

        rouletteChatSocket = null
    }

    /**
     * sendMessage is the socket event name and mensaje its payload; outside the IN_CALL state, or
     * without a chat socket, nothing is sent.
     */
    override fun sendMessageRoulette(sendMessage: String, mensaje: String)
    {
        if (assert_(RouletteManager.RouletteState.IN_CALL))
        {
            if (rouletteChatSocket != null)
            {
                rouletteChatSocket!!.emit(sendMessage, mensaje)
            }
        }
    }

    /**
     * Records the other user as a private opponent with isCallStarter false and arms the private
     * timeout. No session is created here. If building the JSON fails, the method returns before
     * any state changes.
     */
    override fun waitForPrivateCallResponse(opponentUserParam: LollipopUserItem, prevTab: Int, uiCallback: Runnable)
    {
        val privateCallOpponentJson = JSONObject()

        try
        {
            privateCallOpponentJson.put("_id", opponentUserParam.userMongoID)
            privateCallOpponentJson.put("qb_id", opponentUserParam.qbID)
            privateCallOpponentJson.put("name", opponentUserParam.name)
            privateCallOpponentJson.put("avatarURL", opponentUserParam.avatarURL)
            privateCallOpponentJson.put("private", true)
            privateCallOpponentJson.put("isCallStarter", false)
            privateCallOpponentJson.put("prevTab", prevTab)

        }
        catch (e: JSONException)
        {
            return
        }

        // CALLING must be set before the timer is armed, because the timeout only hangs up while
        // that state holds.
        setCalling()
        setOpponent(privateCallOpponentJson)

        LoggedInActivity.INSTANCE.runOnUiThread(uiCallback)

        setUpWaitingTimer(true)
    }

    /**
     * Builds the same opponent record as waitForPrivateCallResponse, but with isCallStarter true,
     * and then places the call itself.
     */
    override fun startPrivateCall(opponentUserParam: LollipopUserItem, prevTab: Int, uiCallback: Runnable)
    {
        // Any existing session is hung up first so that startCall() does not find a leftover
        // session.
        if (getInstance().getCurrentSession() != null)
        {
            getInstance().endCall(HANGUP_REASON.EXIT, null)
            Crashlytics.log(Log.DEBUG, "CALL_DEBUG", "--->aaa-closing prev calls");
        }

        val privateCallOpponentJson = JSONObject()

        try
        {
            privateCallOpponentJson.put("_id", opponentUserParam.userMongoID)
            privateCallOpponentJson.put("qb_id", opponentUserParam.qbID)
            privateCallOpponentJson.put("name", opponentUserParam.name)
            privateCallOpponentJson.put("avatarURL", opponentUserParam.avatarURL)
            privateCallOpponentJson.put("private", true)
            privateCallOpponentJson.put("isCallStarter", true)
            privateCallOpponentJson.put("prevTab", prevTab)
        }
        catch (e: JSONException)
        {
            return
        }

        setOpponent(privateCallOpponentJson)

        LoggedInActivity.INSTANCE.runOnUiThread(uiCallback)

        // startCall runs on its own thread after the UI callback has been posted. PRIVATE_CALL_KEY
        // travels in the session userInfo and reaches the call view as
        // "UserInfo:PRIVATE_CALL_KEY".
        Thread(Runnable{
            val myUserInfoToCall: MutableMap<String, String> = HashMap()
            myUserInfoToCall.put("PRIVATE_CALL_KEY", "true")

            startCall(opponentUserParam.qbID, myUserInfoToCall)
        }).start()
    }


    override fun getCurrentSession(): QBRTCSession?
    {
        return currentSession
    }

    /**
     * Nothing is scheduled without an opponent. The opponent id is captured now, and the task acts
     * only if the same opponent is still current when it fires. For example, a timer armed for "a"
     * does nothing once the opponent has become "b".
     */
    override fun setUpWaitingTimer(isPrivateCall: Boolean)
    {
        if (getOpponent() == null)
        {
            return
        }

        val waitingOpponent = getOpponent()?.id

        waitingResponseCallTimer = Timer()

        waitingResponseCallTimer.schedule(object : TimerTask()
        {
            override fun run()
            {
                if (getOpponent()?.id.equals(waitingOpponent))
                {

                    // The opponent has not answered before the timeout
                    if (assert_(RouletteManager.RouletteState.CALLING) && !assert_(RouletteManager.RouletteState.IN_CALL))
                    {
                        if (isPrivateCall)
                        {
                            endCall(HANGUP_REASON.TIMEOUT_PICKUP_CALL, Runnable {
                                if (assertCheck(BasePresenter.Assertion.ROULETTE))
                                {
                                    LoggedInActivity.INSTANCE.runOnUiThread {
                                        Toast.makeText(LoggedInActivity.INSTANCE, LoggedInActivity.INSTANCE.getString(R.string.no_answer), Toast.LENGTH_SHORT).show()
                                    }
                                }
                            })

                        } else
                        {
                            QBManager.getInstance().nextPairing(HANGUP_REASON.TIMEOUT_PICKUP_CALL)
                        }
                    }

                    // Runs whenever the opponent is unchanged, even if the call had already
                    // connected.
                    resetOpponent()
                }
            }
        }, (if (isCurrentOpponentPrivate()) getTimeoutPrivateDialup() else getTimeoutNonPrivateDialup()))
    }

    /**
     * For the current opponent it only shows the no-answer toast and, while the roulette screen is
     * shown, returns to the stored prevTab. The session itself is not ended here.
     */
    override fun handlePrivateCallEndSignal(opponentMongoIdParam: String, hangUpReason: String)
    {
        // End signals for any other opponent only close the incoming call dialog of that caller.
        if (getOpponent()?.id.equals(opponentMongoIdParam))
        {
            LoggedInActivity.INSTANCE?.runOnUiThread(Runnable
            {
                Toast.makeText(LoggedInActivity.INSTANCE, R.string.no_answer, Toast.LENGTH_SHORT).show();
                val prevTab = getOpponent().prevTab
                if (assertCheck(BasePresenter.Assertion.ROULETTE))
                    LoggedInActivity.INSTANCE?.setCurrentItem(prevTab, false);
            })
        }
        else if (LoggedInActivity.INSTANCE?.isIncomingCallDialogShowing() == true
                && LoggedInActivity.INSTANCE.getIncomingCallDialog().getCallerMongoID() == opponentMongoIdParam)
        {
            LoggedInActivity.INSTANCE.runOnUiThread { LoggedInActivity.INSTANCE.dismissIncomingCallDialogAndShowMissedCallToast() }
        }
    }

    override fun handleOpponentLeavingProperly(source: RouletteManager.ON_METHODS)
    {
    }


    /**
     * Socket.IO's off(event) removes every listener for that event, which clears what
     * setUpRoulettePairingSocketEvents attached before they are registered again.
     */
    override fun offEvents()
    {
        if (roulettePairingSocket != null)
        {
            roulettePairingSocket
                    ?.off(Socket.EVENT_CONNECT)
                    ?.off(Socket.EVENT_CONNECTING)
                    ?.off(Socket.EVENT_CONNECT_TIMEOUT)
                    ?.off(EVENT_RECEIVE_AMIGUITO)
                    ?.off(EVENT_INCOMPATIBLE)
                    ?.off(Socket.EVENT_ERROR)
                    ?.off(Socket.EVENT_CONNECT_ERROR)
        }
    }


    /**
     * Skipped when the app is not in the foreground, the roulette screen is not shown, or the
     * opponent is private.
     */
    override fun onResumeDelegated()
    {
        if (!assertCheck(BasePresenter.Assertion.FOREGROUND) || !assertCheck(BasePresenter.Assertion.ROULETTE) || isCurrentOpponentPrivate())
        {
            return
        }

        // View errors are swallowed so that a pending endCallNextStep below still starts.
        try
        {
            RouletteExternalFragment.firstAccess = true
            goCallView()
            clearCallView()
        }
        catch (e: Exception)
        {
        }

        // The step is started but not cleared here; it stays stored until cameraEvent or
        // resetSession clears it.
        if (endCallNextStep != null) Thread(endCallNextStep).start()
    }


    /**
     * goCallView always runs, but a private call keeps its view and skips stopping the pairing.
     */
    override fun onPauseDelegated()
    {
        goCallView()
        if (isCurrentOpponentPrivate()) return
        clearCallView()
        stopPairing()
    }

    /**
     * Sends EVENT_DISCONNECT with the user's pairing data, then disconnects and drops the socket.
     * It hangs up any session with reason EXIT and destroys the RTC client. It does not call
     * resetSession, so currentSession stays set.
     */
    override fun stopPairing()
    {
        if (roulettePairingSocket != null)
        {
            roulettePairingSocket!!.emit(Socket.EVENT_DISCONNECT, pairingUser())
        }

        if (roulettePairingSocket != null)
        {
            roulettePairingSocket!!.disconnect()
        }
        offEvents()


        // Setting it to null makes the next pairingSocket call create a new socket.
        roulettePairingSocket = null

        val infoMap: MutableMap<String, String> = HashMap()

        infoMap.put("hangup_reason", "EXIT")

        if (currentSession != null)
        {
            currentSession!!.hangUp(infoMap)
        }

        try
        {
            if (getRTCClient() != null)
            {
                getRTCClient()!!.destroy()
            }
            if (getRTCClient() != null)
            {
                getRTCClient()!!.releaseEglContext()
            }
        }
        catch (e: Exception)
        {
        }

        clearCallView()
    }


    override fun endCall(hangUpReason: String, callback: Runnable?)
    {
        Crashlytics.log(Log.INFO, TAG, "--->endCall $hangUpReason")
        // Only these reasons hang up the session and tear down the RTC client. Any other string,
        // such as "Error", skips the teardown but still updates the views and resets the session
        // below.
        if (hangUpReason == HANGUP_REASON.SWIPE.toString() ||
                hangUpReason == HANGUP_REASON.EXIT.toString() ||
                hangUpReason == HANGUP_REASON.HANGUP.toString() ||
                hangUpReason == HANGUP_REASON.TIMEOUT_RECEIVE_CALL.toString() ||
                hangUpReason == HANGUP_REASON.TIMEOUT_PICKUP_CALL.toString() ||
                hangUpReason == HANGUP_REASON.TIMEOUT_CONNECTION.toString() ||
                hangUpReason == HANGUP_REASON.CONNECTION_CLOSED.toString() ||
                hangUpReason == HANGUP_REASON.BUG.toString() ||
                hangUpReason == HANGUP_REASON.CLOSE_ADS.toString() ||
                hangUpReason == HANGUP_REASON.REJECT.toString()) {
            // The reason string is sent to the opponent under hangup_reason, for example "SWIPE".
            val infoMap = HashMap<String, String>()
            infoMap.put("hangup_reason", hangUpReason)

            if (currentSession != null)
                currentSession!!.hangUp(infoMap)

            // Failures while destroying the client are ignored so that the views and the session
            // are still reset.
            try
            {
                if (getRTCClient() != null) getRTCClient()!!.destroy()
                if (getRTCClient() != null) getRTCClient()!!.releaseEglContext()
            }
            catch (e: Exception)
            {
            }
        }
        else if (hangUpReason == HANGUP_REASON.POST_ADS.toString())
        {
            // POST_ADS leaves the session untouched and only stores a re-pairing with CLOSE_ADS;
            // cameraEvent or onResumeDelegated starts it later.
            endCallNextStep = Runnable { nextPairing(HANGUP_REASON.CLOSE_ADS) }

            return
        }


        // A private call posts a return to the previous tab, but only while the roulette screen is
        // shown. A roulette call shows the waiting view straight away.
        if (isCurrentOpponentPrivate())
        {
            val rouletteExternalFragment = LoggedInActivity.INSTANCE.getRouletteExternalFragment()
            rouletteExternalFragment?.showPrivateCallInterstitialIfNeeded()
            // Read now: resetSession() below clears the opponent before the UI thread runs this.
            val prevTab = getOpponent().prevTab
            if (assertCheck(BasePresenter.Assertion.ROULETTE))
                LoggedInActivity.INSTANCE.runOnUiThread {
                    LoggedInActivity.INSTANCE.setCurrentItem(prevTab, false)
                    clearCallView()
                }
        }
        else
        {
            clearCallView()
            setWaitingView()
        }

        // The private check is read before resetSession clears the opponent. The callback is run
        // or deferred only for non-private calls.
        if (isCurrentOpponentPrivate())
        {
            resetSession()
        }
        else
        {
            // Must come before endCallNextStep is assigned below, because resetSession sets that
            // field to null.
            resetSession()

            when (cameraStatus)
            {
                CameraEventHandler.CAMERA_STATUS.OPEN -> endCallNextStep = callback
                // A null callback gives a thread with nothing to run.
                CameraEventHandler.CAMERA_STATUS.CLOSED -> Thread(callback).start()
            }
        }
    }

    /**
     * A true result marks the session as not matching. That happens for a null session, when the
     * app is in the background or off the roulette screen, or when the callerID differs from the
     * current session's; with no current session, null compared with any callerID is also true.
     */
    override fun onReceiveIncorrectSession(sessionParamObj: Any?, method: RouletteManager.ON_METHODS): Boolean
    {
        if (sessionParamObj == null)
        {
            return true
        }

        // The cast only happens on first use, so a value of the wrong type throws only once the
        // callerID check reads it.
        val sessionParam: QBRTCSession by lazy {
            sessionParamObj as QBRTCSession
        }

        if (assertNot(BasePresenter.Assertion.FOREGROUND) || assertNot(BasePresenter.Assertion.ROULETTE))
        {
            return true
        }

        return currentSession?.callerID != sessionParam.callerID
    }


    override fun startPairing()
    {
        // The pairing conditions are checked when the runnable runs, not when startPairing() is
        // called, because the run may be deferred until the camera closes. A call while the camera
        // is open replaces any runnable still pending, so only the latest request starts pairing.
        val pairingStep = Runnable {
            if (!assertPairingConditions())
            {
                Crashlytics.log(Log.DEBUG, TAG, "--->startPairing omitido")
                return@Runnable
            };

            setWaitingView()
            pairingSocket()
        }


        // With the camera still open, cameraEvent() starts pairing once it closes. A step run at
        // once is not kept, so a later cameraEvent() cannot start it a second time.
        when (cameraStatus)
        {
            CameraEventHandler.CAMERA_STATUS.CLOSED ->
                        Thread(pairingStep).start()
            else -> startPairingNextStep = pairingStep
        }

    }

    internal fun pairingSocket()
    {
        // A connected socket is reused: its events are registered anew and start_pairing is sent
        // right away. Otherwise the old socket is closed, a new one is created, and start_pairing
        // is sent by RouletteEventConnectListener when EVENT_CONNECT arrives.
        if (roulettePairingSocket != null && roulettePairingSocket!!.connected())
        {
            offEvents()
            setUpRoulettePairingSocketEvents()
            setPairing()
            roulettePairingSocket!!.emit("start_pairing", pairingUser())
            Crashlytics.log(Log.INFO, TAG, "--->pairingSocket() recycle socket")
        }
        else
        {
            Crashlytics.log(Log.DEBUG, TAG, "--->roulettePairingSocket created to https://pairing.roulette.example")
            // The old socket is closed before being replaced, so its connection and listeners do
            // not stay open beside the new one.
            roulettePairingSocket?.close()
            roulettePairingSocket = IO.socket("https://pairing.roulette.example")
            setUpRoulettePairingSocketEvents()
            // connect() returns before the connection is made; EVENT_CONNECT later sends
            // start_pairing through RouletteEventConnectListener.
            roulettePairingSocket!!.connect()
        }
    }

    /**
     * Registers new listener instances each time, which is why the reuse path in pairingSocket
     * calls offEvents first to avoid attaching the same events twice. pairingUser() is read once
     * here, so the connect listener sends the location stored at registration time.
     */
    private fun setUpRoulettePairingSocketEvents()
    {
        //pairing socket setup
        roulettePairingSocket!!.on(Socket.EVENT_CONNECT
                ,RouletteEventConnectListener(pairingUser()) )
                .on(Socket.EVENT_CONNECTING
                ,RouletteEventConnectingListener())
                .on(Socket.EVENT_CONNECT_TIMEOUT
                ,RouletteEventConnectTimeoutListener())
                .on(EVENT_RECEIVE_AMIGUITO
                ,RouletteAmiguitoListener(this))
                .on(EVENT_INCOMPATIBLE
                ,RouletteIncompatiblesListener())
                .on(Socket.EVENT_ERROR
                ,RouletteEventConnectError())
                .on(Socket.EVENT_CONNECT_ERROR
                ,RouletteEventConnectError())

        QBManagerStrategy.addFlavorSocketEvents(roulettePairingSocket)

    }

    /**
     * Builds the payload for start_pairing and the disconnect signal from stored preferences,
     * using the stored QuickBlox id and the last saved latitude and longitude, with the defaults
     * passed in when they are missing.
     */
    private fun pairingUser(): JSONObject
    {
        val loggedUserParingJSON = JSONObject()

        loggedUserParingJSON.put("idQB", PreferencesHelper.readString(MyApplication.getContext(), "id_quickblox", ""))
        loggedUserParingJSON.put("typeDevice", "android")
        loggedUserParingJSON.put("enabledChat", true)
        loggedUserParingJSON.put("lat", PreferencesHelper.readDouble(MyApplication.getContext(), "lat", 0.0))
        loggedUserParingJSON.put("lon", PreferencesHelper.readDouble(MyApplication.getContext(), "lon", 0.0))

        return loggedUserParingJSON
    }

    /**
     * Returns the QuickBlox singleton client and registers ClientSessionListener and a new
     * CameraEventHandler on every call. Every handler writes the same cameraStatus field.
     */
    override fun getRTCClient(): QBRTCClient?
    {
        val rtcClient = QBRTCClient.getInstance(MyApplication.getInstance())

        rtcClient.addSessionCallbacksListener(ClientSessionListener)

        rtcClient.setCameraErrorHendler(CameraEventHandler())

        return rtcClient
    }

    /**
     * Exposes the same object that getRTCClient registers on the client.
     */
    override fun getSessionEvents(): QBRTCClientSessionCallbacks
    {
        return ClientSessionListener
    }

    //CAMERA

    fun cameraEvent()
    {
        // Only a CLOSED status releases the steps: the post-call step is started first and then
        // the pairing step. Each runs on its own thread and is set to null once started, so a
        // repeated status assignment cannot start it again.
        if (CameraEventHandler.CAMERA_STATUS.CLOSED == cameraStatus && endCallNextStep != null)
        {
            Crashlytics.log(Log.INFO, TAG, "--->Camera CLOSED --->endCallNextStep");
            Thread(endCallNextStep).start()
            endCallNextStep = null
        }

        if (CameraEventHandler.CAMERA_STATUS.CLOSED == cameraStatus && startPairingNextStep != null)
        {
            Crashlytics.log(Log.INFO, TAG, "--->Camera CLOSED --->startPairingNextStep");
            Thread(startPairingNextStep).start()
            startPairingNextStep = null
        }
    }

    /**
     * The session is looked up through QBManager.getInstance(), which must return this KQBManager
     * for the cast to hold. Without a session or media stream manager, neither callback runs.
     */
    override fun switchCamera(positiveCallback: Runnable, negativeCallback: Runnable)
    {
        val kQBManager = QBManager.getInstance() as KQBManager
        val currentSession = kQBManager.getCurrentSession()

        if (currentSession != null)
        {
            val mediaStreamManager = currentSession.getMediaStreamManager()

            if (mediaStreamManager != null)
            {
                mediaStreamManager.switchCameraInput(object : CameraVideoCapturer.CameraSwitchHandler
                {
                    override fun onCameraSwitchDone(isFrontCamera: Boolean)
                    {
                        positiveCallback.run()
                    }

                    override fun onCameraSwitchError(errorDescription: String)
                    {
                        negativeCallback.run()
                    }
                })
            }
        }
    }

    /**
     * Returns false when there is no session or media stream manager.
     */
    override fun isCurrentCameraFront(): Boolean
    {
        val kQBManager = QBManager.getInstance() as KQBManager
        val currentSession = kQBManager.getCurrentSession()

        if (currentSession != null)
        {
            val mediaStreamManager = currentSession.getMediaStreamManager()
            if (mediaStreamManager != null)
            {
                // Camera id 1 is the front camera
                if (mediaStreamManager.getCurrentCameraId() == 1)
                {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Runs on every EVENT_CONNECT, including reconnects, and sends start_pairing with the payload
     * captured at registration.
     */
    private class RouletteEventConnectListener @DebugLog constructor(private val loggedUserParingJSON: JSONObject) : Emitter.Listener
    {
        @DebugLog
        override fun call(vararg args: Any)
        {
            setPairing()

            if (roulettePairingSocket != null)
                roulettePairingSocket?.emit("start_pairing", loggedUserParingJSON)


            Crashlytics.log(Log.INFO, TAG, "--->pairingSocket() new socket");
        }
    }

    /**
     * Only moves the manager into the connecting state.
     */
    private class RouletteEventConnectingListener : Emitter.Listener
    {
        @DebugLog
        override fun call(vararg args: Any)
        {
            setConnecting()
        }
    }

    /**
     * Reads a lock report from the first argument. A countLocked of exactly 5 calls
     * callBannedMessage with true and any other count with false, with remainderTime defaulting to
     * 0; for example, a count of 3 passes false. A missing countLocked throws, is logged, and the
     * banned message is skipped.
     */
    private class RouletteIncompatiblesListener : Emitter.Listener
    {
        @DebugLog
        override fun call(vararg args: Any)
        {
            try
            {
                val newOpponentJSONObject = args[0] as JSONObject

                if (newOpponentJSONObject.get("countLocked") != null)
                {
                    val time = newOpponentJSONObject.optLong("remainderTime")

                    if (newOpponentJSONObject.getInt("countLocked") == 5)
                    {
                        LoggedInActivity.INSTANCE?.callBannedMessage(time, true)
                    }
                    else
                    {
                        LoggedInActivity.INSTANCE?.callBannedMessage(time, false)
                    }
                }
            }
            catch (e: Exception)
            {
                Crashlytics.log(Log.DEBUG, TAG, "--->RouletteIncompatiblesListener Exception: " + e.message);
                e.printStackTrace()
            }

            // Reached whether or not parsing succeeded.
            nextPairing(HANGUP_REASON.EXIT)
        }
    }

    /**
     * A connect timeout is handled the same way as a failed pairing: the manager moves on with
     * EXIT.
     */
    private class RouletteEventConnectTimeoutListener : Emitter.Listener
    {
        override fun call(vararg args: Any)
        {
            nextPairing(HANGUP_REASON.EXIT)
        }
    }

    /**
     * Shared by EVENT_ERROR and EVENT_CONNECT_ERROR. It closes the socket without setting it to
     * null, so the next pairingSocket call finds it not connected and creates a new one.
     */
    private class RouletteEventConnectError : Emitter.Listener
    {
        @DebugLog
        override fun call(vararg arg: Any)
        {
            var error: Any? = null
            if (arg.size != 0) error = arg[0]
            Crashlytics.log(Log.ERROR, "FUCK", "--->"+"Socket.EVENT_ERROR: " + (if (error != null) error.toString() else "NULO"));

            if(roulettePairingSocket != null)
                roulettePairingSocket?.close()

            nextPairing(HANGUP_REASON.EXIT)
        }
    }


    /**
     * Registered on the RTC client by getRTCClient. Only hang-up, reject and new-session callbacks
     * change state; the others just log.
     */
    object ClientSessionListener : QBRTCClientSessionCallbacks, QBRTCSessionEventsCallback
    {
        @DebugLog
        override fun onSessionClosed(session: QBRTCSession?)
        {
            Crashlytics.log(Log.DEBUG, TAG, "onSessionClosed");
        }

        @DebugLog
        override fun onReceiveHangUpFromUser(session: QBRTCSession?, userId: Int?, userInfo: Map<String, String>?)
        {
            Crashlytics.log(Log.DEBUG, TAG, "onReceiveHangUpFromUser");
            nextPairing(HANGUP_REASON.HANGUP)
        }

        @DebugLog
        override fun onCallRejectByUser(session: QBRTCSession?, userId: Int?, userInfo: Map<String, String>?)
        {
            Crashlytics.log(Log.DEBUG, TAG, "onCallRejectByUser");
            nextPairing(HANGUP_REASON.HANGUP)
        }

        @DebugLog
        override fun onReceiveNewSession(sessionParam: QBRTCSession)
        {
            Crashlytics.log(Log.DEBUG, TAG, "onReceiveNewSession");
            val sessionState = sessionParam.getState()

            // A session is accepted only when its state is null, ACTIVE, NEW or GATHERING; any
            // other state is dropped before it becomes current.
            if(sessionState != null &&
                    sessionState != QBRTCSession.QBRTCSessionState.QB_RTC_SESSION_ACTIVE &&
                    sessionState != QBRTCSession.QBRTCSessionState.QB_RTC_SESSION_NEW &&
                    sessionState != QBRTCSession.QBRTCSessionState.QB_RTC_SESSION_GATHERING){
                Crashlytics.log(Log.DEBUG, TAG, "Me toca recibir una llamada --> QBRTCSessionState discarted");
                return;
            }

            // The session becomes current before the opponent check, so the reject below applies
            // to this session.
            getInstance().setCurrentSession(sessionParam)

            val opponentUser = getOpponent()
            if (opponentUser != null && opponentUser.IS_EMPTY)
            {
                endCall(HANGUP_REASON.REJECT)
                return
            }

            val callView_Bundle = Bundle()
            callView_Bundle.putInt("start_conversation_reason", 0)
            callView_Bundle.putString("caller_name", getOpponent().name)
            callView_Bundle.putString("caller_location_string", getOpponent().location)
            callView_Bundle.putString("_id", getOpponent().id)
            callView_Bundle.putString("sender_avatar_url", getOpponent().photo)
            callView_Bundle.putBoolean("vip", getOpponent().vip)

            for (key in sessionParam.userInfo.keys)
            {
                callView_Bundle.putString("UserInfo:" + key, sessionParam.userInfo.get(key))
            }

            // Audio is set up before the call view is shown; the view's callback then accepts the
            // call with the session's own userInfo, and any failure moves on with REJECT.
            setAudio()
            setCallView(callView_Bundle, Runnable {
                onStartConnectToUser = 0;
                try
                {
                    setCalling()

                    currentSession?.acceptCall(currentSession?.userInfo)

                    Crashlytics.log(Log.DEBUG, TAG, "Me toca recibir una llamada --> aceptada");
                }
                catch (e: Exception)
                {
                    Crashlytics.log(Log.DEBUG, TAG, "Me toca recibir una llamada --> ha fallado (thread): " + e);
                    nextPairing(HANGUP_REASON.REJECT)
                }
            })
        }

        @DebugLog
        override fun onUserNoActions(session: QBRTCSession?, userId: Int?)
        {
            Crashlytics.log(Log.DEBUG, TAG, "onUserNoActions");
        }

        @DebugLog
        override fun onUserNotAnswer(session: QBRTCSession?, userId: Int?)
        {
            Crashlytics.log(Log.DEBUG, TAG, "onUserNotAnswer");
        }

        @DebugLog
        override fun onSessionStartClose(session: QBRTCSession?)
        {
            Crashlytics.log(Log.DEBUG, TAG, "onSessionStartClose");
        }

        @DebugLog
        override fun onCallAcceptByUser(session: QBRTCSession?, userId: Int?, userInfo: Map<String, String>?)
        {
            Crashlytics.log(Log.DEBUG, TAG, "onCallAcceptByUser");
        }
    }

    /**
     * Attached to each session in setCurrentSession. Disconnect and close events move to the next
     * pairing only while a session is current, so events arriving after resetSession are ignored.
     */
    object ConnectionSessionListener : QBRTCSessionConnectionCallbacks
    {
        @DebugLog
        override fun onDisconnectedFromUser(session: QBRTCSession?, userId: Int?)
        {
            Crashlytics.log(Log.DEBUG, TAG, "--->onDisconnectedFromUser " + getCurrentSession());

            if (getCurrentSession() != null)
            {
                nextPairing(HANGUP_REASON.CONNECTION_CLOSED)
            }
        }

        @DebugLog
        override fun onConnectionClosedForUser(session: QBRTCSession?, userId: Int?)
        {
            Crashlytics.log(Log.DEBUG, TAG, "--->onConnectionClosedForUser " + getCurrentSession());

            if (getCurrentSession() != null)
            {
                nextPairing(HANGUP_REASON.CONNECTION_CLOSED)
            }
        }

        @DebugLog
        override fun onDisconnectedTimeoutFromUser(session: QBRTCSession?, userId: Int?)
        {
            Crashlytics.log(Log.DEBUG, TAG, "--->onDisconnectedTimeoutFromUser " + getCurrentSession());
        }

        @DebugLog
        override fun onError(session: QBRTCSession?, exception: QBRTCException?)
        {
            Crashlytics.log(Log.DEBUG, TAG, "--->onError " + getCurrentSession());
        }

        @DebugLog
        override fun onConnectionFailedWithUser(session: QBRTCSession?, userId: Int?)
        {
            Crashlytics.log(Log.DEBUG, TAG, "--->onConnectionFailedWithUser " + getCurrentSession());
        }

        @DebugLog
        override fun onStartConnectToUser(sessionParam: QBRTCSession, userId: Int?)
        {
            Crashlytics.log(Log.DEBUG, TAG, "--->onStartConnectToUser");
            // The state becomes IN_CALL as soon as the connection starts, which keeps a pending
            // no-answer timeout from hanging up, and both pickup timers are cancelled.
            setCall()
            cancelTimerIfNeeded(waitingReceiveCallTimer)
            cancelTimerIfNeeded(waitingResponseCallTimer)

            startWaitingOnConnectedTimer()

            Crashlytics.log(Log.DEBUG, TAG, "--->Me toca *** una llamada --> conectando");

            onStartConnectToUser = System.currentTimeMillis()
        }

        // If onConnectedToUser does not cancel this within getTimeoutOnconnectedToUser
        // milliseconds, the task moves on with TIMEOUT_CONNECTION. A scheduling failure is
        // swallowed, which leaves no timeout armed.
        private fun startWaitingOnConnectedTimer()
        {
            onConnectedToUserWaitTimer = Timer()

            try
            {
                onConnectedToUserWaitTimer.schedule(object : TimerTask()
                {
                    override fun run()
                    {
                        Crashlytics.log(Log.DEBUG, TAG, "---> Trigger next Pairing for timeout onConnectedToUser");

                        handleOpponentLeavingProperly(RouletteManager.ON_METHODS.ON_USER_NOT_ANSWER)
                        nextPairing(HANGUP_REASON.TIMEOUT_CONNECTION)
                    }
                }, getTimeoutOnconnectedToUser())
            }
            catch (e: Exception)
            {
            }
        }

        // Cancels all three call timers, including the connect timeout, and shows the call view.
        @DebugLog
        override fun onConnectedToUser(sessionParam: QBRTCSession, userId: Int?)
        {
            Crashlytics.log(Log.DEBUG, TAG, "--->onConnectedToUser");
            setCall()
            cancelTimerIfNeeded(waitingReceiveCallTimer)
            cancelTimerIfNeeded(waitingResponseCallTimer)
            cancelTimerIfNeeded(onConnectedToUserWaitTimer)
            Crashlytics.log(Log.DEBUG, TAG, "--->Me toca *** una llamada --> conectada");

            goCallView()

            // The preference defaults to true, so the loudspeaker toggle is only unchecked when
            // the user saved false; the change is posted to the UI thread.
            if (!PreferencesHelper.readBoolean(MyApplication.getContext(), "PREF_IS_CALL_AUDIO_VIA_LOUDSPEAKER", true))
            {
                val fragment = LoggedInActivity.INSTANCE.getSupportFragmentManager().findFragmentByTag("conversation_call_fragment")
                if (fragment != null)
                {
                    LoggedInActivity.INSTANCE.runOnUiThread {
                        try
                        {
                            (fragment as BaseConversationFragment).getLoudspeakerToggleButton().setChecked(false)
                        }
                        catch (e: Exception)
                        {
                        }
                    }
                }
            }

            // Reports a different analytics screen name for private calls and for roulette calls,
            // then counts the connection with addSwipe.
            if (getInstance().isCurrentOpponentPrivate())
            {
                MyApplication.getInstance().reportNewScreenToAnalytics("Llamada Privada -> Conversación")
            }
            else
            {
                MyApplication.getInstance().reportNewScreenToAnalytics("Ruleta -> Conversación")
            }

            getInstance().addSwipe()

            if (onStartConnectToUser > 0)
            {
                val t = MyApplication.getInstance().getTracker(MyApplication.TrackerName.APP_TRACKER)
                t.send(HitBuilders.TimingBuilder().setCategory("QUICKBLOX").setValue(System.currentTimeMillis() - onStartConnectToUser).setVariable("ON_CONNECTED_TO_USER").setLabel("ON_CONNECTED_TO_USER").build())
            }
        }
    }


    /**
     * Only onFirstFrameAvailable and onCameraClosed change cameraStatus. Errors, freezes and
     * disconnects only log, so the status stays OPEN after them until the camera reports it has
     * closed.
     */
    class CameraEventHandler : CameraVideoCapturer.CameraEventsHandler
    {
        enum class CAMERA_STATUS
            {
                OPEN, CLOSED
            }

        override fun onCameraError(errorMessage: String)
        {
            Crashlytics.log(Log.ERROR, TAG, "--->onCameraError: " + errorMessage);
        }

        override fun onCameraDisconnected()
        {
            Crashlytics.log(Log.DEBUG, TAG, "--->onCameraDisconnected ");
        }

        override fun onCameraFreezed(errorMessage: String)
        {
            Crashlytics.log(Log.ERROR, TAG, "--->onCameraFreezed: " + errorMessage);
        }

        override fun onCameraOpening(cameraName: String)
        {

        }

        override fun onFirstFrameAvailable()
        {
            Crashlytics.log(Log.INFO, TAG, "--->onFirstFrameAvailable");
            cameraStatus = CameraEventHandler.CAMERA_STATUS.OPEN
        }

        override fun onCameraClosed()
        {
            Crashlytics.log(Log.INFO, TAG, "--->onCameraClosed");
            cameraStatus = CameraEventHandler.CAMERA_STATUS.CLOSED
        }
    }


}
