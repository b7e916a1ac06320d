/*
 * Decides what to do with each socket event that announces a roulette partner: accept it, note
 * that it was seen again, or turn it down. The event's first argument is parsed into a
 * RouletteOpponent, and the decision rests on the RouletteManager's state and its presenter
 * assertions. An event that describes this user arms a 5-second fallback that moves on to the next
 * pairing if no partner has arrived. An accepted partner is stored on the manager and put into the
 * calling state, and then either this side starts the call or it waits for one under a configured
 * timeout.
 */
package com.minenor.kotlin.roulette.events

import android.util.Log
import com.crashlytics.android.Crashlytics
import com.google.gson.Gson
import com.minenor.kotlin.base.data.RouletteOpponent
import com.minenor.kotlin.base.mvp.BasePresenter
import com.minenor.managers.ConfigManager
import com.minenor.managers.QBManager
import com.minenor.managers.RouletteManager
import com.quickblox.videochat.webrtc.QBRTCTypes
import io.socket.emitter.Emitter
import org.json.JSONObject
import java.util.Timer
import java.util.TimerTask

class RouletteAmiguitoListener(val roulette: RouletteManager) : Emitter.Listener {
    /**
     * The pending fallback timer for self events; it is null whenever no fallback is armed.
     */
    var bugWaitingAmiguitoTimer: Timer? = null
    val TAG = "RouletteAmiguitoListener"

    override fun call(vararg args: Any?) {
        // The opponent is parsed only when it is first read, in the isMe check. args[0] must be a
        // JSONObject, or the cast throws out of call.
        val newOpponent: RouletteOpponent by lazy{Gson().fromJson((args[0]as JSONObject).toString(), RouletteOpponent::class.java) }

        Crashlytics.log(Log.INFO, TAG, "--->Current Roulette ${roulette.getState()}")
        if (newOpponent.isMe) {
            Crashlytics.log(Log.INFO, TAG, "--->Hello... its me ${(args[0]as JSONObject)}")
            // Only one fallback timer per listener. The task cancels its timer and clears the field
            // when it fires, so a later isMe event arms a new one.
            if (bugWaitingAmiguitoTimer == null) {
                bugWaitingAmiguitoTimer = Timer()
                bugWaitingAmiguitoTimer?.schedule(object : TimerTask() {
                    override fun run() {
                        // This runs on the Timer's thread 5000 ms after the self event. If the
                        // state has moved on by then, for example to calling after performCall,
                        // only the cleanup below runs.
                        if (roulette.assert(RouletteManager.RouletteState.PAIRING) || roulette.assert(RouletteManager.RouletteState.IDLE))
                        {   // Estoy en prepare pero no me llego respuesta
                            Crashlytics.log(Log.INFO, TAG, "--->Hello... its me without amiguito :(")
                            roulette.nextPairing(RouletteManager.HANGUP_REASON.BUG)
                        }
                        // Cancelling from inside its own task lets this run finish and then stops
                        // the timer's thread.
                        bugWaitingAmiguitoTimer?.cancel()
                        bugWaitingAmiguitoTimer = null
                    }
                }, 5000)
            }
        }
        else {
            when {
                // A repeated event for the current opponent only logs. Checking it first keeps it
                // out of the else branch, which would otherwise reject the partner or restart
                // pairing.
                roulette.getOpponent().equals(newOpponent) -> {
                    Crashlytics.log(Log.INFO, TAG, "--->Hello... its the amiguito (again)")
                }

                // All five conditions must hold to accept. For example, in PAIRING with an
                // interstitial showing, the event falls to else and is turned down.
                roulette.assert(RouletteManager.RouletteState.PAIRING)
                        && roulette.assertCheck(BasePresenter.Assertion.FOREGROUND)
                        && roulette.assertCheck(BasePresenter.Assertion.ROULETTE)
                        && !roulette.assertCheck(BasePresenter.Assertion.INTERSTITIAL)
                        && !newOpponent.equals(roulette.getOpponent())
                -> {
                    Crashlytics.log(Log.INFO, TAG, "--->Hello... its the amiguito ${(args[0]as JSONObject)}")
                    roulette.offEvents()
                    performCall(newOpponent)
                }

                else -> {
                    // Only IDLE starts a new pairing here. In any other state the partner is just
                    // turned down.
                    if(roulette.assert(RouletteManager.RouletteState.IDLE)) {
                        roulette.nextPairing(RouletteManager.HANGUP_REASON.UNKNOWN_AMIGUITO)
                    }
                    ignoreCall(newOpponent)
                }
            }
        }
    }

    private fun performCall(newOpponent: RouletteOpponent) {
        Crashlytics.log(Log.INFO, TAG, "--->amiguito aceptado ( $newOpponent ). ${if (newOpponent.first) "Llamo yo" else "Llama él"}")

        // The opponent is stored before the state changes, so a later event for the same partner
        // matches the first branch.
        roulette.setOpponent(newOpponent)
        roulette.setCalling()
        // The first flag picks the caller. When it is true, this side calls opponent.qb and sends
        // enabledChat "true" only when chat is set. Otherwise it waits, and if no call arrives
        // within the configured time it goes to the next pairing.
        if (newOpponent.first) {
            val myUserInfoToCall = HashMap<String, String>()
            if(newOpponent.chat){
                myUserInfoToCall["enabledChat"]= "true"
            }
            roulette.startCall(newOpponent.qb, myUserInfoToCall)
        }
        else {
            roulette.waitingReceiveCallTimer = Timer()
            roulette.waitingReceiveCallTimer.schedule(object : TimerTask() {
                override
                fun run() {
                    roulette.nextPairing(RouletteManager.HANGUP_REASON.TIMEOUT_RECEIVE_CALL)
                }
            }, ConfigManager.getInstance().timeoutReceiveCall)
        }

        // The chat room is joined in both branches.
        QBManager.joinChatRoom()
    }


    private fun ignoreCall(newOpponent: RouletteOpponent) {
        try {
            val ignorableRTCClient = roulette.getRTCClient()
            // A rejection is sent only when the opponent would have placed the call. When it is
            // false, there is no incoming call to refuse.
            if (newOpponent.first) {
                // Reject the opponent's call from a background thread
                val t = Thread(Runnable {
                    try{
                        val opponentsList = listOf(Integer.valueOf(newOpponent.qb))
                        // A session is created only so it can be rejected, with hangup_reason "not
                        // in foreground" whatever the real reason was. Any exception inside the
                        // thread, including one from the id conversion, is swallowed.
                        val session = ignorableRTCClient?.createNewSessionWithOpponents(opponentsList, QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO)
                        val infoMap = HashMap<String, String>()
                        infoMap["hangup_reason"] = "not in foreground"
                        session?.rejectCall(infoMap)
                    }
                    catch (e: Exception){}
                })
                t.start()
            }
        }
        catch (e: Exception){}
    }
}
