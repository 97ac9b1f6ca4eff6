/*
 * Reports the soft keyboard's height, together with the current orientation, to an optional
 * listener. Measuring starts only after init has shown the popup over an attached view. From then
 * on, every layout pass of the popup's content recomputes the height, and getVisibleBottom exposes
 * the last bottom edge read.
 */
package com.nvidia.devtech;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Measures the soft keyboard: a zero-width popup that resizes with the keyboard reports the
 * distance between the tallest visible bottom seen so far and the current one.
 */
public class HeightProvider extends PopupWindow implements ViewTreeObserver.OnGlobalLayoutListener {
    public interface HeightListener {
        void onHeightChanged(int orientation, int height);
    }

    private final Activity activity;
    private final View rootView;
    private HeightListener listener;
    private int heightMax;
    private int visibleBottom;

    public HeightProvider(Activity activity) {
        super(activity);
        this.activity = activity;
        rootView = new View(activity);
        setContentView(rootView);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        // The transparent background keeps the zero-width popup invisible.
        setBackgroundDrawable(new ColorDrawable(0));
        setWidth(0);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // Together these make the popup's window shrink when the keyboard opens, which fires
        // onGlobalLayout with a smaller visible frame.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
    }

    /** Shows the popup over parent once parent is attached to a window. */
    public HeightProvider init(View parent) {
        // Posting defers the check until the parent has been laid out. Showing without a window
        // token would throw, so the popup is skipped when the parent is not attached. isShowing
        // stops repeated init calls from showing it twice.
        parent.post(() -> {
            if (!isShowing() && parent.getWindowToken() != null) {
                showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
            }
        });
        return this;
    }

    public HeightProvider setHeightListener(HeightListener listener) {
        this.listener = listener;
        return this;
    }

    public int getVisibleBottom() {
        return visibleBottom;
    }

    @Override
    public void onGlobalLayout() {
        Rect rect = new Rect();
        rootView.getWindowVisibleDisplayFrame(rect);
        // heightMax only grows. For example, with a bottom of 2000 recorded and the keyboard
        // lifting it to 1200, the listener gets 800, and it gets 0 once the bottom returns to
        // 2000.
        heightMax = Math.max(heightMax, rect.bottom);
        visibleBottom = rect.bottom;
        if (listener != null) {
            listener.onHeightChanged(activity.getResources().getConfiguration().orientation, heightMax - rect.bottom);
        }
    }
}
