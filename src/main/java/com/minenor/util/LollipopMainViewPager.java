/*
 * ViewPager whose paging can be limited to one horizontal direction or switched off entirely. The
 * intercept handler and the touch handler both ask isSwipeAllowed first. When it refuses, they
 * return false without passing the event to ViewPager, so a refused move never scrolls the pager.
 * initialXValue is set on each press and is shared by both checks.
 */
package com.minenor.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class LollipopMainViewPager extends ViewPager {
    private SwipeDirection   direction;
    private float            initialXValue;

    public LollipopMainViewPager(Context context, AttributeSet attrs){
        super(context, attrs);
        this.direction = SwipeDirection.all;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isSwipeAllowed(ev) ? super.onInterceptTouchEvent(ev) : false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isSwipeAllowed(ev) ? super.onTouchEvent(ev) : false;
    }

    private boolean isSwipeAllowed(MotionEvent event) {
        if(this.direction == SwipeDirection.all) return true;

        if(direction == SwipeDirection.none )//disable any swipe
            return false;

        // A press is always passed on, so later moves have a start point and the pager still sees
        // the gesture begin.
        if(event.getAction()==MotionEvent.ACTION_DOWN) {
            initialXValue = event.getX();
            return true;
        }

        if(event.getAction()==MotionEvent.ACTION_MOVE) {
            try {
                // A positive value means the finger moved right. For example, pressing at x=100
                // and moving to x=140 gives 40, which is refused under right and accepted under
                // left.
                float diffX = event.getX() - initialXValue;
                if (diffX > 0 && direction == SwipeDirection.right ) { // swipe from left to right not allowed
                    return false;
                }
                else if (diffX < 0 && direction == SwipeDirection.left ) { // swipe from right to left not allowed
                    return false;
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        // Lifts, cancels and moves in the permitted direction all fall through to here.
        return true;
    }

    public void setAllowedSwipeDirection(SwipeDirection direction) {
        this.direction = direction;
    }

    public enum SwipeDirection {
        all, left, right, none ;
    }
}
