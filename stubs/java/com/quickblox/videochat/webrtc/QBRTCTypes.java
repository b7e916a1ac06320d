// Stands in for QuickBlox's QBRTCTypes.
package com.quickblox.videochat.webrtc;

public class QBRTCTypes {
    public enum QBConferenceType {
        QB_CONFERENCE_TYPE_VIDEO
    }
}
