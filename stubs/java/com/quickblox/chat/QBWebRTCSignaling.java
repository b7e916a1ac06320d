// Stands in for QuickBlox's QBWebRTCSignaling: the video-call signals of the logged-in chat user,
// sent and received as "signal" events on the chat's socket (namespace '/qb' of the QuickBlox
// stand-in server, which relays them to the users named in "to").
package com.quickblox.chat;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONObject;

public class QBWebRTCSignaling extends QBSignaling {

    public interface MessageListener {
        void onMessage(JSONObject message);
    }

    private final Socket socket;
    private final int userId;

    QBWebRTCSignaling(Socket socket, int userId) {
        this.socket = socket;
        this.userId = userId;
    }

    public int getUserId() {
        return userId;
    }

    public void send(JSONObject message) {
        socket.emit("signal", message);
    }

    public void addMessageListener(final MessageListener listener) {
        socket.on("signal", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (args.length > 0 && args[0] instanceof JSONObject) {
                    listener.onMessage((JSONObject) args[0]);
                }
            }
        });
    }

    @Override
    public String toString() {
        return "QBWebRTCSignaling{userId=" + userId + "}";
    }
}
