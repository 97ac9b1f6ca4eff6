/*
 * Keeps a focused text field of the web view above the soft keyboard. HeightProvider reports
 * height changes to onHeightChanged, which resizes a black strip behind the keyboard and then
 * calls update; a page focus hook reaches the same check through onFocus. update first offers the
 * page window.__kbInset, and only when the page doesn't answer 1 does liftView measure the focused
 * element and slide the whole view up with translationY. JavaScript results arrive asynchronously,
 * so callbacks re-check keyboardHeight.
 */
package com.beldara.mobile.gui.cefview;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.nvidia.devtech.HeightProvider;

public class KeyboardLift implements HeightProvider.HeightListener {
    private static final long ANIM_MS = 150;

    /**
     * Yields "bottom,innerHeight" in CSS pixels for the focused editable element, or -1 as bottom
     * when nothing editable has focus.
     */
    private static final String MEASURE_JS =
            "(function(){var e=document.activeElement;"
            + "if(!e||!(e.isContentEditable||/^(INPUT|TEXTAREA|SELECT)$/.test(e.tagName)))"
            + "return '-1,'+innerHeight;"
            + "return e.getBoundingClientRect().bottom+','+innerHeight;})()";

    /**
     * Installs a capturing focusin listener once per page, guarded by window.__kbLift, that calls
     * onFocus 50 ms after focus moves, so the lift follows field changes while the keyboard stays
     * open.
     */
    private static final String HOOK_JS =
            "if(!window.__kbLift){window.__kbLift=1;"
            + "document.addEventListener('focusin',function(){"
            + "setTimeout(function(){AndroidKeyboard.onFocus()},50)},true);}";

    /**
     * Calls the page's optional __kbInset with the covered fraction; evaluates to -1 when the page
     * defines none.
     */
    private static String insetJs(float inset) {
        return "(window.__kbInset?window.__kbInset(" + inset + "):-1)";
    }

    private final Activity activity;
    private final CEFView view;
    private final HeightProvider provider;
    /**
     * 16 dp in pixels, e.g. 48 px at density 3, kept as a gap between the field and the keyboard
     * top.
     */
    private final int margin;
    private View backdrop;
    /**
     * Last reported keyboard height in pixels; 0 or less means hidden.
     */
    private int keyboardHeight = 0;

    public KeyboardLift(Activity activity, CEFView view) {
        this.activity = activity;
        this.view = view;
        this.margin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16, activity.getResources().getDisplayMetrics());

        view.addJavascriptInterface(this, "AndroidKeyboard");
        provider = new HeightProvider(activity).init(view).setHeightListener(this);
    }

    /**
     * A new page loses the hook, so it is reinstalled after each load; the __kbLift guard makes
     * repeats harmless.
     */
    public void onPageFinished() {
        view.evaluateJavascript(HOOK_JS, null);
    }

    public void release() {
        provider.dismiss();
    }

    @Override
    public void onHeightChanged(int orientation, int height) {
        // Repeated heights are ignored, and telemetry fires only when the keyboard switches
        // between shown and hidden.
        if (height == keyboardHeight) return;
        if ((height > 0) != (keyboardHeight > 0)) {
            UiTelemetry.keyboard(height > 0);
        }
        keyboardHeight = height;
        updateBackdrop();
        update();
    }

    private void updateBackdrop() {
        if (!(view.getParent() instanceof ViewGroup)) return;
        ViewGroup parent = (ViewGroup) view.getParent();
        // Created once, bottom-aligned with zero height; consuming every touch keeps taps in that
        // strip from reaching the views below.
        if (backdrop == null) {
            backdrop = new View(activity);
            backdrop.setBackgroundColor(Color.BLACK);
            backdrop.setOnTouchListener((v, e) -> true);
            backdrop.setFocusable(false);
            backdrop.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            parent.addView(backdrop, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, Gravity.BOTTOM));
        }
        if (keyboardHeight <= 0) {
            backdrop.setVisibility(View.GONE);
        } else {
            ViewGroup.LayoutParams lp = backdrop.getLayoutParams();
            lp.height = keyboardHeight;
            backdrop.setLayoutParams(lp);
            backdrop.bringToFront();
            backdrop.setVisibility(View.VISIBLE);
        }
    }

    @JavascriptInterface
    public void onFocus() {
        activity.runOnUiThread(this::update);
    }

    private void update() {
        if (keyboardHeight <= 0) {
            view.evaluateJavascript(insetJs(0), null);
            animateTo(0);
            return;
        }
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        // Subtracting the current translation gives the unlifted top, so an existing lift doesn't
        // feed back into the measurement.
        float rawTop = loc[1] - view.getTranslationY();
        // Fraction of the view hidden below the visible area, clamped to 0..1; e.g. top 0, height
        // 1000, visible bottom 700 gives 0.3. Math.max(1, …) avoids division by zero.
        float inset = Math.max(0f, Math.min(1f,
                (rawTop + view.getHeight() - provider.getVisibleBottom())
                        / Math.max(1, view.getHeight())));
        view.evaluateJavascript(insetJs(inset), res -> {
            // "1" means the page handled the inset itself, so the view returns to rest; any other
            // answer, including -1, leads to a native lift.
            if ("1".equals(res)) {
                animateTo(0);
            } else {
                liftView();
            }
        });
    }

    private void liftView() {
        if (keyboardHeight <= 0) return;
        view.evaluateJavascript(HOOK_JS, null);
        view.evaluateJavascript(MEASURE_JS, res -> {
            // The keyboard may have closed while the script ran, so the height is checked again.
            if (res == null || keyboardHeight <= 0) return;
            // A string result comes back JSON-quoted, so the quotes are stripped before splitting.
            String[] parts = res.replace("\"", "").split(",");
            if (parts.length != 2) return;
            float bottom;
            float innerH;
            try {
                bottom = Float.parseFloat(parts[0]);
                innerH = Float.parseFloat(parts[1]);
            } catch (NumberFormatException e) {
                return;
            }
            if (bottom < 0 || innerH <= 0) {
                animateTo(0);
                return;
            }
            int[] loc = new int[2];
            view.getLocationOnScreen(loc);
            int scaledH = view.getHeight();
            float rawTop = loc[1] - view.getTranslationY();
            // Scales CSS pixels to view pixels; e.g. bottom 500 with innerH 800 and scaledH 1600
            // gives rawTop + 1000.
            float inputBottom = rawTop + bottom * (scaledH / innerH);
            float visibleBottom = provider.getVisibleBottom();
            // With visible bottom 900, margin 48 and rawTop 0 this lifts by 148, capped at
            // keyboardHeight; a field already visible gives a negative overlap, clamped to 0.
            animateTo(-Math.max(0f, Math.min(inputBottom + margin - visibleBottom, keyboardHeight)));
        });
    }

    private void animateTo(float target) {
        // Cancelling first lets a new target replace a running animation instead of queueing
        // behind it.
        if (view.getTranslationY() == target) return;
        view.animate().cancel();
        view.animate().translationY(target).setDuration(ANIM_MS).start();
    }
}
