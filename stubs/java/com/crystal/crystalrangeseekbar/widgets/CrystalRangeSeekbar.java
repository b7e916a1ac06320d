// Stand-in for crystalrangeseekbar's CrystalRangeSeekbar: a bar with two draggable thumbs choosing
// a whole-number range. The bounds come from the layout attributes min_value / max_value
// (default 0..100); the start values apply on apply().
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;

public class CrystalRangeSeekbar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private float minValue = 0f;
    private float maxValue = 100f;
    private float minStartValue;
    private float maxStartValue;
    private float selectedMin;
    private float selectedMax;
    private boolean draggingMin;
    private OnRangeSeekbarChangeListener listener;

    public CrystalRangeSeekbar(Context context) {
        this(context, null);
    }

    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbRadius = 10f * getResources().getDisplayMetrics().density;
        // Reads only min_value and max_value; the other attributes the real widget is styled and
        // tuned with (colors, thumbs, steps, gap) have no effect here.
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if ("min_value".equals(attrs.getAttributeName(i))) {
                minValue = attributeValue(attrs, i);
            } else if ("max_value".equals(attrs.getAttributeName(i))) {
                maxValue = attributeValue(attrs, i);
            }
        }
        minStartValue = selectedMin = minValue;
        maxStartValue = selectedMax = maxValue;
    }

    private static float attributeValue(AttributeSet attrs, int index) {
        try {
            return attrs.getAttributeFloatValue(index, 0f);
        } catch (RuntimeException notFloat) {
            return attrs.getAttributeIntValue(index, 0);
        }
    }

    public CrystalRangeSeekbar setMinStartValue(float value) {
        minStartValue = value;
        return this;
    }

    public CrystalRangeSeekbar setMaxStartValue(float value) {
        maxStartValue = value;
        return this;
    }

    /** Moves the thumbs to the start values (kept within the bounds) and reports the range. */
    public void apply() {
        selectedMin = Math.max(minValue, Math.min(minStartValue, maxValue));
        selectedMax = Math.max(selectedMin, Math.min(maxStartValue, maxValue));
        changed();
    }

    /** The listener is told the current range at once, then on every change. */
    public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener listener) {
        this.listener = listener;
        changed();
    }

    private Number selectedMinValue() {
        return Math.round(selectedMin);
    }

    private Number selectedMaxValue() {
        return Math.round(selectedMax);
    }

    private void changed() {
        invalidate();
        if (listener != null) {
            listener.valueChanged(selectedMinValue(), selectedMaxValue());
        }
    }

    private float xOf(float value) {
        float span = maxValue - minValue;
        return thumbRadius + (getWidth() - 2 * thumbRadius) * (span == 0 ? 0 : (value - minValue) / span);
    }

    private float valueAt(float x) {
        float fraction = (x - thumbRadius) / Math.max(1f, getWidth() - 2 * thumbRadius);
        return Math.round(minValue + (maxValue - minValue) * Math.max(0f, Math.min(1f, fraction)));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = resolveSize((int) (thumbRadius * 3), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setStrokeWidth(thumbRadius / 2);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(thumbRadius, y, getWidth() - thumbRadius, y, paint);
        paint.setColor(Color.rgb(0xE9, 0x1E, 0x63));
        canvas.drawLine(xOf(selectedMin), y, xOf(selectedMax), y, paint);
        canvas.drawCircle(xOf(selectedMin), y, thumbRadius, paint);
        canvas.drawCircle(xOf(selectedMax), y, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float value = valueAt(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggingMin = Math.abs(value - selectedMin) < Math.abs(value - selectedMax)
                        || (selectedMin == selectedMax && value < selectedMin);
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through: the touched thumb jumps to the finger
            case MotionEvent.ACTION_MOVE:
                if (draggingMin) {
                    selectedMin = Math.min(value, selectedMax);
                } else {
                    selectedMax = Math.max(value, selectedMin);
                }
                changed();
                return true;
            default:
                return true;
        }
    }
}
