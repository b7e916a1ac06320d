// Stands in for QuickBlox's QBRTCSurfaceView: the renderer view of a video track (a plain view,
// see org.webrtc.SurfaceViewRenderer).
package com.quickblox.videochat.webrtc.view;

import android.content.Context;
import android.util.AttributeSet;

import org.webrtc.SurfaceViewRenderer;

public class QBRTCSurfaceView extends SurfaceViewRenderer {

    public QBRTCSurfaceView(Context context) {
        super(context);
    }

    public QBRTCSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
