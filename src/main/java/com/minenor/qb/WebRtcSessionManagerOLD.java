/*
 * Tracks at most one current QuickBlox WebRTC session through the session callbacks it inherits. A
 * lazily created singleton reads and writes the session in a static field, so every holder of the
 * instance sees the same value. onReceiveNewSession adopts an incoming session only when none is
 * current, onSessionClosed clears it only when the closed session is the current one, and
 * setCurrentSession can set or clear it directly. Each step is logged under the CALL-ROULETTE tag.
 */
package com.minenor.qb;

import android.content.Context;
import android.util.Log;

import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacksImpl;

import hugo.weaving.DebugLog;

public class WebRtcSessionManagerOLD extends QBRTCClientSessionCallbacksImpl {

    private static WebRtcSessionManagerOLD instance;
    /**
     * Null means no session is tracked; being static, the value is shared across every reader.
     */
    private static QBRTCSession currentSession;

    private Context context;


    @DebugLog
    private WebRtcSessionManagerOLD(Context context) {
        Log.d("CALL-ROULETTE","--->" + this.getClass().getSimpleName() + " constructor called");
        this.context = context;
    }

    @DebugLog
    public static WebRtcSessionManagerOLD getInstance(Context context, String caller) {
        Log.d("CALL-ROULETTE","--->" + WebRtcSessionManagerOLD.class.getSimpleName() + " getInstance");
        if (instance == null) {
            instance = new WebRtcSessionManagerOLD(context);
        }
        return instance;
    }

    @DebugLog
    public QBRTCSession getCurrentSession(String caller) {
        Log.d("CALL-ROULETTE","--->"  + this.getClass().getSimpleName() + " getCurrentSession. Caller:" + caller);
        return currentSession;
    }

    @DebugLog
    public void setCurrentSession(QBRTCSession qbCurrentSession) {
        Log.d("CALL-ROULETTE","--->"  + this.getClass().getSimpleName() + " setCurrentSession in WebRtcSessionManager->" + (qbCurrentSession==null ? "NULL" : qbCurrentSession.getSessionID()));

        currentSession = qbCurrentSession;
    }

    @Override
    @DebugLog
    public void onReceiveNewSession(QBRTCSession session) {
        // A session arriving while another is current is not adopted, so the first stays tracked
        // until it closes.
        if (currentSession == null ) {
            Log.d("CALL-ROULETTE","--->"  + this.getClass().getSimpleName() + " onReceiveNewSession in WebRtcSessionManager->setCurrentSession()");
            setCurrentSession(session);
        } else {
            Log.d("CALL-ROULETTE","--->"  + this.getClass().getSimpleName() + " onReceiveNewSession in WebRtcSessionManager->Ignored");
        }
    }

    @Override
    @DebugLog
    public void onSessionClosed(QBRTCSession session) {
        // Matching against the current session means closing a session that was never adopted
        // leaves the tracked one in place.
        if (session.equals(getCurrentSession("WebRtcSessionManger onSessionClosed"))) {
            Log.d("CALL-ROULETTE","--->"  + this.getClass().getSimpleName() + " onSessionClosed (" + session.getSessionID() + ") in WebRtcSessionManager->NULLIFYING");
            setCurrentSession(null);
        } else {
            Log.d("CALL-ROULETTE","--->"  + this.getClass().getSimpleName() + " onSessionClosed (" + session.getSessionID() + ") in WebRtcSessionManager->IGNORED");
        }
    }
}
