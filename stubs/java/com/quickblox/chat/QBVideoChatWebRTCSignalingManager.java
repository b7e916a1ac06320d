// Stands in for QuickBlox's video-chat signaling manager: hands the chat's signaling to its
// listeners (createdLocally false) on the main looper, once the chat is logged in.
package com.quickblox.chat;

import android.os.Handler;
import android.os.Looper;

import com.quickblox.chat.listeners.QBVideoChatSignalingManagerListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class QBVideoChatWebRTCSignalingManager {

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<QBVideoChatSignalingManagerListener> listeners = new CopyOnWriteArrayList<>();
    private volatile QBWebRTCSignaling signaling;

    public void addSignalingManagerListener(QBVideoChatSignalingManagerListener listener) {
        listeners.add(listener);
        if (signaling != null) {
            tell(listener, signaling);
        }
    }

    void setSignaling(QBWebRTCSignaling newSignaling) {
        signaling = newSignaling;
        if (newSignaling != null) {
            for (QBVideoChatSignalingManagerListener listener : listeners) {
                tell(listener, newSignaling);
            }
        }
    }

    private void tell(final QBVideoChatSignalingManagerListener listener, final QBWebRTCSignaling created) {
        main.post(new Runnable() {
            @Override
            public void run() {
                // Always passes createdLocally false; this stub has no locally created signaling.
                listener.signalingCreated(created, false);
            }
        });
    }
}
