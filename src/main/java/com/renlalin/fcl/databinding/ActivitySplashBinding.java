package com.renlalin.fcl.databinding;

import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.renlalin.fcl.R;

/** View binding of res/layout/activity_splash.xml. */
public final class ActivitySplashBinding {
    private final FrameLayout rootView;

    private ActivitySplashBinding(FrameLayout rootView) {
        this.rootView = rootView;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivitySplashBinding inflate(LayoutInflater inflater) {
        return new ActivitySplashBinding((FrameLayout) inflater.inflate(R.layout.activity_splash, null, false));
    }
}
