/*
 * Runs video calls over QuickBlox WebRTC and finds partners through a socket.io pairing socket.
 * That socket emits start_pairing with the user's QuickBlox id and location, and it turns server
 * errors, timeouts or incompatibility events into re-pairing. Outgoing calls (startCall) and
 * incoming ones (onReceiveNewSession) both store an opponent bundle and hand the call fragment a
 * runnable that dials or accepts. Answer, reject, hang-up and connected callbacks first pass
 * onReceiveIncorrectSession; connection callbacks then mark the call live, cancel wait timers and
 * lock swiping. endCall and the camera-closed handler tear down, using static state shared with
 * the nested listeners.
 */
package com.minenor.managers;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.activities.FooterBannerActivity;
import com.minenor.activities.LoggedInActivity;
import com.minenor.entidades.LollipopUserItem;
import com.minenor.fragments.BaseConversationFragment;
import com.minenor.fragments.RouletteExternalFragment;
import com.minenor.kotlin.base.data.RouletteOpponent;
import com.minenor.kotlin.roulette.events.RouletteAmiguitoListener;
import com.minenor.strategies.managers.QBManagerStrategy;
import com.minenor.tasks.CheckCreditTask;
import com.minenor.util.PreferencesHelper;
import com.quickblox.auth.QBAuth;
import com.quickblox.auth.session.QBSession;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;
import com.quickblox.videochat.webrtc.callbacks.QBRTCSessionConnectionCallbacks;
import com.quickblox.videochat.webrtc.exception.QBRTCException;

import hugo.weaving.DebugLog;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.CameraVideoCapturer;

/**
 * Acts as both the client-level session listener, registered by getRTCClient, and the per-session
 * connection listener, registered by setCurrentSession, so one object follows a call from its
 * arrival to its connection.
 */
public class QBManager
        extends RouletteManager
        implements QBRTCClientSessionCallbacks,
        QBRTCSessionConnectionCallbacks {

    private static final String TAG = "QUICKBLOX";

    private static QBChatService chatService;
    /**
     * The session the manager treats as the live call. Incoming events are compared with its
     * caller id; endCall hangs it up, while setCurrentSession(null) and resetSession are what
     * clear it.
     */
    private static QBRTCSession currentSession;
    /**
     * Created lazily by getRTCClient and nulled by endRTCClient; a null value means the next
     * getRTCClient call registers the callbacks again.
     */
    private static QBRTCClient rtcClient;
    /**
     * Last bundle built by startCall or onReceiveNewSession for the call fragment, holding the
     * opponent's details plus each user-info entry under a key prefixed with UserInfo:.
     */
    private static Bundle opponentBundle;
    /**
     * Connection start time in milliseconds. It is zeroed right before dialing or accepting, set
     * by onStartConnectToUser, and read by onConnectedToUser, which reports a timing only when the
     * value is above zero.
     */
    private static long onStartConnectToUser;

    /**
     * Null before the first getInstance and again after logout; in either case the next
     * getInstance runs init and ConfigManager.getInstance once more.
     */
    private static RouletteManager instance = null;
    /**
     * Chat socket used for text during a call. joinChatRoom creates it through initChatSocket when
     * it is null, and logout disconnects and nulls it.
     */
    public static Socket rouletteChatSocket;
    /**
     * Pairing socket. logout, stopPairing and the error listener null it, and startPairing builds
     * a fresh one whenever it is null or not connected.
     */
    private static Socket roulettePairingSocket;

    /**
     * offEvents must remove the same names that setUpRoulettePairingSocketEvents registers,
     * because a second on() call for a name stacks another listener instead of replacing the
     * first.
     */
    private static final String EVENT_RECEIVE_AMIGUITO = "servidorEnviaIDAmiguito";
    private static final String EVENT_INCOMPATIBLE = "incompatibles";

    /**
     * Built on the first startPairing after a login and reused for every start_pairing and
     * disconnect emit afterwards, until logout clears it. The QuickBlox id and location are read
     * from preferences only at that moment.
     */
    private JSONObject loggedUserParingJSON;

    private CreditsManager.CreditListener listener;

    /**
     * Thread that unlocks swiping after the minimum roulette time. lockSwipeConversation
     * interrupts the previous thread before replacing it, and the thread sets this field to null
     * when it finishes.
     */
    public Thread lockSwipeConversationThread;

    /**
     * Keeps a private opponent past endCall's resetOpponent. This lets the posted UI runnable and
     * onCameraClosed tell a private call from a roulette one and find its previous tab;
     * onCameraClosed clears it after returning to that tab.
     */
    @Deprecated
    private RouletteOpponent oldPrivateOpponent;

    /**
     * Returns the shared singleton cast to QBManager, the same object getRTCClient registers with
     * the client.
     */
    public QBRTCClientSessionCallbacks getSessionEvents() {
        return (QBManager) getInstance();
    }

    /**
     * Works on a new thread. It builds the join payload from the current opponent's room, name and
     * id, then either emits joinChatRoom on the existing chat socket or creates the socket, whose
     * connect listener emits the same payload. Any exception, such as a missing opponent, drops
     * the join without a log.
     */
    public static void joinChatRoom() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject dataToChat = new JSONObject();
                try {
                    dataToChat.put("idChatRoom", getInstance().getOpponent().getRoom());
                    dataToChat.put("nickname", getInstance().getOpponent().getName());
                    dataToChat.put("idUser", getInstance().getOpponent().getId());
                    if (rouletteChatSocket != null) {
                        rouletteChatSocket.emit("joinChatRoom", dataToChat);
                    } else {
                        initChatSocket(dataToChat);
                    }
                } catch (Exception e) {
                }
            }
        }).start();
    }

    private QBManager() {
    }

    public void init() {
    }

    /**
     * Lazily sets the shared instance from KQBManager.INSTANCE. Only on that first assignment does
     * it run init and touch ConfigManager's singleton. Callers in this file cast the result to
     * QBManager to reach its session methods.
     */
    public static RouletteManager getInstance() {
        if (instance == null) {
            instance = KQBManager.INSTANCE;
            instance.init();
            ConfigManager.getInstance();
        }
        return instance;
    }

    /**
     * Resets the call fragment only under all of these conditions: the logged-in activity is in
     * the foreground, it shows item 2 (which the chat listener treats as the
     * RouletteExternalFragment), and there is neither a private opponent nor a private call. It
     * sets RouletteExternalFragment.firstAccess before resetting.
     */
    public void onResumeDelegated() {
        if (LoggedInActivity.INSTANCE != null
                && LoggedInActivity.isActivityInForeground()
                && LoggedInActivity.INSTANCE.getCurrentItem() == 2
                && !getInstance().isCurrentOpponentPrivate()
                && !getPrivateCall()) {
            try {
                RouletteExternalFragment.firstAccess = true;
                LoggedInActivity.INSTANCE.getRouletteExternalFragment().setCallFragment();
                if (LoggedInActivity.INSTANCE.getRouletteExternalFragment().getCallFragment() != null) {
                    LoggedInActivity.INSTANCE.getRouletteExternalFragment().getCallFragment().clearFragmentCall();
                }
            } catch (Exception e) {/* Exception on Ruleta Changed fragmentManager */}
        }
    }

    /**
     * Unlike onResumeDelegated, this applies on any item: it clears the call fragment and, when a
     * session exists, ends the call. Each part has its own try, so a failure while clearing the
     * fragment still lets the call end.
     */
    public void onPauseDelegated() {
        try {
            LoggedInActivity.INSTANCE.getRouletteExternalFragment().setCallFragment();
            if (LoggedInActivity.INSTANCE.getRouletteExternalFragment().getCallFragment() != null) {
                LoggedInActivity.INSTANCE.getRouletteExternalFragment().getCallFragment().clearFragmentCall();
            }
        } catch (Exception e) {/* Exception on Ruleta Changed fragmentManager */}
        try {
            if (instance != null && instance.getCurrentSession() != null) {
                instance.endCall("onPauseDelegated");
            }
        } catch (Exception e) {
        }
    }

    @Deprecated
    public static RouletteManager getInstance(Context context, String caller) {
        return getInstance();
    }

    public QBRTCSession getCurrentSession() {
        return currentSession;
    }

    public QBRTCClient getRTCClient() {
        // The session callbacks and the camera handler are attached when the client is first
        // created, and again after endRTCClient has detached the callbacks and cleared rtcClient.
        if (rtcClient == null) {
            rtcClient = QBRTCClient.getInstance(MyApplication.getInstance());
            rtcClient.addSessionCallbacksListener((QBManager) getInstance());
            rtcClient.setCameraErrorHendler(new RTCCameraEventsHandler());
        }
        return rtcClient;
    }

    @DebugLog
    public void setCurrentSession(QBRTCSession newSession) {
        currentSession = newSession;
        if (currentSession != null) {
            addSessionCallbacksListener((QBManager) getInstance());
        }
    }

    /**
     * No-op when no session is current, so callers need not check first.
     */
    public void addSessionCallbacksListener(QBRTCSessionConnectionCallbacks callback) {
        if (getCurrentSession() != null) {
            getCurrentSession().addSessionCallbacksListener(callback);
        }
    }

    @DebugLog
    public void logout(String event) {
        if (roulettePairingSocket != null) {
            Crashlytics.log(Log.DEBUG, "FUCK", "--->QBManager logout: " + event);
            try {
                roulettePairingSocket.disconnect();
                roulettePairingSocket.off();
                roulettePairingSocket.close();
                roulettePairingSocket = null;
            } catch (Exception e) {
                Crashlytics.log(Log.DEBUG, TAG, "--->Close roulettePairingSocket Error ");
                Crashlytics.logException(e);
            }
        }
        if (rouletteChatSocket != null) {
            try {
                rouletteChatSocket.disconnect();
                rouletteChatSocket.off();
                rouletteChatSocket.close();
                rouletteChatSocket = null;
            } catch (Exception e) {
                Crashlytics.log(Log.DEBUG, TAG, "--->Close rouletteChatSocket Error ");
                Crashlytics.logException(e);
            }
        }
        loggedUserParingJSON = null;
        Crashlytics.log(Log.DEBUG, "QB", "--->QBManager MAKING INSTANCE NULL!!");
        instance = null;
    }

    public void stopPairing() {
        // Emits disconnect carrying the same payload that start_pairing sent, then disconnects the
        // socket and removes the pairing listeners. Any exception, including one from a null
        // socket, is swallowed and the remaining steps are skipped.
        try {
            roulettePairingSocket.emit("disconnect", loggedUserParingJSON);
            roulettePairingSocket.disconnect();
            offEvents();
            roulettePairingSocket = null;
        } catch (Exception e) {}
    }

    public boolean isCameraUsebyApp() {
        // Clears the call fragment, then probes the cameras by opening and releasing each one,
        // highest index first. Any exception returns true, whether from a camera held elsewhere or
        // from a missing activity or fragment. It returns false when every open succeeded, which
        // includes a device that reports zero cameras.
        Camera cam = null;
        int nc = -1;
        try {
            if (LoggedInActivity.INSTANCE.getRouletteExternalFragment().getCallFragment() != null) {
                LoggedInActivity.INSTANCE.getRouletteExternalFragment().getCallFragment().clearFragmentCall();
            }
            nc = Camera.getNumberOfCameras();
            for (int i = nc - 1; i >= 0; i--) {
                cam = Camera.open(i);
                if (cam != null) {
                    cam.stopPreview();
                    cam.release();
                }
            }
            return false;
        } catch (Exception e) {
            Crashlytics.log(Log.DEBUG, TAG, "--->isCameraUsebyApp cam " + nc + " error:" + e);
            return true;
        }
    }

    public void startPairing() {
        // There are three paths. Unmet pairing conditions skip the call. A busy camera makes the
        // whole method run again after 500 ms on a new Timer, re-checking the conditions each
        // time. Otherwise the spinning screen is shown and pairing starts or restarts on the
        // socket.
        if (!assertPairingConditions()) {
            Crashlytics.log(Log.DEBUG, TAG, "--->startPairing omitido");
        } else if (isCameraUsebyApp()) {
            (new Timer()).schedule(new TimerTask() {
                @Override
                public void run() {
                    startPairing();
                    Crashlytics.log(Log.DEBUG, TAG, "--->isCameraUsebyApp");
                }
            }, 500);
            Crashlytics.log(Log.DEBUG, TAG, "--->startPairing omitido (camara no disponible)");
        } else {

            // Posted to the UI thread, so the screen switch can land after the socket work below
            // has already started.
            LoggedInActivity.INSTANCE.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        LoggedInActivity.INSTANCE.getRouletteExternalFragment();
                        RouletteExternalFragment.moveToSpinningLollipopFragment(false);
                    } catch (Exception e) {
                        Crashlytics.log(Log.DEBUG, TAG, "--->startPairing cambio a xupeta fallido: " + e);
                    }
                }
            });

            // While a socket is still connecting, its own connect listener will emit
            // start_pairing, so returning here avoids a second emit; the analytics screen report
            // below is skipped as well.
            if (isConnecting() && roulettePairingSocket != null) {
                Crashlytics.log(Log.DEBUG, TAG, "--->startPairing omitido (ya estamos conectando el socket)");
                return;
            } else {
                try {
                    if (loggedUserParingJSON == null) {
                        loggedUserParingJSON = new JSONObject();
                        synchronized (loggedUserParingJSON) {
                            loggedUserParingJSON.put("idQB", PreferencesHelper.readString(MyApplication.getContext(), "id_quickblox", ""));
                            loggedUserParingJSON.put("typeDevice", "android");
                            loggedUserParingJSON.put("enabledChat", true);
                            loggedUserParingJSON.put("lat", PreferencesHelper.readDouble(MyApplication.getContext(), "lat", 0.0));
                            loggedUserParingJSON.put("lon", PreferencesHelper.readDouble(MyApplication.getContext(), "lon", 0.0));
                        }
                    }

                    // A new socket replaces a disconnected one, which is closed, and gets its
                    // listeners before connect, so the connect event is not missed. An already
                    // connected socket gets its listeners anew and emits start_pairing directly.
                    if (roulettePairingSocket == null || !roulettePairingSocket.connected()) {
                        Crashlytics.log(Log.DEBUG, TAG, "--->roulettePairingSocket created to https://pairing.example");

                        // The stale socket is closed before the field is overwritten, so its
                        // connection is not left open.
                        if (roulettePairingSocket != null) {
                            roulettePairingSocket.close();
                        }
                        roulettePairingSocket = IO.socket("https://pairing.example");

                        setUpRoulettePairingSocketEvents();

                        roulettePairingSocket.connect();
                    } else {
                        // offEvents runs first so each listener is registered only once. The
                        // connect listener is also rebuilt around the current payload.
                        offEvents();
                        setUpRoulettePairingSocketEvents();
                        // Pairing state is set before the emit, matching what
                        // RouletteEventConnectListener does on a fresh connection.
                        getInstance().setPairing();
                        roulettePairingSocket.emit("start_pairing", loggedUserParingJSON);
                    }

                } catch (org.json.JSONException je) {
                    Crashlytics.log(Log.WARN, TAG, "--->Error de JSONException: " + je.toString());
                } catch (java.net.URISyntaxException e) {
                    Crashlytics.log(Log.WARN, TAG, "--->Error de url: https://pairing.example");
                }
                // Only a search with a non-private opponent is reported as the roulette search
                // screen.
                if (!getInstance().isCurrentOpponentPrivate()) {
                    MyApplication.getInstance().reportNewScreenToAnalytics("Ruleta -> Buscando oponente");
                }
            }
        }
    }

    @DebugLog
    private void setUpRoulettePairingSocketEvents() {
        if (roulettePairingSocket != null) {
            roulettePairingSocket
                    .on(Socket.EVENT_CONNECT, new RouletteEventConnectListener(loggedUserParingJSON))
                    .on(Socket.EVENT_CONNECTING, new RouletteEventConnectingListener())
                    .on(Socket.EVENT_CONNECT_TIMEOUT, new RouletteEventConnectTimeoutListener())
                    .on(EVENT_RECEIVE_AMIGUITO, new RouletteAmiguitoListener(getInstance()))
                    .on(EVENT_INCOMPATIBLE, new RouletteIncompatiblesListener())
                    .on(Socket.EVENT_ERROR, new RouletteEventConnectError())
                    .on(Socket.EVENT_CONNECT_ERROR, new RouletteEventConnectError());
            QBManagerStrategy.addFlavorSocketEvents(roulettePairingSocket);
        }
    }

    /**
     * Removes exactly the seven event names registered above and leaves the socket connected.
     */
    public void offEvents() {
        if (roulettePairingSocket != null) {
            roulettePairingSocket.off(Socket.EVENT_CONNECT)
                    .off(Socket.EVENT_CONNECTING)
                    .off(Socket.EVENT_CONNECT_TIMEOUT)
                    .off(EVENT_RECEIVE_AMIGUITO)
                    .off(EVENT_INCOMPATIBLE)
                    .off(Socket.EVENT_ERROR)
                    .off(Socket.EVENT_CONNECT_ERROR);
        }
    }

    @DebugLog
    public void waitForPrivateCallResponse(final LollipopUserItem opponentUserParam, int prevTab, Runnable uiCallback) {
        JSONObject privateCallOpponentJson = new JSONObject();
        try {
            privateCallOpponentJson.put("_id", opponentUserParam.userMongoID);
            privateCallOpponentJson.put("qb_id", opponentUserParam.qbID);
            privateCallOpponentJson.put("name", opponentUserParam.name);
            privateCallOpponentJson.put("avatarURL", opponentUserParam.avatarURL);
            privateCallOpponentJson.put("private", true);
            privateCallOpponentJson.put("isCallStarter", false);
            privateCallOpponentJson.put("prevTab", prevTab);
            Crashlytics.log(Log.DEBUG, "CALLFRIEND", " waitResponse ---> " + privateCallOpponentJson.toString());
        } catch (JSONException e) {
            return;
        }
        // setOpponentJSON must come before setUpWaitingTimer, because that method sets no timer
        // when there is no opponent.
        setCalling();
        setOpponentJSON(privateCallOpponentJson);
        setUpWaitingTimer(true);
    }

    @DebugLog
    public void startPrivateCall(final LollipopUserItem opponentUserParam, int prevTab, Runnable uiCallback) {
        if (getInstance().getCurrentSession() != null) {
            // The two-argument endCall replaces the end-call callbacks with a single null entry,
            // so no follow-up work runs after this hang-up.
            getInstance().endCall("startPrivateCall", null);
            Crashlytics.log(Log.DEBUG, "CALL_TRACE", "--->aaa-closing prev calls");
        }
        JSONObject privateCallOpponentJson = new JSONObject();
        try {
            privateCallOpponentJson.put("_id", opponentUserParam.userMongoID);
            privateCallOpponentJson.put("qb_id", opponentUserParam.qbID);
            privateCallOpponentJson.put("name", opponentUserParam.name);
            privateCallOpponentJson.put("avatarURL", opponentUserParam.avatarURL);
            privateCallOpponentJson.put("private", true);
            privateCallOpponentJson.put("isCallStarter", true);
            privateCallOpponentJson.put("prevTab", prevTab);
        } catch (JSONException e) {
            return;
        }
        setOpponentJSON(privateCallOpponentJson);
        LoggedInActivity.INSTANCE.runOnUiThread(uiCallback);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Crashlytics.log(Log.DEBUG, "CALL_TRACE", "--->aaa-startCall");
                Map<String, String> myUserInfoToCall = new HashMap<>();

                myUserInfoToCall.put("PRIVATE_CALL_KEY", "true");
                // qbID must be numeric: startCall parses it with Integer.valueOf, and a
                // NumberFormatException lands in startCall's catch.
                startCall(opponentUserParam.qbID, myUserInfoToCall);
            }
        }).start();
    }

    @DebugLog
    final public void startCall(String opponentIDparam, Map<String, String> userInfoParam) {
        if (getInstance().getCurrentSession() != null) {
            getInstance().onReceiveIncorrectSession(getInstance().getCurrentSession(), ON_METHODS.ON_SESSION_WHEN_START_CALL);
        }
        try {
            final QBRTCSession newQbRtcSession = getInstance().getRTCClient().createNewSessionWithOpponents(
                    Collections.singletonList(Integer.valueOf(opponentIDparam)),
                    QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO);

            ((QBManager) getInstance()).setCurrentSession(newQbRtcSession);
            // Add call info
            ((QBRTCSession) getInstance().getCurrentSession()).getUserInfo().clear();
            ((QBRTCSession) getInstance().getCurrentSession()).getUserInfo().putAll(userInfoParam);
            // Set the call info (reason 1: this user starts the call)
            Bundle bundle = new Bundle();
            // The answering side uses reason 0 in onReceiveNewSession.
            bundle.putInt("start_conversation_reason", 1);
            bundle.putString("caller_name", getInstance().getOpponent().getName());
            bundle.putString("caller_location_string", getInstance().getOpponent().getLocation());
            bundle.putString("_id", getInstance().getOpponent().getId());
            bundle.putString("sender_avatar_url", getInstance().getOpponent().getPhoto());
            bundle.putBoolean("vip", getInstance().getOpponent().getVip());

            if (((QBRTCSession) getInstance().getCurrentSession()).getUserInfo() != null) {
                // Each user-info entry is copied under a UserInfo: prefix. For a private call,
                // {PRIVATE_CALL_KEY=true} becomes the bundle string UserInfo:PRIVATE_CALL_KEY with
                // value true.
                for (String key : ((QBRTCSession) getInstance().getCurrentSession()).getUserInfo().keySet()) {
                    bundle.putString("UserInfo:" + key, ((QBRTCSession) getInstance().getCurrentSession()).getUserInfo().get(key));
                }
            }
            opponentBundle = bundle;
            // The same map object is later passed to startCall, so the dialled session carries
            // exactly the entries copied into the bundle.
            final Map<String, String> finalUserInfo = ((QBRTCSession) getInstance().getCurrentSession()).getUserInfo();

            // Create Callback Listener
            Runnable callback = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Zeroed here, so a timing is reported only after onStartConnectToUser has
                        // recorded this call's start.
                        onStartConnectToUser = 0;
                        Crashlytics.log(Log.DEBUG, TAG, "--->Me toca llamar --> llamando");
                        newQbRtcSession.startCall(finalUserInfo);
                        Crashlytics.log(Log.DEBUG, TAG, "--->Me toca llamar --> llamado");
                        // The false flag only changes the timer's log label; the timeout still
                        // depends on whether the opponent is private. Calling state is set only
                        // after startCall returns, so a failed dial never enters calling state
                        // from here.
                        getInstance().setUpWaitingTimer(false);
                        getInstance().setCalling();
                    } catch (Exception e) {
                        Crashlytics.log(Log.DEBUG, TAG, "--->Me toca llamar --> ha fallado (thread-runnable): " + e);
                        // A private call is ended outright, while a roulette call moves on to the
                        // next partner.
                        if (getInstance().isCurrentOpponentPrivate()) {
                            getInstance().handleOpponentLeavingProperly(ON_METHODS.ON_ERROR);
                            getInstance().endCall("Error", null);
                        } else {
                            getInstance().nextPairing("Fallo Emitiendo LLAMADA");
                        }
                    }
                }
            };
            // Set the call
            ((QBManager) getInstance()).setCurrentSession(newQbRtcSession);
            // The call starts only when the fragment runs the callback. A missing fragment throws,
            // and the exception falls into the catch below.
            LoggedInActivity.INSTANCE.getRouletteExternalFragment().getCallFragment().setFragmentCall(bundle, callback);
        } catch (Exception e) {
            Crashlytics.log(Log.DEBUG, TAG, "--->Me toca llamar --> ha fallado (thread-session): " + e);
            if (getInstance().isCurrentOpponentPrivate()) {
                getInstance().handleOpponentLeavingProperly(ON_METHODS.ON_ERROR);
                getInstance().endCall("Error", null);
            } else {
                // The reason separates a vanished opponent, whose null would already have made the
                // bundle step throw, from a failed dial.
                getInstance().nextPairing(getInstance().getOpponent() == null ? "Opponent ha desaparecido" : "Fallo Emitiendo LLAMADA");
            }
        }
    }

    /**
     * Captures the opponent's id, privacy, name and timeout now, so the task can check later
     * whether the same opponent is still current. Without an opponent no timer is set. The task
     * acts only if the manager is still calling and not yet in a call, and its finally block
     * cancels the timer whatever happened.
     */
    public void setUpWaitingTimer(boolean isForPrivateCallDialUp) {
        if (getInstance().getOpponent() != null) {
            final String timerType = isForPrivateCallDialUp ? "Private Dial-up" : "Normal QB call";
            final String originalOpponentMongoID = getInstance().getOpponent().getId();
            final boolean originalOpponentIsPrivate = getInstance().isCurrentOpponentPrivate();
            // Private and roulette dial-ups use separate timeouts supplied by the manager.
            final long genericOrPrivateTimeout = originalOpponentIsPrivate ? getInstance().getTimeoutPrivateDialup() : getInstance().getTimeoutNonPrivateDialup();
            final String opponentName = getInstance().getOpponent().getName();
            setWaitingResponseCallTimer(new Timer());
            try {
                getWaitingResponseCallTimer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            Crashlytics.log(Log.DEBUG, TAG, "--->waitingResponseCallTimer (" + timerType + ") firing. flags->calling: " + getInstance().isCalling() + " incall: " + getInstance().isCall());
                            if (getInstance().isCalling() && !getInstance().isCall()) {

                                Crashlytics.log(Log.DEBUG, TAG, "--->Setting calling flag false (waitingResponseCallTimer fired)");

                                // For a private call, the no-answer toast appears only if the same
                                // private opponent is still current and item 2 is shown. The end
                                // signal is sent for the captured id in every case.
                                if (originalOpponentIsPrivate) {

                                    if (getInstance().isCurrentOpponentPrivate() && originalOpponentMongoID.equals(getInstance().getOpponent().getId())) {

                                        if (LoggedInActivity.INSTANCE.getCurrentItem() == 2) {
                                            LoggedInActivity.INSTANCE.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(LoggedInActivity.INSTANCE, LoggedInActivity.INSTANCE.getString(R.string.no_answer), Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    }
                                    // The reason starts with the phrase that
                                    // handlePrivateCallEndSignal checks with contains, so a
                                    // timeout suppresses its opponent-left toast.
                                    getInstance().handlePrivateCallEndSignal(originalOpponentMongoID, "Me toca llamar privado (" + opponentName + "), pero no ha sido respondida a tiempo");
                                } else {

                                    try {
                                        // For a roulette call, re-pairing happens only if the
                                        // opponent is unchanged. Example: the timer is armed for
                                        // id A; if pairing has already moved to B by firing time,
                                        // the task just logs.
                                        if (getInstance().getOpponent() != null && getInstance().getOpponent().getId().equals(originalOpponentMongoID)) {
                                            Crashlytics.log(Log.DEBUG, TAG, "--->waitingResponseCallTimer ->endCall");
                                            getInstance().nextPairing("Me toca llamar ruleta (" + opponentName + "), pero no ha sido respondida a tiempo");
                                        } else {
                                            Crashlytics.log(Log.DEBUG, TAG, "--->waitingResponseCallTimer ->nothing 3");
                                            Crashlytics.log(Log.DEBUG, TAG, "Me toca llamar --> contestada");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                            } else {
                                Crashlytics.log(Log.DEBUG, TAG, "--->waitingResponseCallTimer (" + timerType + ") not needed");
                            }
                        } catch (Exception e) {
                        } finally {
                            cancelTimerIfNeeded(getWaitingResponseCallTimer());
                        }
                    }
                }, genericOrPrivateTimeout);
            } catch (Exception e) {
            }
            Crashlytics.log(Log.DEBUG, TAG, "--->waitingResponseCallTimer (" + timerType + ") waiting");
        }
    }

    @DebugLog
    public void handlePrivateCallEndSignal(final String opponentMongoIdParam, final String hangUpReason) {
        if (LoggedInActivity.INSTANCE != null) {
            if (getOpponent() != null && (opponentMongoIdParam == null || getOpponent().getId().equals(opponentMongoIdParam))) {
                if (!getOpponent().isCallStarter()) {
                    if (!hangUpReason.contains("Me toca llamar")) {
                        Crashlytics.log(Log.DEBUG, TAG, "--->handlePrivateCallEndSignal ->Opponent Left Toast Showing");
                        callOpponentLeftToast(ON_METHODS.ON_RECEIVE_HANG_UP_FROM_USER);
                    }
                }
                // Read before endCall below, which resets the opponent.
                final int prevTab = getOpponent().getPrevTab();

                if (LoggedInActivity.INSTANCE.getCurrentItem() == 2) {
                    LoggedInActivity.INSTANCE.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoggedInActivity.INSTANCE.setCurrentItem(prevTab, false);
                        }
                    });
                }
                endCall(hangUpReason);
            } else if (getOpponent() == null
                    && opponentMongoIdParam != null
                    && LoggedInActivity.INSTANCE.isIncomingCallDialogShowing()
                    && LoggedInActivity.INSTANCE.getIncomingCallDialog().getCallerMongoID().equals(opponentMongoIdParam)) {

                LoggedInActivity.INSTANCE.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Crashlytics.log(Log.DEBUG, TAG, "--->handlePrivateCallEndSignal ->Dismiss incoming call dialog");
                        LoggedInActivity.INSTANCE.dismissIncomingCallDialogAndShowMissedCallToast();
                    }
                });
            } else {
                Crashlytics.log(Log.DEBUG, TAG, "--->handlePrivateCallEndSignal ->Cant dismiss incoming call dialog (" + LoggedInActivity.INSTANCE.getClass().getSimpleName() + ")");
            }
        }
    }

    /**
     * Synchronized against this manager's other synchronized methods. It replaces the end-call
     * callbacks with just this one (a null callback starts a thread that does nothing), hangs up
     * with hangup_reason when a session exists, detaches from the client and runs the callback on
     * its own thread. It then records a private opponent, posts the screen change, and resets the
     * opponent and the state to idle.
     */
    public synchronized void endCall(String hangUpReason, Runnable callback) {
        getEndCallCallbacks().clear();
        getEndCallCallbacks().add(callback);
        if (getCurrentSession() != null) {
            Map<String, String> infoMap = new HashMap<>();
            infoMap.put("hangup_reason", hangUpReason);
            getCurrentSession().hangUp(infoMap);
            endRTCClient();
            runEndCallCallbacks();
        } else {
            endRTCClient();
            runEndCallCallbacks();
        }
        // Must be recorded before resetOpponent below, because the posted runnable runs later and
        // reads it after the opponent is gone.
        if (isCurrentOpponentPrivate()) {
            oldPrivateOpponent = getOpponent();
        }
        LoggedInActivity.INSTANCE.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (oldPrivateOpponent != null && oldPrivateOpponent.getPrivate()) {
                    // Private Call
                    try {
                        LoggedInActivity.INSTANCE.getRouletteExternalFragment().getSpinningLollipopFragment().startRouletteWaitingUI();
                        LoggedInActivity.INSTANCE.getRouletteExternalFragment().lockSwipeConversation(false);
                    } catch (Exception e) {
                    }
                } else {
                    // Roulette Call
                    LoggedInActivity.INSTANCE.getRouletteExternalFragment();
                    // The flag reflects currentSession when the runnable runs, not when endCall
                    // started.
                    RouletteExternalFragment.moveToSpinningLollipopFragment((getCurrentSession() != null) ? true : false);
                }
            }
        });

        resetOpponent();
        resetSemaphores();

    }

    /**
     * Starts each callback on a new thread, so endCall, which holds the lock, does not wait for
     * them; a failure to start one is ignored.
     */
    private void runEndCallCallbacks() {
        if (getEndCallCallbacks() != null) {
            for (Runnable callback : getEndCallCallbacks()) {
                try {
                    new Thread(callback).start();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Only this manager's session callbacks are removed; rtcClient is cleared so that the next
     * getRTCClient attaches them again. A ConcurrentModificationException during removal is
     * logged and not rethrown.
     */
    @Deprecated
    private synchronized void endRTCClient() {
        if (rtcClient != null) {
            try {
                rtcClient.removeSessionsCallbacksListener(this);
            } catch (ConcurrentModificationException cme) {
                Crashlytics.log(Log.DEBUG, TAG, "--->endRTCClient: " + cme);
            }
            rtcClient = null;
        }
    }

    /**
     * Creates the chat socket and connects it. Both the connect and the reconnect events emit
     * joinChatRoom with dataToChat, so the room is joined again after every reconnect. The message
     * listener keeps the activity and fragment manager that were current at creation time.
     */
    public static void initChatSocket(JSONObject dataToChat) {
        try {
            rouletteChatSocket = IO.socket("https://messaging.example");
            Log.d(TAG, "--->initChatSocket: https://messaging.example");
            rouletteChatSocket
                    .on(Socket.EVENT_CONNECT, new ChatEventConnectListener(dataToChat))
                    .on("newMessage", new ChatNewMessageListener(LoggedInActivity.INSTANCE, LoggedInActivity.INSTANCE.getSupportFragmentManager(), LoggedInActivity.INSTANCE))
                    .on(Socket.EVENT_CONNECT_ERROR, new ChatEventConnectErrorListener())
                    .on(Socket.EVENT_ERROR, new ChatEventConnectErrorListener())
                    .on(Socket.EVENT_CONNECT_TIMEOUT, new ChatEventConnectTimeoutListener())
                    .on(Socket.EVENT_RECONNECT, new ChatEventConnectListener(dataToChat))
                    .on(Socket.EVENT_DISCONNECT, new ChatEventDisconnectListener());
        } catch (java.net.URISyntaxException e) {
            e.printStackTrace();
        }
        rouletteChatSocket.connect();
    }

    /**
     * Rejects on a background thread, sending back the session's own user info. It then clears the
     * current session even when the rejection failed or there was no session.
     */
    public void reject() {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (getCurrentSession() != null) {
                            getCurrentSession().rejectCall(getCurrentSession().getUserInfo());
                        }
                    } catch (Exception e) {}
                    setCurrentSession(null);
                }
            }).start();
        } catch (Exception e) {
            Crashlytics.log(Log.DEBUG, "QUICKBLOX", e.toString());
        }
    }

    @Deprecated
    public void setOpponentJSON(JSONObject newOpponent) {
        setOpponent(newOpponent);
    }

    @Deprecated
    public String getOpponentMongoId() {
        return getOpponent().getId();
    }

    public static Bundle getOpponentBundle() {
        return opponentBundle;
    }

    /**
     * Returns true when the caller should ignore the event, and a null session counts as handled.
     * If the app is in the background or off item 2, the event is dropped; for the two new-session
     * methods only, the session is also rejected on a background thread with method.toString() as
     * hangup_reason. A current session from another caller leads to the same rejection and true.
     * Otherwise the result is false.
     */
    public boolean onReceiveIncorrectSession(final Object sessionParamObj, final ON_METHODS method) {
        if (sessionParamObj == null) {
            return true;
        }
        final QBRTCSession sessionParam = ((QBRTCSession) sessionParamObj);
        try {
            // Okay: if RouletteExternalFragment is gone, its because activity is in background
            if (!LoggedInActivity.isActivityInForeground() || LoggedInActivity.INSTANCE.getCurrentItem() != 2) {
                Crashlytics.log(Log.DEBUG, "QUICKBLOX", "--->Me lleg\u00f3 un evento de sesion estando fuera de la ruleta (" + method + ")");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Other methods fall to default: the event is filtered out but the
                            // session is left alone.
                            switch (method) {
                                case ON_RECEIVE_NEW_SESSION_INCORRECT_CALLER:
                                case ON_RECEIVE_NEW_SESSION_BACKGROUND:
                                    Map<String, String> infoMap = new HashMap<>();
                                    infoMap.put("hangup_reason", method.toString());
                                    sessionParam.rejectCall(infoMap);
                                    break;

                                default:
                                    break;
                            }
                        } catch (Exception kke) {
                            Crashlytics.log(Log.DEBUG, "QUICKBLOX", "--->Error haciendo reject de la llamada (" + method + ")");
                        }
                    }
                }).start();
                return true;
            }
        } catch (Exception e1) {}
        try {
            // Caller ids are compared as int values, because != on two Integer objects would
            // compare identity. Example: current caller 10 and event caller 12 give a rejection
            // and true; 10 and 10 give false.
            if (getCurrentSession() != null && getCurrentSession().getCallerID().intValue() != sessionParam.getCallerID().intValue()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            switch (method) {
                                case ON_RECEIVE_NEW_SESSION_INCORRECT_CALLER:
                                case ON_RECEIVE_NEW_SESSION_BACKGROUND:
                                    Map<String, String> infoMap = new HashMap<>();
                                    infoMap.put("hangup_reason", method.toString());
                                    sessionParam.rejectCall(infoMap);
                                    break;

                                default:
                                    break;
                            }
                        } catch (Exception kke) {
                            Crashlytics.log(Log.DEBUG, "QUICKBLOX", "--->Error haciendo reject de la llamada (" + method + ")");
                        }
                    }
                }).start();
                Crashlytics.log(Log.DEBUG, "FUCK", "--->Colgue la session incorrecta: (inCall:" + getInstance().isCall() + " - calling:" + getInstance().isCalling() + " - opponent:" + (getOpponent() != null ? getOpponent().getName() : "NULL") + ")");
                return true;
            }
        } catch (Exception e2) {
        }
        return false;
    }

    @DebugLog
    public void onReceiveNewSession(final QBRTCSession sessionParam) {
        Crashlytics.log(Log.INFO, "QUICKBLOX", "--->onReceiveNewSession");
        if (!LoggedInActivity.isActivityInForeground()) {
            // User is in background from us
            onReceiveIncorrectSession(sessionParam, ON_METHODS.ON_RECEIVE_NEW_SESSION_BACKGROUND);
        } else if (getCurrentSession() != null
                && getCurrentSession().getCallerID().intValue() != sessionParam.getCallerID().intValue()) {
            // User is already on a call
            onReceiveIncorrectSession(sessionParam, ON_METHODS.ON_RECEIVE_NEW_SESSION_INCORRECT_CALLER);
        } else if (getOpponent() == null) {
            // User does not have anyone to be paired with
            onReceiveIncorrectSession(sessionParam, ON_METHODS.ON_RECEIVE_NEW_SESSION_INCORRECT_CALLER);
        } else {
            // Okay, onReceiveNewSession is for the correct reason
            try {
                Crashlytics.log(Log.DEBUG, "QUICKBLOX", "--->Me toca recibir una llamada --> recibida");
                Crashlytics.log(Log.DEBUG, "QUICKBLOX", "--->Recibiendo LLAMADA (onReceiveNewSession)");

                QBRTCSession.QBRTCSessionState sessionParamState = sessionParam.getState();
                // A null state passes. ACTIVE, NEW and GATHERING sessions are taken, and any other
                // state is only logged.
                if (sessionParamState != null
                        && !sessionParamState.equals(QBRTCSession.QBRTCSessionState.QB_RTC_SESSION_ACTIVE)
                        && !sessionParamState.equals(QBRTCSession.QBRTCSessionState.QB_RTC_SESSION_NEW)
                        && !sessionParamState.equals(QBRTCSession.QBRTCSessionState.QB_RTC_SESSION_GATHERING)) {
                    // Session state is not what we propused
                    Crashlytics.log(Log.DEBUG, "QUICKBLOX", "Me toca recibir una llamada --> QBRTCSessionState discarted");
                } else {
                    // Set current call session.
                    ((QBManager) getInstance()).setCurrentSession(sessionParam);

                    Crashlytics.log(Log.DEBUG, "FUCK", "--->AUDIO startReceiveCall initAudioManager()");
                    // Audio is initialised before the fragment shows the call.
                    LoggedInActivity.INSTANCE.initAudioManager();
                    LoggedInActivity.INSTANCE.audioManager.init();
                    Bundle bundle = new Bundle();

                    // Reason 0: this user accepts an incoming call
                    bundle.putInt("start_conversation_reason", 0);
                    bundle.putString("caller_name", getOpponent().getName());
                    bundle.putString("caller_location_string", getOpponent().getLocation());
                    bundle.putString("_id", getOpponent().getId());
                    bundle.putString("sender_avatar_url", getOpponent().getPhoto());
                    bundle.putBoolean("vip", getOpponent().getVip());

                    // Get user Info
                    if (sessionParam.getUserInfo() != null) {
                        for (String key : sessionParam.getUserInfo().keySet()) {
                            bundle.putString("UserInfo:" + key, sessionParam.getUserInfo().get(key));
                        }
                    }

                    opponentBundle = bundle;

                    // Create Callback Listener
                    Runnable callback = new Runnable() {
                        @Override
                        public void run() {
                            onStartConnectToUser = 0;
                            try {
                                // Accepts with the session's own user info. On failure the session
                                // is rejected and pairing moves on.
                                getCurrentSession().acceptCall(((QBManager) QBManager.getInstance()).getCurrentSession().getUserInfo());
                                Crashlytics.log(Log.DEBUG, "QUICKBLOX", "Me toca recibir una llamada --> aceptada");
                            } catch (Exception e) {
                                Crashlytics.log(Log.DEBUG, "QUICKBLOX", "Me toca recibir una llamada --> ha fallado (thread): " + e);
                                reject();
                                nextPairing("Fallo aceptando LLAMADA");
                            }
                        }
                    };
                    // Set the call
                    LoggedInActivity.INSTANCE.getRouletteExternalFragment().getCallFragment().setFragmentCall(bundle, callback);
                }
            } catch (Exception e) {
                Crashlytics.log(Log.DEBUG, "QUICKBLOX", "Me toca recibir una llamada --> ha fallado (method): " + e);
                // Any failure while preparing, such as a missing fragment or opponent, rejects the
                // session and moves on to the next partner.
                reject();
                nextPairing("Fallo Recibiendo LLAMADA ");
            }
        }
    }

    @DebugLog
    public void onUserNotAnswer(QBRTCSession sessionParam, Integer userID) {
        if (!onReceiveIncorrectSession(sessionParam, ON_METHODS.ON_USER_NOT_ANSWER)) {
            Crashlytics.log(Log.DEBUG, TAG, "--->Me toca llamar --> no contesta");
            handleOpponentLeavingProperly(ON_METHODS.ON_USER_NOT_ANSWER);
        }
    }

    @DebugLog
    public void onCallRejectByUser(QBRTCSession sessionParam, Integer userID, Map<String, String> userInfo) {
        if (!onReceiveIncorrectSession(sessionParam, ON_METHODS.ON_CALL_REJECT_BY_USER)) {
            Crashlytics.log(Log.DEBUG, TAG, "--->Me toca llamar --> rechazada");
            handleOpponentLeavingProperly(ON_METHODS.ON_CALL_REJECT_BY_USER);
        }
    }

    @DebugLog
    public void onCallAcceptByUser(QBRTCSession session, Integer userId, Map<String, String> userInfo) {
        // Acceptance is only logged; the call goes live in onStartConnectToUser and
        // onConnectedToUser.
        if (!onReceiveIncorrectSession(session, ON_METHODS.ON_CALL_ACCEPT_BY_USER)) {
            if (getInstance().getOpponent() == null) {
                Crashlytics.log(Log.DEBUG, TAG, "--->Me toca llamar --> llamada aceptada pero opponente perdido");
            } else {
                Crashlytics.log(Log.DEBUG, TAG, "--->Me toca llamar --> aceptada");
            }
        }
    }

    @DebugLog
    public void onReceiveHangUpFromUser(QBRTCSession sessionParam, Integer userID, Map<String, String> userInfo) {
        if (!onReceiveIncorrectSession(sessionParam, ON_METHODS.ON_RECEIVE_HANG_UP_FROM_USER)) {
            handleOpponentLeavingProperly(ON_METHODS.ON_RECEIVE_HANG_UP_FROM_USER);
        }
    }

    /**
     * For a private call, the end signal is sent for the current opponent with the reason followed
     * by " Private", and a camera error also hangs up the session with a Camera error reason. A
     * toast follows if an opponent is still set on item 2, and all three wait timers are
     * cancelled. For a roulette call, only callOpponentLeftToast runs.
     */
    public void handleOpponentLeavingProperly(ON_METHODS reason) {
        Crashlytics.log(Log.DEBUG, TAG, "--->handleOpponentLeavingProperly " + reason);
        if (isCurrentOpponentPrivate()) {
            // Private Call
            handlePrivateCallEndSignal(getOpponent().getId(), reason + " Private");
            if (ON_METHODS.ON_CAMERA_ERROR.equals(reason)) {
                try {
                    // End call with custom hang up
                    Map<String, String> infoMap = new HashMap<>();
                    infoMap.put("hangup_reason", "Camera error");
                    ((QBManager) getInstance()).getCurrentSession().hangUp(infoMap);
                } catch (Exception kke) {
                }
            }
            if (getOpponent() != null && LoggedInActivity.INSTANCE != null && LoggedInActivity.INSTANCE.getCurrentItem() == 2) {
                final String opponentName = getOpponent().getName();
                LoggedInActivity.INSTANCE.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(LoggedInActivity.INSTANCE, LoggedInActivity.INSTANCE.getString(R.string.opponentname_left, opponentName), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            cancelTimerIfNeeded(getWaitingReceiveCallTimer());
            cancelTimerIfNeeded(getWaitingResponseCallTimer());
            cancelTimerIfNeeded(getOnConnectedToUserWaitTimer());
        } else {
            // Roulette Call
            callOpponentLeftToast(reason);
        }
    }

    @DebugLog
    public void onUserNoActions(QBRTCSession sessionParam, Integer integer) {
        if (!onReceiveIncorrectSession(sessionParam, ON_METHODS.ON_USER_NO_ACTIONS)) {
            handleOpponentLeavingProperly(ON_METHODS.ON_USER_NO_ACTIONS);
        }
    }

    /**
     * Filters the event through onReceiveIncorrectSession; no further action follows either way.
     */
    public void onSessionStartClose(QBRTCSession sessionParam) {
        if (onReceiveIncorrectSession(sessionParam, ON_METHODS.ON_SESSION_CLOSING)) {

        }
    }

    /**
     * Only logged; the teardown after a call is done in RTCCameraEventsHandler.onCameraClosed.
     */
    @DebugLog
    public void onSessionClosed(QBRTCSession sessionparam) {
        Crashlytics.log(Log.INFO, "QUICKBLOX", "--->onSessionClosed");
    }

    /**
     * Returns the manager to idle state.
     */
    private void resetSemaphores() {
        setIdle();
    }

    /**
     * Drops the session reference without touching its listeners or the client.
     */
    public void resetSession() {
        currentSession = null;
    }

    @DebugLog
    public void onStartConnectToUser(QBRTCSession sessionParam, Integer integer) {

        Crashlytics.log(Log.WARN, "FUCK", "--->onStartConnectToUser se llama?");
        Crashlytics.log(Log.DEBUG, "QB_MOIA", "onStartConnectToUser");
        setCall();
        cancelTimerIfNeeded(getWaitingReceiveCallTimer());
        cancelTimerIfNeeded(getWaitingResponseCallTimer());
        startWaitingOnConnectedTimer();

        Crashlytics.log(Log.DEBUG, TAG, "--->Me toca *** una llamada --> conectando");
        LoggedInActivity.INSTANCE.getRouletteExternalFragment().setCallFragment();
        lockSwipeConversation();
        onStartConnectToUser = System.currentTimeMillis();
        getInstance().addSwipe();
    }

    @DebugLog
    public void onConnectedToUser(QBRTCSession sessionParam, Integer integer) {
        if (!onReceiveIncorrectSession(sessionParam, ON_METHODS.ON_SESSION_CLOSED)) {
            setCall();
            cancelTimerIfNeeded(getWaitingReceiveCallTimer());
            cancelTimerIfNeeded(getWaitingResponseCallTimer());
            cancelTimerIfNeeded(getOnConnectedToUserWaitTimer());

            Crashlytics.log(Log.DEBUG, TAG, "--->Me toca *** una llamada --> conectada");
            LoggedInActivity.INSTANCE.getRouletteExternalFragment().setCallFragment();
            lockSwipeConversation();
            // The preference defaults to true, so only an explicit false unchecks the toggle,
            // which is done on the UI thread.
            if (!PreferencesHelper.readBoolean(MyApplication.getContext(), "PREF_IS_CALL_AUDIO_VIA_LOUDSPEAKER", true)) {
                final Fragment fragment = LoggedInActivity.INSTANCE.getSupportFragmentManager().findFragmentByTag("conversation_call_fragment");
                if (fragment != null) {
                    LoggedInActivity.INSTANCE.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ((BaseConversationFragment) fragment).getLoudspeakerToggleButton().setChecked(false);
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            }

            if (getInstance().isCurrentOpponentPrivate()) {
                MyApplication.getInstance().reportNewScreenToAnalytics("Llamada Privada -> Conversaci\u00f3n");
            } else {
                MyApplication.getInstance().reportNewScreenToAnalytics("Ruleta -> Conversaci\u00f3n");
            }

            // Skipped when onStartConnectToUser never ran for this call. Example: connecting
            // recorded at 1000 ms and connected at 3500 ms reports 2500 ms.
            if (onStartConnectToUser > 0) {
                Tracker t = MyApplication.getInstance().getTracker(MyApplication.TrackerName.APP_TRACKER);
                t.send(new HitBuilders.TimingBuilder()
                        .setCategory(TAG)
                        .setValue(System.currentTimeMillis() - onStartConnectToUser)
                        .setVariable("ON_CONNECTED_TO_USER")
                        .setLabel("ON_CONNECTED_TO_USER")
                        .build());
            }
            consumeCreditsIfNeeded();

        }

    }

    /**
     * Runs the credit check only when the gender preference is exactly female or male; any other
     * value, including a different letter case, skips the task.
     */
    private void consumeCreditsIfNeeded() {

        String prefGender = RouletteSettingsManager.getInstance().getPreferenceGender();

        if (prefGender.equals("female") || prefGender.equals("male")) {
            CheckCreditTask task = new CheckCreditTask("roulette", null, false);
            task.execute();
        }
    }

    /**
     * This and the following connection-loss callbacks take no action. Teardown comes from the
     * hang-up callbacks, the wait timers and onCameraClosed.
     */
    @DebugLog
    public void onDisconnectedFromUser(QBRTCSession sessionParam, Integer integer) {
    }


    public void onConnectionClosedForUser(QBRTCSession sessionParam, Integer integer) {

    }

    @DebugLog
    public void onDisconnectedTimeoutFromUser(QBRTCSession sessionParam, Integer integer) {
    }

    @Override
    public void onConnectionFailedWithUser(QBRTCSession sessionParam, Integer integer) {

    }

    @Override
    public void onError(QBRTCSession sessionParam, QBRTCException e) {

    }

    @DebugLog
    private static void createSessionWithoutUser(final QBEntityCallback<QBSession> creatingSessionCallback) {
        createSession(new QBEntityCallback<QBSession>() {

            @DebugLog
            public void onSuccess(QBSession result, Bundle params) {
                creatingSessionCallback.onSuccess(result, params);
            }

            @DebugLog
            public void onError(QBResponseException responseException) {
                creatingSessionCallback.onError(responseException);
                Log.d(TAG, "Error creating session");
            }
        });
    }

    @DebugLog
    public static void createSession(QBEntityCallback<QBSession> callback) {
        QBAuth.createSession().performAsync(callback);
    }

    /**
     * Emits only while in a call and only when a chat socket exists; the caller supplies both the
     * event name and the payload.
     */
    public void sendMessageRoulette(String sendMessage, String mensaje) {
        if (isCall() && rouletteChatSocket != null) {
            rouletteChatSocket.emit(sendMessage, mensaje);
        }
    }

    /**
     * Cancels the receive timer when one is set; the reference itself is kept.
     */
    private static void cancelWaitingReceiveCallTimer() {
        if (getInstance().getWaitingReceiveCallTimer() != null) {
            getInstance().getWaitingReceiveCallTimer().cancel();
        }
    }

    /**
     * Registered on the client by getRTCClient. Camera errors and freezes end the call as a camera
     * error. A camera close that is not part of a camera switch is where the call is torn down and
     * the next step chosen.
     */
    private class RTCCameraEventsHandler implements CameraVideoCapturer.CameraEventsHandler {
        @DebugLog
        @Override
        public void onCameraError(String errorMessage) {
            Crashlytics.log(Log.ERROR, TAG, "--->onCameraError: " + errorMessage);
            handleOpponentLeavingProperly(ON_METHODS.ON_CAMERA_ERROR);
        }

        @Override
        public void onCameraDisconnected() {
            Crashlytics.log(Log.DEBUG, TAG, "CAMARA--->onCameraDisconnected ");
        }

        @DebugLog
        @Override
        public void onCameraFreezed(String errorMessage) {
            handleOpponentLeavingProperly(ON_METHODS.ON_CAMERA_ERROR);
            Crashlytics.log(Log.ERROR, TAG, "--->onCameraFreezed: " + errorMessage);
        }

        @Override
        public void onCameraOpening(String cameraName) {

            Crashlytics.log(Log.DEBUG, TAG, "CAMARA--->onCameraOpennning: " + cameraName);
        }

        /**
         * Overload that takes a camera index; it only logs.
         */
        public void onCameraOpening(int cameraId) {
            Crashlytics.log(Log.INFO, TAG, "--->onCameraOpening");
        }

        @Override
        public void onFirstFrameAvailable() {
            Crashlytics.log(Log.INFO, TAG, "--->onFirstFrameAvailable");
        }

        @Override
        public void onCameraClosed() {
            Crashlytics.log(Log.INFO, TAG, "--->onCameraClosed");
            Crashlytics.log(Log.DEBUG, TAG, "CAMARA--->onCameraClose switchCam: " + BaseConversationFragment.switchCam);
            if (BaseConversationFragment.switchCam) {
                Crashlytics.log(Log.DEBUG, "CAMARA", "--->Estamos cambiando camara");
                BaseConversationFragment.switchCam = false;
            } else {
                if (currentSession != null) {
                    Crashlytics.log(Log.DEBUG, "CAMARA", "--->Estamos cambiando de oponente");
                    getCurrentSession().removeSessionCallbacksListener((QBManager) getInstance());
                    getCurrentSession().removeVideoTrackCallbacksListener(BaseConversationFragment.INSTANCE);
                    endRTCClient();
                    setCurrentSession(null);
                    resetOpponent();
                    resetSemaphores();
                }
                if (LoggedInActivity.INSTANCE.getRouletteExternalFragment() != null
                        && LoggedInActivity.INSTANCE.getRouletteExternalFragment().getCallFragment() != null)
                    LoggedInActivity.INSTANCE.getRouletteExternalFragment().getCallFragment().clearFragmentCall();
                try {
                    // oldPrivateOpponent is set only by endCall, so this branch follows an ended
                    // private call; the field is cleared after use.
                    if (oldPrivateOpponent != null && oldPrivateOpponent.getPrivate()) {
                        LoggedInActivity.INSTANCE.getRouletteExternalFragment().showPrivateCallInterstitialIfNeeded();
                        FooterBannerActivity.prevTab = oldPrivateOpponent.getPrevTab();
                        LoggedInActivity.INSTANCE.setCurrentItem(FooterBannerActivity.prevTab);
                        oldPrivateOpponent = null;
                    } else {
                        // When the interstitial is shown, pairing is not restarted here.
                        if (!LoggedInActivity.INSTANCE.getRouletteExternalFragment().showRouletteInterstitialIfNeeded()) {
                            nextPairing("onSessionClosed");
                            LoggedInActivity.INSTANCE.getRouletteExternalFragment();
                            RouletteExternalFragment.moveToSpinningLollipopFragment(false);
                        }
                    }
                } catch (Exception e) {/* Exception on Ruleta Changed fragmentManager */
                    Crashlytics.log(Log.DEBUG, TAG, "onSessionClosed: " + e);
                }
            }

        }
    }

    /**
     * Uses a new Timer each time. After getTimeoutOnconnectedToUser it treats the silence as no
     * answer and moves to the next partner, unless onConnectedToUser has cancelled it.
     */
    private void startWaitingOnConnectedTimer() {
        setOnConnectedToUserWaitTimer(new Timer());
        try {
            getOnConnectedToUserWaitTimer().schedule(new TimerTask() {
                @Override
                public void run() {
                    Crashlytics.log(Log.DEBUG, TAG, "---> Trigger next Pairing for timeout onConnectedToUser");
                    handleOpponentLeavingProperly(ON_METHODS.ON_USER_NOT_ANSWER);
                    nextPairing("TIMEOUT TRIGGER ON CONNECTED TO USER");
                }
            }, getTimeoutOnconnectedToUser());
        } catch (Exception e) {
        }
    }

    /**
     * Private calls use the private lock. Roulette calls lock swiping and unlock after
     * getRouletteSwipeMinTime, through both a timer and a sleeping thread; the previous timer is
     * cancelled and the previous thread interrupted first. If any step throws, swiping is unlocked
     * so it does not stay locked.
     */
    private void lockSwipeConversation() {
        if (isCurrentOpponentPrivate()) {
            LoggedInActivity.INSTANCE.getRouletteExternalFragment().lockPrivateConversation();
        } else {
            cancelTimerIfNeeded(getLockSwipeConversationTimer());
            LoggedInActivity.INSTANCE.getRouletteExternalFragment().lockSwipeConversation(true);
            try {
                // Unlock swiping once the minimum roulette time has passed
                setLockSwipeConversationTimer(new Timer());
                getLockSwipeConversationTimer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (LoggedInActivity.INSTANCE != null
                                && LoggedInActivity.INSTANCE.getRouletteExternalFragment() != null) {
                            LoggedInActivity.INSTANCE.getRouletteExternalFragment().lockSwipeConversation(false);
                        }
                    }
                }, getRouletteSwipeMinTime());
                try {
                    // With no earlier thread, the interrupt throws a NullPointerException, which
                    // is caught.
                    lockSwipeConversationThread.interrupt();
                } catch (Exception e) {
                }
                LoggedInActivity.INSTANCE.getRouletteExternalFragment().lockSwipeConversation(true);
                lockSwipeConversationThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(getRouletteSwipeMinTime());
                        } catch (InterruptedException e) {
                        }
                        if (LoggedInActivity.INSTANCE != null
                                && LoggedInActivity.INSTANCE.getRouletteExternalFragment() != null) {
                            LoggedInActivity.INSTANCE.getRouletteExternalFragment().lockSwipeConversation(false);
                        }
                        lockSwipeConversationThread = null;
                    }
                });
                lockSwipeConversationThread.start();
            } catch (Exception e) {
                LoggedInActivity.INSTANCE.getRouletteExternalFragment().lockSwipeConversation(false);
            }
        }
    }

    @Override
    public boolean isCurrentCameraFront() {
        return false;
    }

    @Override
    public void switchCamera(@NotNull Runnable positiveCallback, @NotNull Runnable negativeCallback) {

    }

//CHAT

    private static class ChatEventDisconnectListener implements Emitter.Listener {

        /**
         * Only logs, using the first argument or a placeholder when there is none.
         */
        @Override
        public void call(Object... args) {
            Object arg = (args == null || args.length == 0 ? null : args[0]);
            Crashlytics.log(Log.ERROR, "FUCK", "--->CHAT EVENT_DISCONNECT: " + (arg == null ? "NULO" : arg.toString()));
        }
    }

    private static class ChatEventConnectTimeoutListener implements Emitter.Listener {

        @Override
        public void call(Object... args) {
            Object arg = (args == null || args.length == 0 ? null : args[0]);
            Crashlytics.log(Log.ERROR, "FUCK", "--->CHAT EVENT_CONNECT_TIMEOUT: " + (arg == null ? "NULO" : arg.toString()));
        }
    }

    /**
     * Used for both connect and reconnect, so the join is repeated after every reconnect; with
     * null data it only logs.
     */
    private static class ChatEventConnectListener implements Emitter.Listener {

        private final JSONObject dataToChat;

        public ChatEventConnectListener(JSONObject dataToChat) {
            this.dataToChat = dataToChat;
        }

        @Override
        public void call(Object... args) {
            Object arg = (args == null || args.length == 0 ? null : args[0]);
            if (dataToChat != null) {
                // Emits on the shared field rather than on the socket that fired the event.
                rouletteChatSocket.emit("joinChatRoom", dataToChat);
                Crashlytics.log(Log.DEBUG, "FUCK", "--->CHAT EVENT_CONNECT(Me estoy conectado emitiendo joinChatRoom): " + (arg == null ? "NULO" : arg.toString()));
            } else {
                Crashlytics.log(Log.DEBUG, "FUCK", "--->CHAT EVENT_CONNECT(Me estoy conectado sin emitir joinChatRoom): " + (arg == null ? "NULO" : arg.toString()));
            }
        }
    }

    private static class ChatEventConnectErrorListener implements Emitter.Listener {
        public ChatEventConnectErrorListener() {
        }

        @Override
        public void call(Object... args) {
            Object arg = (args == null || args.length == 0 ? null : args[0]);
        }
    }

    /**
     * Handles newMessage on the UI thread. It adds the body to the conversation fragment's chat
     * under the current opponent's id, and opens the chat window when the item-2 fragment reports
     * a call. With no conversation fragment, the message is dropped.
     */
    private static class ChatNewMessageListener implements Emitter.Listener {
        private final Activity activity;
        private final FragmentManager fragmentManager;
        private final LoggedInActivity loggedInActivity;

        public ChatNewMessageListener(Activity activity, FragmentManager fragmentManager, LoggedInActivity loggedInActivity) {
            this.activity = activity;
            this.fragmentManager = fragmentManager;
            this.loggedInActivity = loggedInActivity;
        }

        @Override
        public void call(final Object... arg) {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The first argument must be a JSONObject; the optString reads do not
                        // throw on missing keys.
                        JSONObject data = (JSONObject) arg[0];
                        String body = data.optString("body");
                        String nickname = data.optString("nickname");
                        String idChatRoom = data.optString("idChatRoom");
                        Fragment fragment = fragmentManager.findFragmentByTag("conversation_call_fragment");
                        if (fragment != null) {
                            ((BaseConversationFragment) fragment).addMessageToChatLayout(getInstance().getOpponent().getId(), body);
                            if (((RouletteExternalFragment) loggedInActivity.getItem(2)).isOnACall()) {
                                ((BaseConversationFragment) fragment).showChatWindow();
                            }
                        }
                    }
                });
            }

        }
    }

    /**
     * Handles both EVENT_ERROR and EVENT_CONNECT_ERROR. It closes and nulls the pairing socket so
     * the next startPairing builds a fresh one, then moves on with the error text as the reason.
     */
    private static class RouletteEventConnectError implements Emitter.Listener {
        @Override
        @DebugLog
        public void call(Object... arg) {
            Object argument = (arg == null || arg.length == 0 ? null : arg[0]);
            String readableError = "Socket.EVENT_ERROR: " + (argument == null ? "NULO" : argument.toString());
            Crashlytics.log(Log.ERROR, "FUCK", "--->" + readableError);

            if (roulettePairingSocket != null) {
                roulettePairingSocket.close();
                roulettePairingSocket = null;
            }
            getInstance().nextPairing(readableError);
        }
    }

    /**
     * Re-pairs without closing the socket; startPairing replaces the socket only if it is not
     * connected.
     */
    private static class RouletteEventConnectTimeoutListener implements Emitter.Listener {
        @Override
        public void call(Object... arg) {
            Crashlytics.log(Log.DEBUG, TAG, "pairing socket connect timeouts");
            getInstance().nextPairing("RouletteEventConnectTimeoutListener");
        }
    }

    /**
     * Holds the payload as it was when the listeners were registered. On connect it sets pairing
     * state and emits start_pairing on the shared field. If logout or an error has nulled that
     * field in the meantime, the NullPointerException is caught and logged.
     */
    private static class RouletteEventConnectListener implements Emitter.Listener {

        private final JSONObject loggedUserParingJSON;

        @DebugLog
        public RouletteEventConnectListener(JSONObject loggedUserParingJSON) {
            this.loggedUserParingJSON = loggedUserParingJSON;
        }

        @Override
        @DebugLog
        public void call(Object... arg) {
            try {
                Crashlytics.log(Log.DEBUG, TAG, "--->RouletteEventConnectListener->roulettePairingSocket.emit(start_pairing)->" + loggedUserParingJSON.toString());
                getInstance().setPairing();
                roulettePairingSocket.emit("start_pairing", loggedUserParingJSON);
            } catch (NullPointerException e) {
                Crashlytics.log(Log.DEBUG, TAG, "--->RouletteEventConnectListene roulettePairingSocket se ha nulleado");
            }
        }
    }

    /**
     * Non-static so that it reaches this manager's setConnecting; that state is what lets
     * startPairing skip a duplicate connect.
     */
    private class RouletteEventConnectingListener implements Emitter.Listener {
        @Override
        @DebugLog
        public void call(Object... arg) {
            setConnecting();
        }
    }

    /**
     * When countLocked is present, it shows the ban message with remainderTime (0 when absent),
     * flagged true only when countLocked is exactly 5. A missing countLocked makes get throw,
     * which is only logged. Either way the next pairing starts. Example: {countLocked: 5,
     * remainderTime: 60000} calls callBannedMessage(60000, true), while countLocked 3 gives false.
     */
    private static class RouletteIncompatiblesListener implements Emitter.Listener {
        @DebugLog
        @Override
        public void call(Object... arg) {
            try {
                JSONObject newOpponentJSONObject = (JSONObject) arg[0];
                if (newOpponentJSONObject.get("countLocked") != null) {
                    long time = newOpponentJSONObject.optLong("remainderTime");

                    if (LoggedInActivity.INSTANCE != null) {
                        if (newOpponentJSONObject.getInt("countLocked") == 5) {
                            LoggedInActivity.INSTANCE.callBannedMessage(time, true);
                        } else {
                            LoggedInActivity.INSTANCE.callBannedMessage(time, false);
                        }
                    }
                }
            } catch (Exception e) {
                Crashlytics.log(Log.DEBUG, TAG, "--->RouletteIncompatiblesListener Exception: " + e.getMessage());
                e.printStackTrace();
            }
            getInstance().nextPairing("RouletteIncompatiblesListener");
        }
    }

}
