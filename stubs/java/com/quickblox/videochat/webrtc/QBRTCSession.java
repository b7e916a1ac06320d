// Stands in for QuickBlox's QBRTCSession: a video call between a caller and its opponents, whose
// signals QBRTCClient carries through the QuickBlox stand-in server. startCall rings the opponents
// (onReceiveNewSession on their clients); acceptCall answers: the caller gets onCallAcceptByUser and
// confirms with "connected", and both sides get onStartConnectToUser, onConnectedToUser and the
// video tracks; rejectCall / hangUp end the session here and give onCallRejectByUser /
// onReceiveHangUpFromUser on the other side, which ends when no opponent is left. A user whose app
// goes away is disconnected (onDisconnectedFromUser, onConnectionClosedForUser). Callbacks run on
// the main looper.
package com.quickblox.videochat.webrtc;

import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientVideoTracksCallbacks;
import com.quickblox.videochat.webrtc.callbacks.QBRTCSessionConnectionCallbacks;
import com.quickblox.videochat.webrtc.callbacks.QBRTCSessionEventsCallback;
import com.quickblox.videochat.webrtc.view.QBRTCVideoTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class QBRTCSession {

    public enum QBRTCSessionState {
        QB_RTC_SESSION_NEW, QB_RTC_SESSION_GATHERING, QB_RTC_SESSION_ACTIVE, QB_RTC_SESSION_CLOSED
    }

    private static final int CAMERA_COLOR = 0xFF2E7D32;
    private static final int VIDEO_COLOR = 0xFF1565C0;

    private final QBRTCClient client;
    private final String sessionID;
    private final Integer callerID;
    private final List<Integer> opponents;
    private final boolean outgoing;
    private final Map<String, String> userInfo;
    private final QBMediaStreamManager mediaStreamManager;
    private final Set<Integer> peers = new HashSet<>();
    private final Set<Integer> connected = new HashSet<>();
    private final Map<Integer, QBRTCVideoTrack> remoteTracks = new HashMap<>();
    private final Set<QBRTCSessionConnectionCallbacks> connectionCallbacks = new CopyOnWriteArraySet<>();
    private final Set<QBRTCClientVideoTracksCallbacks> videoTrackCallbacks = new CopyOnWriteArraySet<>();
    private QBRTCVideoTrack localTrack;
    private QBRTCSessionState state = QBRTCSessionState.QB_RTC_SESSION_NEW;

    QBRTCSession(QBRTCClient client, String sessionID, Integer callerID, List<Integer> opponents, boolean outgoing, Map<String, String> userInfo) {
        this.client = client;
        this.sessionID = sessionID;
        this.callerID = callerID;
        this.opponents = opponents;
        this.outgoing = outgoing;
        this.userInfo = userInfo;
        this.mediaStreamManager = new QBMediaStreamManager(client.camera);
        peers.addAll(outgoing ? opponents : Collections.singletonList(callerID));
    }

    public String getSessionID() {
        return sessionID;
    }

    public Integer getCallerID() {
        return callerID;
    }

    /**
     * QuickBlox's QBRTCSession offers getOpponents publicly; in this stub it is package-private.
     */
    List<Integer> getOpponents() {
        return opponents;
    }

    public Map<String, String> getUserInfo() {
        return userInfo;
    }

    public synchronized QBRTCSessionState getState() {
        return state;
    }

    public QBMediaStreamManager getMediaStreamManager() {
        return mediaStreamManager;
    }

    public void addSessionCallbacksListener(QBRTCSessionConnectionCallbacks callback) {
        connectionCallbacks.add(callback);
    }

    public void removeSessionCallbacksListener(QBRTCSessionConnectionCallbacks callback) {
        connectionCallbacks.remove(callback);
    }

    /**
     * A listener added after the tracks came gets them too.
     */
    public void addVideoTrackCallbacksListener(final QBRTCClientVideoTracksCallbacks callback) {
        if (!videoTrackCallbacks.add(callback)) {
            return;
        }
        final QBRTCVideoTrack local;
        final Map<Integer, QBRTCVideoTrack> remote;
        synchronized (this) {
            local = localTrack;
            remote = new HashMap<>(remoteTracks);
        }
        client.main.post(new Runnable() {
            @Override
            public void run() {
                if (videoTrackCallbacks.contains(callback)) {
                    if (local != null) {
                        callback.onLocalVideoTrackReceive(QBRTCSession.this, local);
                    }
                    for (Map.Entry<Integer, QBRTCVideoTrack> entry : remote.entrySet()) {
                        callback.onRemoteVideoTrackReceive(QBRTCSession.this, entry.getValue(), entry.getKey());
                    }
                }
            }
        });
    }

    public void removeVideoTrackCallbacksListener(QBRTCClientVideoTracksCallbacks callback) {
        videoTrackCallbacks.remove(callback);
    }

    /**
     * No answer timer runs in this stub, so onUserNotAnswer and onUserNoActions never fire, unlike
     * QuickBlox, which reports opponents who do not respond in time.
     */
    public void startCall(Map<String, String> info) {
        if (outgoing && moveFromNew()) {
            client.send(this, "call", peersLeft(), info);
            startCamera();
        }
    }

    public void acceptCall(Map<String, String> info) {
        if (!outgoing && moveFromNew()) {
            client.send(this, "accept", peersLeft(), info);
            startCamera();
            connectionEvent("start", callerID);
        }
    }

    public void rejectCall(Map<String, String> info) {
        end("reject", info);
    }

    public void hangUp(Map<String, String> info) {
        end("hangup", info);
    }

    /**
     * A signal of this session from user "from", on the main looper.
     */
    void receive(String type, Integer from, Map<String, String> info) {
        synchronized (this) {
            if (state == QBRTCSessionState.QB_RTC_SESSION_CLOSED || !peers.contains(from)) {
                return;
            }
        }
        if ("accept".equals(type) && outgoing) {
            sessionEvent("accept", from, info);
            connectionEvent("start", from);
            client.send(this, "connected", Collections.singletonList(from), null);
            connectedTo(from);
        } else if ("connected".equals(type) && !outgoing) {
            connectedTo(from);
        } else if ("reject".equals(type) || "hangup".equals(type)) {
            sessionEvent(type, from, info);
            leave(from);
        } else if ("gone".equals(type)) {
            synchronized (this) {
                if (connected.contains(from)) {
                    connectionEvent("disconnected", from);
                }
            }
            connectionEvent("closed", from);
            leave(from);
        }
    }

    private synchronized boolean moveFromNew() {
        if (state != QBRTCSessionState.QB_RTC_SESSION_NEW) {
            return false;
        }
        state = QBRTCSessionState.QB_RTC_SESSION_GATHERING;
        return true;
    }

    private synchronized List<Integer> peersLeft() {
        return new ArrayList<>(peers);
    }

    /**
     * The camera's first frame makes the local track.
     */
    private void startCamera() {
        client.camera.open(this);
        client.camera.later(new Runnable() {
            @Override
            public void run() {
                QBRTCVideoTrack track;
                synchronized (QBRTCSession.this) {
                    if (state == QBRTCSessionState.QB_RTC_SESSION_CLOSED) {
                        return;
                    }
                    track = localTrack = new QBRTCVideoTrack(CAMERA_COLOR, "camera");
                }
                for (QBRTCClientVideoTracksCallbacks callback : videoTrackCallbacks) {
                    callback.onLocalVideoTrackReceive(QBRTCSession.this, track);
                }
            }
        });
    }

    private void connectedTo(final Integer user) {
        final QBRTCVideoTrack track = new QBRTCVideoTrack(VIDEO_COLOR, "video");
        synchronized (this) {
            state = QBRTCSessionState.QB_RTC_SESSION_ACTIVE;
            connected.add(user);
            remoteTracks.put(user, track);
        }
        connectionEvent("connected", user);
        client.main.post(new Runnable() {
            @Override
            public void run() {
                for (QBRTCClientVideoTracksCallbacks callback : videoTrackCallbacks) {
                    callback.onRemoteVideoTrackReceive(QBRTCSession.this, track, user);
                }
            }
        });
    }

    private void end(String type, Map<String, String> info) {
        synchronized (this) {
            if (state == QBRTCSessionState.QB_RTC_SESSION_CLOSED) {
                return;
            }
        }
        client.send(this, type, peersLeft(), info);
        close();
    }

    private void leave(Integer user) {
        boolean nobodyLeft;
        synchronized (this) {
            peers.remove(user);
            connected.remove(user);
            nobodyLeft = peers.isEmpty();
        }
        if (nobodyLeft) {
            close();
        }
    }

    private void close() {
        List<QBRTCVideoTrack> tracks;
        synchronized (this) {
            if (state == QBRTCSessionState.QB_RTC_SESSION_CLOSED) {
                return;
            }
            state = QBRTCSessionState.QB_RTC_SESSION_CLOSED;
            tracks = new ArrayList<>(remoteTracks.values());
            if (localTrack != null) {
                tracks.add(localTrack);
            }
        }
        sessionEvent("startClose", null, null);
        for (QBRTCVideoTrack track : tracks) {
            track.end();
        }
        client.camera.close(this);
        client.remove(this);
        sessionEvent("closed", null, null);
    }

    private void sessionEvent(final String event, final Integer userId, final Map<String, String> info) {
        client.main.post(new Runnable() {
            @Override
            public void run() {
                for (QBRTCSessionEventsCallback callback : client.callbacks) {
                    if ("accept".equals(event)) {
                        callback.onCallAcceptByUser(QBRTCSession.this, userId, info);
                    } else if ("reject".equals(event)) {
                        callback.onCallRejectByUser(QBRTCSession.this, userId, info);
                    } else if ("hangup".equals(event)) {
                        callback.onReceiveHangUpFromUser(QBRTCSession.this, userId, info);
                    } else if ("startClose".equals(event) && callback instanceof QBRTCClientSessionCallbacks) {
                        ((QBRTCClientSessionCallbacks) callback).onSessionStartClose(QBRTCSession.this);
                    } else if ("closed".equals(event)) {
                        callback.onSessionClosed(QBRTCSession.this);
                    }
                }
            }
        });
    }

    private void connectionEvent(final String event, final Integer userId) {
        client.main.post(new Runnable() {
            @Override
            public void run() {
                for (QBRTCSessionConnectionCallbacks callback : connectionCallbacks) {
                    if ("start".equals(event)) {
                        callback.onStartConnectToUser(QBRTCSession.this, userId);
                    } else if ("connected".equals(event)) {
                        callback.onConnectedToUser(QBRTCSession.this, userId);
                    } else if ("disconnected".equals(event)) {
                        callback.onDisconnectedFromUser(QBRTCSession.this, userId);
                    } else {
                        callback.onConnectionClosedForUser(QBRTCSession.this, userId);
                    }
                }
            }
        });
    }

    @Override
    public String toString() {
        return "QBRTCSession{" + sessionID + ", caller=" + callerID + ", opponents=" + opponents + ", " + getState() + "}";
    }
}
