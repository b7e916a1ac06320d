// Stands in for WebRTC's SurfaceViewRenderer: a plain view that shows the picture of the video
// track rendered to it, a solid colour with the track's caption ("camera" / "video"), mirrored when
// asked; nothing before a track is attached and after it ends or the view is released.
package org.webrtc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class SurfaceViewRenderer extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private volatile int color;
    private volatile String caption;
    private volatile boolean mirror;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        // A solid picture fills the view the same way under every scaling.
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
        postInvalidate();
    }

    public void setZOrderMediaOverlay(boolean isMediaOverlay) {
        // A plain view is drawn in the view order, over the views before it.
    }

    public void release() {
        showFrame(0, null);
    }

    public void showFrame(int color, String caption) {
        this.color = color;
        this.caption = caption;
        postInvalidate();
    }

    public String getCaption() {
        return caption;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String text = caption;
        if (text == null) {
            return;
        }
        canvas.drawColor(color);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(Math.max(12f, Math.min(getWidth(), getHeight()) / 6f));
        if (mirror) {
            canvas.scale(-1f, 1f, getWidth() / 2f, getHeight() / 2f);
        }
        canvas.drawText(text, getWidth() / 2f, (getHeight() + paint.getTextSize() / 2f) / 2f, paint);
    }
}
