// Stands in for QuickBlox's QBRTCVideoTrack: the video of a call, the local camera's or an
// opponent's. Its picture is a solid colour with a caption, shown by the renderer attached to it
// until the track ends with its session.
package com.quickblox.videochat.webrtc.view;

import org.webrtc.VideoRenderer;

public class QBRTCVideoTrack {

    private final int color;
    private final String caption;
    private VideoRenderer renderer;
    private boolean ended;

    public QBRTCVideoTrack(int color, String caption) {
        this.color = color;
        this.caption = caption;
    }

    public synchronized void addRenderer(VideoRenderer videoRenderer) {
        renderer = videoRenderer;
        if (!ended) {
            renderer.renderFrame(color, caption);
        }
    }

    public synchronized VideoRenderer getRenderer() {
        return renderer;
    }

    public synchronized void end() {
        ended = true;
        if (renderer != null) {
            renderer.renderFrame(0, null);
        }
    }
}
