/*
 * A ScrollView that stops intercepting a drag once the drag's summed horizontal movement exceeds
 * its summed vertical movement, so children receive such gestures.
 */
package com.norsato.ui.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {

    private float totalDx;
    private float totalDy;
    private float lastX;
    private float lastY;

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                totalDx = totalDy = 0;
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float x = ev.getX();
                float y = ev.getY();
                // Distances are summed as absolute values since the last ACTION_DOWN. Moves of
                // (5,2) and then (4,1) give totalDx 9 and totalDy 3, so the move is not
                // intercepted.
                totalDx += Math.abs(x - lastX);
                totalDy += Math.abs(y - lastY);
                lastX = x;
                lastY = y;
                // Mostly horizontal drags are left to the children
                if (totalDx > totalDy) {
                    return false;
                }
        }
        return super.onInterceptTouchEvent(ev);
    }

}
