// Stand-in for the Material Components class, built on platform widgets: only the members the
// app's files call, with no CoordinatorLayout.
package com.google.android.material.behavior;

import android.view.View;
import android.widget.OverScroller;

public class SwipeDismissBehavior<V extends View> {
    /** Settles the swiped view after a drag; null until a drag settles. */
    public Settler settler;
    /** Told once the view has been dismissed; may be null. */
    public OnDismissListener listener;
    /** Swipe direction: 0 start to end, 1 end to start, any other value either way. */
    public int swipeDirection = 2;

    /** Whether the view may be swiped away: any view may here. */
    public boolean canSwipeDismissView(View view) {
        return true;
    }

    public interface OnDismissListener {
        void onDismiss(View view);
    }

    /** Moves a view horizontally to a final left edge, one animation frame per call of continueSettling(). */
    public static class Settler {
        private final View view;
        private final OverScroller scroller;

        public Settler(View view, int finalLeft) {
            this.view = view;
            this.scroller = new OverScroller(view.getContext());
            scroller.startScroll(view.getLeft(), 0, finalLeft - view.getLeft(), 0);
        }

        /** One settle frame; true while the view still moves. */
        public boolean continueSettling() {
            boolean moving = scroller.computeScrollOffset();
            view.offsetLeftAndRight(scroller.getCurrX() - view.getLeft());
            return moving;
        }
    }
}
