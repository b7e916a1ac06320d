/*
 * A ViewPager whose swiping can be switched off: while swipeLocked is set, touches are neither
 * handled nor intercepted, and a horizontal-scroll query can itself turn the lock on when the
 * pager is away from its first page.
 */
package com.minenor.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class RouletteInternalDesactivableViewPager extends ViewPager {

    /**
     * Only setSwipeLocked(false) from outside clears this, because canScrollHorizontally only ever
     * sets it to true.
     */
    private boolean swipeLocked = false;



    public RouletteInternalDesactivableViewPager(Context context) {
        super(context);
    }

    public RouletteInternalDesactivableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isSwipeLocked() {
        return swipeLocked;
    }

    public void setSwipeLocked(boolean swipeLocked) {
        this.swipeLocked = swipeLocked;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !swipeLocked && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return !swipeLocked && super.onInterceptTouchEvent(event);
    }


    @Override
    public boolean canScrollHorizontally(int direction) {

        boolean canFlip;


        if (swipeLocked) {

            canFlip = true;

        } else {


            // When unlocked, only forward moves (direction > 0) that the base pager allows count.
            // For example, on item 1 with direction -1 the result is false, so the lock engages
            // and item 1 is shown without animation; on item 0 the same query changes nothing.
            canFlip = direction > 0 && super.canScrollHorizontally(direction);

            // si estoy tratando de irme hacia la izquierda,
            // y esta desactivado desde adentro,
            // lo activo, para que no vuelvan a hacerlo.
            if (!canFlip && getCurrentItem() != 0) {
                setSwipeLocked(true);
                setCurrentItem(1, false);
            }


        }


        return canFlip;
    }
}
