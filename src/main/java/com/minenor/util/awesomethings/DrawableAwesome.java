package com.minenor.util.awesomethings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * Drawable showing one glyph (the text of a string resource), as dialog icons use.
 */
public class DrawableAwesome extends Drawable {

    private final String glyph;
    private final int size;
    private final Paint paint = new Paint();

    /**
     * @param icon        string resource holding the glyph
     * @param sizeDp      width and height, in dp
     * @param color       colour resource of the glyph
     * @param shadowColor colour resource of the shadow (used when shadowRadius > 0)
     */
    public DrawableAwesome(int icon, int sizeDp, int color, boolean antiAliased, boolean fakeBold,
                           float shadowRadius, float shadowDx, float shadowDy, int shadowColor, Context context) {
        glyph = context.getString(icon);
        size = Math.round(sizeDp * context.getResources().getDisplayMetrics().density);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size);
        paint.setColor(ContextCompat.getColor(context, color));
        paint.setAntiAlias(antiAliased);
        paint.setFakeBoldText(fakeBold);
        if (shadowRadius > 0) {
            paint.setShadowLayer(shadowRadius, shadowDx, shadowDy, ContextCompat.getColor(context, shadowColor));
        }
        setBounds(0, 0, size, size);
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Centre the glyph vertically on its baseline
        float y = bounds.exactCenterY() - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText(glyph, bounds.exactCenterX(), y, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
