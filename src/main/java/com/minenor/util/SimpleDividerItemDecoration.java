/*
 * Paints translucent lines over a RecyclerView's attached children, each spanning the list's width
 * inside its horizontal padding; the lowest attached child gets none.
 */
package com.minenor.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a 1dp line under every list item but the last.
 */
public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();
    private final int height;

    public SimpleDividerItemDecoration(Context context) {
        // Density rounded to whole pixels and at least 1: density 2.625 gives 3px, and 0.75 gives
        // 1px.
        height = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
        // ARGB: black at alpha 0x1F, about 12% opacity.
        paint.setColor(0x1F000000);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount - 1; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Starts below the child's bottom margin, not inside it.
            int top = child.getBottom() + params.bottomMargin;
            c.drawRect(left, top, right, top + height, paint);
        }
    }
}
