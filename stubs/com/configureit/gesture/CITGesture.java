// Stands in for the app-builder framework's CITGesture: a touch listener that reports a single
// finger tap on its view.
package com.configureit.gesture;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public abstract class CITGesture implements View.OnTouchListener {
    private final GestureDetector detector;
    private View view;

    public CITGesture(Activity activity) {
        detector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                singleFingerTap(view);
                return true;
            }
        });
    }

    /**
     * Every event is taken, so the view keeps receiving the gesture after its first touch.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        view = v;
        detector.onTouchEvent(event);
        return true;
    }

    public abstract void singleFingerTap(View v);
}
