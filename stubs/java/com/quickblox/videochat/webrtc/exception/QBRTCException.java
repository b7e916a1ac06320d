// Stands in for QuickBlox's QBRTCException: a failure of a video-call session.
package com.quickblox.videochat.webrtc.exception;

public class QBRTCException extends Exception {
    public QBRTCException(String message) {
        super(message);
    }
}
