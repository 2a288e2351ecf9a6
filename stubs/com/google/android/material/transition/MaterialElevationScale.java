// Stand-in for the Material Components class, built on platform transitions: a Fade that also
// scales the view, up from 85 % (growing) or down from 115 % as it appears, on in that
// direction as it disappears.
package com.google.android.material.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.transition.Fade;
import android.transition.TransitionValues;
import android.view.View;
import android.view.ViewGroup;

public class MaterialElevationScale extends Fade {
    private final boolean growing;

    public MaterialElevationScale(boolean growing) {
        this.growing = growing;
    }

    @Override
    public Animator onAppear(ViewGroup root, View view, TransitionValues start, TransitionValues end) {
        return withScale(super.onAppear(root, view, start, end), view, growing ? 0.85f : 1.15f, 1f);
    }

    @Override
    public Animator onDisappear(ViewGroup root, View view, TransitionValues start, TransitionValues end) {
        return withScale(super.onDisappear(root, view, start, end), view, 1f, growing ? 1.15f : 0.85f);
    }

    private static Animator withScale(Animator fade, View view, float from, float to) {
        if (fade == null) {
            return null;
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(fade, ObjectAnimator.ofFloat(view, View.SCALE_X, from, to),
                ObjectAnimator.ofFloat(view, View.SCALE_Y, from, to));
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setScaleX(1f);
                view.setScaleY(1f);
            }
        });
        return set;
    }
}
