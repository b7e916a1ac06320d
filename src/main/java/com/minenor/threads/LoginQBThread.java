/*
 * Signs a user into QuickBlox on a background thread, then into its chat service, and reports the
 * QuickBlox user id or a failure through QBLoginResult. Both login and password are derived from
 * the Mongo id. A user without a parsable QuickBlox id is signed up; otherwise the user is signed
 * in. Each of these is a blocking perform() call. Chat login is not started by runner but by the
 * session listener registered in the constructor, which reacts to the first session update. After
 * chat login succeeds, the id is sent through RequestManager on a separate thread before onSuccess
 * fires.
 */
package com.minenor.threads;

import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.minenor.managers.QBManager;
import com.minenor.managers.RequestManager;
import com.minenor.strategies.managers.QBStrategy;
import com.quickblox.auth.session.QBSession;
import com.quickblox.auth.session.QBSessionManager;
import com.quickblox.auth.session.QBSessionParameters;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBSignaling;
import com.quickblox.chat.QBWebRTCSignaling;
import com.quickblox.chat.listeners.QBVideoChatSignalingManagerListener;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.callbacks.QBRTCSessionEventsCallback;

import hugo.weaving.DebugLog;

public class LoginQBThread extends Thread{

    public static String TAG = LoginQBThread.class.getSimpleName();
    private String loggedUserMongoID;
    /**
     * Stays null when the constructor's parse fails, which runner treats as a user with no
     * QuickBlox id and sends to sign-up.
     */
    private Integer loggedUserQBID;
    private QBUser userToLogin;

    private QBLoginResult result;
    private QBChatService chatService;
    /**
     * Set by the session listener so that only the first session update starts a chat login.
     */
    private boolean success;


    /**
     * onSuccess receives the QuickBlox user id; onFail carries no detail. onSuccess is called from
     * a thread started inside the chat login callback, not from this thread.
     */
    public interface QBLoginResult{
        void onSuccess(int qb_id);
        void onFail();
    }

    @DebugLog
    public LoginQBThread(String loggedUserQBID, String loggedUserMongoID, QBLoginResult result) {
        this.loggedUserMongoID = loggedUserMongoID;
        this.result = result;
        userToLogin = new QBUser();

        try {
            // A null or non-numeric string such as "abc" throws here and is swallowed, leaving
            // loggedUserQBID null.
            this.loggedUserQBID = Integer.parseInt(loggedUserQBID);
        }catch (Exception ignored) {}
        chatService = QBChatService.getInstance();




        // Chat login is triggered only from this listener's onSessionUpdated, so the listener must
        // be registered before runner signs in or signs up.
        QBSessionManager.getInstance().addListener(sessionListener);
        success = false;

    }

    @Override
    public void run() {
        super.run();

        try {
            // Any exception from runner, including a QBResponseException from sign-in or sign-up,
            // reports onFail here. The chat login path reports its own outcome separately.
            runner();
        }catch (Exception e){
            result.onFail();
            Crashlytics.log(Log.DEBUG, TAG, e.getMessage());
        }
    }

    @DebugLog
    public void runner() throws Exception {

        // Without a Mongo id no credentials can be built, so this fails through run's catch.
        if (loggedUserMongoID == null )
            throw new Exception();

            userToLogin.setLogin(QBStrategy.getProperQBLoginFromMongoId(loggedUserMongoID));
            userToLogin.setPassword(QBStrategy.getProperQBPasswordFromMongoId(loggedUserMongoID));

            if (loggedUserQBID == null) {
                Crashlytics.log(Log.DEBUG, TAG, "--->" +getClass().getSimpleName() + " User has no QBID, going to Sign Up: " + userToLogin);
                signUp();
            }else {
                userToLogin.setId(loggedUserQBID);
                Crashlytics.log(Log.DEBUG, TAG, "--->" + getClass().getSimpleName() + " User already has a QBID, going to Sign In: " + userToLogin);
                // The id set above is overwritten with the session's user id when onSessionUpdated
                // fires.
                QBUsers.signIn(userToLogin).perform();
            }
    }

    @DebugLog
    private void signUp() throws QBResponseException{
        Crashlytics.log(Log.DEBUG, TAG, "--->INTENTANDO HACER SIGN UP:" + userToLogin);
        try {
            QBUsers.signUp(userToLogin).perform();
        } catch (QBResponseException e) {
            // 422: the user already exists, so sign in instead
            if(e.getHttpStatusCode() == 422){
                QBUsers.signIn(userToLogin).perform();
            }else throw e;
        }
    }

    @DebugLog
    private void loginChatService() {
        try {
            chatService = QBChatService.getInstance();
            // Asynchronous: this method returns at once, and the outcome arrives in one of the two
            // callbacks below. The catch covers only exceptions thrown while starting the login.
            chatService.login(userToLogin, new QBEntityCallback<QBUser>() {
                @DebugLog
                @Override
                public void onSuccess(QBUser qbUser, Bundle bundle) {
                    Crashlytics.log(Log.DEBUG, TAG, "Login en ChatService Correcto");
                    addSignalingToChatService();

                    // updateQbId runs on its own thread, and onSuccess is called only after it
                    // returns, so the caller hears of success after the id has been sent for the
                    // Mongo user.
                    Thread updateQbIdThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            RequestManager.getInstance().updateQbId(loggedUserMongoID, userToLogin.getId().toString());
                            result.onSuccess(userToLogin.getId());
                        }
                    });
                    updateQbIdThread.start();
                }

                @DebugLog
                @Override
                public void onError(QBResponseException e) {
                    Crashlytics.log(Log.DEBUG, TAG, "ChatService Incorrecto:" + e.getMessage());
                    result.onFail();
                }
            });
        }catch (Exception e){
            result.onFail();
            Crashlytics.log(Log.DEBUG, TAG, "Exception:" + e);
            e.printStackTrace();
        }
    }

    /**
     * Being a field initializer, it exists before the constructor body adds it to
     * QBSessionManager. Only onSessionUpdated acts; the other callbacks log or do nothing.
     */
    QBSessionManager.QBSessionListener sessionListener = new QBSessionManager.QBSessionListener() {
        @Override
        @DebugLog
        public void onSessionCreated(QBSession qbSession) {
            Crashlytics.log(Log.DEBUG, TAG, "Sesion Creada!:" + String.valueOf(userToLogin));
        }

        @Override
        @DebugLog
        public void onSessionUpdated(QBSessionParameters qbSessionParameters) {
            Crashlytics.log(Log.DEBUG, TAG, "PARAMETROS UPDATEADOS:" + String.valueOf(userToLogin));
            if(!success) {
                success = true;
                // Takes the user id from the session parameters. After a sign-up, this is where
                // the new id first reaches this class.
                userToLogin.setId(qbSessionParameters.getUserId());
                loginChatService();
            }
        }

        @Override
        @DebugLog
        public void onSessionRestored(QBSession qbSession) {
        }

        @Override
        @DebugLog
        public void onSessionExpired() {
        }

        @Override
        @DebugLog
        public void onSessionDeleted() {
        }
    };

    /**
     * Runs once per successful chat login. Signaling created on this device is ignored. Each
     * remote signaling is handed to the shared RTC client from QBManager, which then gets the
     * session event callbacks and is prepared to process calls.
     */
    private void addSignalingToChatService(){
        Crashlytics.log(Log.DEBUG, TAG, "AÑADIENDO SIGNALING!");
        chatService.getVideoChatWebRTCSignalingManager().addSignalingManagerListener(new QBVideoChatSignalingManagerListener() {
            @Override
            public void signalingCreated(QBSignaling qbSignaling, boolean createdLocally) {
                Crashlytics.log(Log.DEBUG, TAG, "signalingCreated - QB USER ID:" + userToLogin.getId());
                Crashlytics.log(Log.DEBUG, TAG, "signalingCreated - QBSignaling:" + qbSignaling.toString());
                if (!createdLocally) {
                    QBManager.getInstance().getRTCClient().addSignaling((QBWebRTCSignaling) qbSignaling);
                    QBManager.getInstance().getRTCClient().addSessionCallbacksListener((QBRTCSessionEventsCallback) QBManager.getInstance().getSessionEvents());
                    QBManager.getInstance().getRTCClient().prepareToProcessCalls();
                }
            }
        });
    }





}
