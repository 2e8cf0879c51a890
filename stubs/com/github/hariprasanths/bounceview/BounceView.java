// Replacement for com.github.hariprasanths.bounceview (not served here): a view shrinks a little while pressed and springs back.
package com.github.hariprasanths.bounceview;

import android.view.MotionEvent;
import android.view.View;

public final class BounceView {

    private BounceView() {
    }

    /** Adds the press animation; the touch is not consumed, so clicks still work. */
    public static void addAnimTo(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        v.animate().scaleX(0.9f).scaleY(0.9f).setDuration(100).start();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }
}
