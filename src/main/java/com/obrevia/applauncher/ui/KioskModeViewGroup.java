/*
 * An empty ViewGroup that claims every touch: onInterceptTouchEvent always returns true and
 * onLayout places nothing.
 */
package com.obrevia.applauncher.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;

public class KioskModeViewGroup extends ViewGroup {

    public KioskModeViewGroup(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) { }
}
