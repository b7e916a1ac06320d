// Stands in for QuickBlox's QBChatService: the chat login is a socket.io connection to the
// QuickBlox stand-in server (https://api.quickblox.com, namespace '/qb') authenticated with the
// user's id or login and password; it carries the video-call signaling.
package com.quickblox.chat;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.model.QBUser;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.jivesoftware.smack.SmackException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicBoolean;

public class QBChatService {

    private static final String URL = "https://api.quickblox.com/qb";
    private static QBChatService instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final QBVideoChatWebRTCSignalingManager signalingManager = new QBVideoChatWebRTCSignalingManager();
    private Socket socket;

    public static synchronized QBChatService getInstance() {
        if (instance == null) {
            instance = new QBChatService();
        }
        return instance;
    }

    public QBVideoChatWebRTCSignalingManager getVideoChatWebRTCSignalingManager() {
        return signalingManager;
    }

    /**
     * Answers once on the main looper: onSuccess when the server has taken the user (it sends
     * "logged_in" with the user id), onError when it refuses (401) or cannot be reached (0).
     */
    public synchronized void login(final QBUser user, final QBEntityCallback<QBUser> callback) {
        closeSocket();
        final Socket newSocket;
        try {
            IO.Options options = new IO.Options();
            options.forceNew = true;
            // Unlike QuickBlox's XMPP chat login, the credentials go in the socket.io query
            // string; a null id is sent empty and a null login or password as the text null.
            options.query = "user_id=" + (user.getId() == null ? "" : user.getId())
                    + "&login=" + URLEncoder.encode(String.valueOf(user.getLogin()), "UTF-8")
                    + "&password=" + URLEncoder.encode(String.valueOf(user.getPassword()), "UTF-8");
            newSocket = IO.socket(URL, options);
        } catch (Exception e) {
            answerError(callback, new QBResponseException(0, String.valueOf(e)));
            return;
        }
        socket = newSocket;
        final AtomicBoolean answered = new AtomicBoolean();
        newSocket.on("logged_in", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (answered.compareAndSet(false, true)) {
                    final QBWebRTCSignaling signaling = new QBWebRTCSignaling(newSocket, ((JSONObject) args[0]).optInt("user_id"));
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(user, new Bundle());
                            signalingManager.setSignaling(signaling);
                        }
                    });
                }
            }
        });
        Emitter.Listener failed = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (answered.compareAndSet(false, true)) {
                    synchronized (QBChatService.this) {
                        if (socket == newSocket) {
                            closeSocket();
                        }
                    }
                    Object reason = args.length > 0 ? args[0] : null;
                    answerError(callback, new QBResponseException("Unauthorized".equals(reason) ? 401 : 0, "chat login: " + reason));
                }
            }
        };
        newSocket.on(Socket.EVENT_ERROR, failed).on(Socket.EVENT_CONNECT_ERROR, failed);
        newSocket.connect();
    }

    public synchronized void logout() throws SmackException.NotConnectedException {
        if (socket == null) {
            throw new SmackException.NotConnectedException();
        }
        closeSocket();
    }

    private void closeSocket() {
        if (socket != null) {
            socket.off();
            socket.close();
            socket = null;
            signalingManager.setSignaling(null);
        }
    }

    private void answerError(final QBEntityCallback<QBUser> callback, final QBResponseException e) {
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(e);
            }
        });
    }
}
