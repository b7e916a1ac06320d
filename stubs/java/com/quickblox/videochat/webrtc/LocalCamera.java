// Stands in for the phone's camera under QuickBlox's WebRTC client: one device shared by the
// sessions that send video. It opens (onCameraOpening, onFirstFrameAvailable) when the first session
// starts its media and closes (onCameraClosed) when the last one ends; like a real device it takes a
// moment (DELAY_MS) to open, close or switch, and its events come on the main looper in that order.
package com.quickblox.videochat.webrtc;

import android.os.Handler;

import org.webrtc.CameraVideoCapturer;

import java.util.HashSet;
import java.util.Set;

class LocalCamera implements CameraVideoCapturer {

    private static final long DELAY_MS = 200;

    private final Handler main;
    private final Set<Object> users = new HashSet<>();
    private boolean front = true;
    volatile CameraEventsHandler eventsHandler;

    LocalCamera(Handler main) {
        this.main = main;
    }

    synchronized void open(Object user) {
        if (users.add(user) && users.size() == 1) {
            final String name = "Camera " + getId() + ", Facing " + (front ? "front" : "back");
            later(new Runnable() {
                @Override
                public void run() {
                    CameraEventsHandler handler = eventsHandler;
                    if (handler != null) {
                        handler.onCameraOpening(name);
                        handler.onFirstFrameAvailable();
                    }
                }
            });
        }
    }

    synchronized void close(Object user) {
        if (users.remove(user) && users.isEmpty()) {
            later(new Runnable() {
                @Override
                public void run() {
                    CameraEventsHandler handler = eventsHandler;
                    if (handler != null) {
                        handler.onCameraClosed();
                    }
                }
            });
        }
    }

    /**
     * 1 is the front camera, 0 the back one.
     */
    synchronized int getId() {
        return front ? 1 : 0;
    }

    @Override
    public synchronized void switchCamera(final CameraSwitchHandler switchHandler) {
        if (users.isEmpty()) {
            later(new Runnable() {
                @Override
                public void run() {
                    switchHandler.onCameraSwitchError("The camera is closed");
                }
            });
            return;
        }
        front = !front;
        final boolean isFront = front;
        later(new Runnable() {
            @Override
            public void run() {
                switchHandler.onCameraSwitchDone(isFront);
            }
        });
    }

    void later(Runnable runnable) {
        main.postDelayed(runnable, DELAY_MS);
    }
}
