// Stands in for QuickBlox's QBMediaStreamManager: the camera of a session's local media.
package com.quickblox.videochat.webrtc;

import org.webrtc.CameraVideoCapturer;

public class QBMediaStreamManager {

    private final LocalCamera camera;

    QBMediaStreamManager(LocalCamera camera) {
        this.camera = camera;
    }

    public void switchCameraInput(CameraVideoCapturer.CameraSwitchHandler switchHandler) {
        camera.switchCamera(switchHandler);
    }

    public int getCurrentCameraId() {
        return camera.getId();
    }
}
