// Stand-in for the Material Components class, built on platform transitions: a Slide along the
// x axis, in from the end and out to the start going forward, the other way going back.
package com.google.android.material.transition;

import android.animation.Animator;
import android.transition.Slide;
import android.transition.TransitionValues;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

public class MaterialSharedAxis extends Slide {
    public static final int X = 0;

    private final boolean forward;

    /** Only the x axis exists here. */
    public MaterialSharedAxis(int axis, boolean forward) {
        // The axis argument is ignored and the slide is always horizontal, unlike the library,
        // which also offers Y and Z.
        this.forward = forward;
    }

    @Override
    public Animator onAppear(ViewGroup root, View view, TransitionValues start, TransitionValues end) {
        setSlideEdge(forward ? Gravity.END : Gravity.START);
        return super.onAppear(root, view, start, end);
    }

    @Override
    public Animator onDisappear(ViewGroup root, View view, TransitionValues start, TransitionValues end) {
        setSlideEdge(forward ? Gravity.START : Gravity.END);
        return super.onDisappear(root, view, start, end);
    }
}
