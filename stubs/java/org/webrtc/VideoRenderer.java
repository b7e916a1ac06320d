// Stands in for WebRTC's VideoRenderer: takes the frames of a video track to the view that shows
// them. A frame here is a solid picture: a colour and a caption (null caption: no picture).
package org.webrtc;

public class VideoRenderer {

    private final SurfaceViewRenderer view;

    public VideoRenderer(SurfaceViewRenderer view) {
        this.view = view;
    }

    public void renderFrame(int color, String caption) {
        view.showFrame(color, caption);
    }
}
