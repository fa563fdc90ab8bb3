/*
 * A ListView that takes over a touch stream only once its gesture detector sees a scroll at least
 * as vertical as it is horizontal, leaving more horizontal drags to the child views.
 */
package com.norsato.ui.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * 自定义列表，只在纵向滚动手势时拦截触摸事件
 */
public class MyListView extends ListView {
    private GestureDetector gestureDetector;

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        gestureDetector = new GestureDetector(new ScrollGestureListener());
        // Only this constructor removes the fading edge.
        setFadingEdgeLength(0);
    }

    public MyListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        gestureDetector = new GestureDetector(new ScrollGestureListener());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Calling super keeps the list's own touch tracking up to date, although only the
        // detector's answer decides interception.
        super.onInterceptTouchEvent(ev);
        return gestureDetector.onTouchEvent(ev);
    }

    final class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The distances are measured since the previous event, and a tie counts as vertical.
            return Math.abs(distanceY) >= Math.abs(distanceX);
        }
    }
}
