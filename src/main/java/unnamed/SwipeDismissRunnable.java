package unnamed;

import android.view.View;

import com.google.android.material.behavior.SwipeDismissBehavior;

/**
 * Reposts itself on each animation frame while behavior.settler.continueSettling() is true. After that it calls
 * onDismiss only if dismissAfterAnimation is set.
 */
public final class SwipeDismissRunnable implements Runnable {

	public final View view;
	public final boolean dismissAfterAnimation;
	public final SwipeDismissBehavior behavior;

	public SwipeDismissRunnable(SwipeDismissBehavior behavior, View view, boolean dismissAfterAnimation) {
		this.behavior = behavior;
		this.view = view;
		this.dismissAfterAnimation = dismissAfterAnimation;
	}

	@Override
	public final void run() {
		if (this.behavior.settler != null && this.behavior.settler.continueSettling()) {
			this.view.postOnAnimation(this);
		} else if (this.dismissAfterAnimation && this.behavior.listener != null) {
			this.behavior.listener.onDismiss(this.view);
		}
	}
}
