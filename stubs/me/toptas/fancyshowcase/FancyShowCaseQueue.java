// Replacement for me.toptas.fancyshowcase (not served here): shows showcase views one after another.
package me.toptas.fancyshowcase;

import java.util.LinkedList;

public class FancyShowCaseQueue {

    private final LinkedList<FancyShowCaseView> pending = new LinkedList<>();
    private FancyShowCaseView current;

    public FancyShowCaseQueue add(FancyShowCaseView view) {
        pending.add(view);
        return this;
    }

    /** Shows the next view in the queue, if any. */
    public void show() {
        current = pending.poll();
        if (current != null) {
            current.queue = this;
            current.show();
        }
    }

    /** Drops the views not yet shown; hideCurrent also removes the one on screen. */
    public void cancel(boolean hideCurrent) {
        pending.clear();
        if (current != null && hideCurrent) {
            current.removeFromWindow();
        }
        current = null;
    }

    void onDismissed(FancyShowCaseView view) {
        if (view == current) {
            show();
        }
    }
}
