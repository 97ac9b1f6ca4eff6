/*
 * UI helpers for the game screen. They read the screen size from the game activity's display
 * metrics, fade views in and out, and turn text with {RRGGBB} colour codes into coloured spans,
 * optionally with a tab stop. The show and hide helpers cancel any running animation first, so a
 * fade already in progress cannot finish after the opposite call.
 */
package com.beldara.mobile.gui.util

import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.TabStopSpan
import android.view.View
import com.nvidia.devtech.NvEventQueueActivity

object Utils {
    /**
     * Matches exactly six hex digits in braces, such as {FF0000}. Any other brace text stays as
     * written.
     */
    private val COLOR_CODE = Regex("""\{([0-9A-Fa-f]{6})\}""")

    /** The screen size in pixels as (width, height). */
    @JvmStatic
    fun getScreenSize(): Pair<Int, Int> {
        // getInstance is only set in the game activity's onCreate, and before that this call
        // fails.
        val metrics = NvEventQueueActivity.getInstance().resources.displayMetrics
        return Pair(metrics.widthPixels, metrics.heightPixels)
    }

    @JvmStatic
    fun ShowLayout(view: View, animate: Boolean) {
        view.animate().cancel()
        view.visibility = View.VISIBLE
        if (animate) {
            // Starting from alpha 0 makes the fade begin from transparent, even if the view was
            // half faded.
            view.alpha = 0f
            view.animate().alpha(1f).setDuration(150).start()
        } else {
            view.alpha = 1f
        }
    }

    @JvmStatic
    fun HideLayout(view: View, animate: Boolean) {
        view.animate().cancel()
        if (animate) {
            // The view becomes GONE only when the fade ends. The cancel in ShowLayout keeps this
            // end action from hiding a view that was shown again in the meantime.
            view.animate().alpha(0f).setDuration(150).withEndAction { view.visibility = View.GONE }.start()
        } else {
            view.visibility = View.GONE
        }
    }

    /** Each {RRGGBB} code colours the text after it up to the next code and is removed. */
    @JvmStatic
    fun transformColors(text: String): SpannableStringBuilder {
        val result = SpannableStringBuilder()
        var color: Int? = null
        var pos = 0
        // Copies text from pos up to until and colours the copied part with the latest code's
        // colour. Text before the first code stays uncoloured.
        fun append(until: Int) {
            val start = result.length
            result.append(text, pos, until)
            // The length check skips empty runs, such as two codes in a row.
            if (color != null && result.length > start) {
                result.setSpan(ForegroundColorSpan(color!!), start, result.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        for (match in COLOR_CODE.findAll(text)) {
            append(match.range.first)
            color = Color.parseColor("#" + match.groupValues[1])
            // pos moves past the closing brace, so the code itself is never copied. For example,
            // "a{FF0000}bc" gives "abc" with "bc" in red.
            pos = match.range.last + 1
        }
        append(text.length)
        return result
    }

    /** transformColors, with tab stops every six text sizes so tabbed columns line up. */
    @JvmStatic
    fun transformColorsWithTabs(text: String, textSize: Float): SpannableStringBuilder {
        val result = transformColors(text)
        if (result.contains('\t')) {
            // For example, textSize 20 gives a tab stop at 120.
            result.setSpan(TabStopSpan.Standard((textSize * 6).toInt()), 0, result.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        }
        return result
    }
}
