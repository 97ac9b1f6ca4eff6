/*
 * A Robolectric shadow for WebView that records each evaluateJavascript call and then hands it to
 * the default shadow. Tests read the scripts through Shadow.extract.
 */
package com.beldara

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Keeps every script a WebView was asked to evaluate, with its callback. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()
    /**
     * Same index and order as scripts, holding null when the caller passed no callback.
     */
    val callbacks = mutableListOf<ValueCallback<String>?>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        callbacks.add(callback)
        super.evaluateJavascript(script, callback)
    }
}
