/*
 * Collects memory and page diagnostics for one WebView screen and writes them to logcat as
 * one-line key=value records. The public hooks record app events, touch state, keyboard state and
 * routes, and hand the sampling work to a single background worker thread that also runs a
 * one-minute tick loop. Worker-side code reads the /proc counters and Debug.MemoryInfo, then posts
 * back to the main looper to run a script in the page. The uimem path moves back and forth between
 * the main looper and the worker so the view is detached and re-added only while the user is idle.
 */
package com.beldara.mobile.gui.cefview;

import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.instrumentation.file.SentryFileReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Lightweight UI memory and lifecycle diagnostics.
 *
 * Each sample prints one [UI] mem line with /proc/meminfo counters and this
 * process' RssAnon/RssFile/VmSwap. Reports add an [UI] process line from
 * Debug.MemoryInfo and an asynchronous [UI] page line with DOM and JS heap
 * metrics. In Logcat:
 *
 *   event    one line with the trigger, then mem lines at and 3s after it
 *   mem      samples on every tick and around events
 *   process  every fifth tick, 15s into background and around uimem
 *   uimem    manual diagnostic: a report before, the web view detached and
 *            re-attached, then reports after 5s and 60s
 */
public final class UiTelemetry {
    private static final String TAG = "CLIENT";
    private static final String JS_INTERFACE = "AndroidUi";
    private static final long TICK_MS = 60_000;
    /**
     * With 60-second ticks, every fifth tick, once per five minutes, logs a full report instead of
     * a plain mem sample.
     */
    private static final int REPORT_EVERY_TICKS = 5;
    private static final long SAMPLE_AFTER_EVENT_MS = 3_000;
    private static final long MIN_EVENT_SAMPLE_GAP_MS = 1_000;
    private static final long BACKGROUND_REPORT_AFTER_MS = 15_000;
    private static final long RELEASE_START_AFTER_MS = 3_000;
    private static final long RELEASE_RETRY_MS = 500;
    /**
     * 120 retries 500 ms apart let uimem wait about one minute for the user to go idle, after its
     * 3-second start delay.
     */
    private static final int RELEASE_RETRIES = 120;
    private static final long RELEASE_FIRST_REPORT_AFTER_MS = 5_000;
    private static final long RELEASE_LAST_REPORT_AFTER_MS = 60_000;
    private static final int MAX_ROUTE_LENGTH = 80;
    /**
     * The window flag installs the hook once per document, so the script returns 1 only on the
     * first install. Later runs on the same document return 0. Wrapped history calls and hash or
     * popstate events report to AndroidUi.onRoute only when location.hash really changed.
     */
    private static final String ROUTE_HOOK_JS = "(function(){if(window.__uiRoute)return 0;"
            + "window.__uiRoute=1;var last=location.hash;function note(){try{if(location.hash!==last)"
            + "{last=location.hash;AndroidUi.onRoute(last)}}catch(e){}}"
            + "['pushState','replaceState'].forEach(function(name){var original=history[name];"
            + "history[name]=function(){var result=original.apply(this,arguments);note();return result}});"
            + "addEventListener('hashchange',note);addEventListener('popstate',note);return 1})()";

    /**
     * Yields one space-separated key=value string. If performance.memory is missing, the JS heap
     * fields come out as 0, and bytes round to KB, so 1536 bytes becomes 2.
     */
    private static final String PAGE_PROBE_JS =
            "(function(){var m=performance.memory||{},v=document.getElementsByTagName('video'),"
            + "playing=0;for(var i=0;i<v.length;i++)if(!v[i].paused)playing++;"
            + "function kb(bytes){return Math.round((bytes||0)/1024)}"
            + "return 'route='+location.hash+' nodes='+document.getElementsByTagName('*').length"
            + "+' images='+document.images.length+' videos='+v.length+' playing='+playing"
            + "+' js_used_kb='+kb(m.usedJSHeapSize)+' js_total_kb='+kb(m.totalJSHeapSize)"
            + "+' js_limit_kb='+kb(m.jsHeapSizeLimit)"
            + "+' visible='+(document.visibilityState==='visible')})()";
    // Checked by uimem before reattaching the view: true while an editable element has focus.
    private static final String EDITABLE_FOCUSED_JS =
            "(function(){var e=document.activeElement;return document.hasFocus()&&!!e&&"
                    + "(e.isContentEditable||/^(INPUT|TEXTAREA|SELECT)$/.test(e.tagName))})()";

    public static final String RELEASE_COMMAND = "/uimem";

    /**
     * WebView calls and view-tree changes go through this main-looper handler, never through the
     * worker.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * These counts accumulate across threads and are reset by each report, so a report shows the
     * traffic since the previous one.
     */
    private static final AtomicLong browserEvents = new AtomicLong();
    private static final AtomicLong browserEventChars = new AtomicLong();
    /**
     * The tick counter, lastSampleAt and eventSampleQueued are only read and written on the worker
     * thread, so they need no lock.
     */
    private static int ticks;
    /**
     * Each background or foreground call bumps this, which lets a delayed background report tell
     * whether the app changed state in the meantime.
     */
    private static final AtomicInteger backgroundGeneration = new AtomicInteger();
    private static long lastSampleAt;
    private static boolean eventSampleQueued;
    /**
     * A weak reference, so telemetry does not keep a destroyed view alive. Each start call
     * replaces it.
     */
    private static volatile WeakReference<WebView> webView = new WeakReference<>(null);
    private static volatile String lastEvent = "start";
    private static volatile boolean keyboardOpen;
    /**
     * Allows a single uimem run at a time. Every exit path of the run sets it back to false.
     */
    private static final AtomicBoolean releaseRunning = new AtomicBoolean();
    private static final AtomicBoolean readFailureLogged = new AtomicBoolean();
    private static volatile boolean gestureActive;
    /**
     * Guarded by the class lock. It is created once by the first start call and never replaced.
     */
    private static Handler worker;

    private UiTelemetry() {
    }

    /**
     * May be called again with a new view. That call swaps the reference and registers the
     * interface again, but only the first call creates the thread and starts the tick loop.
     */
    public static void start(WebView view) {
        webView = new WeakReference<>(view);
        view.addJavascriptInterface(new RouteListener(), JS_INTERFACE);
        synchronized (UiTelemetry.class) {
            if (worker != null) {
                return;
            }
            HandlerThread thread = new HandlerThread("UiTelemetry", Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            worker = new Handler(thread.getLooper());
            worker.postDelayed(UiTelemetry::tick, TICK_MS);
        }
    }

    public static void onPageFinished(WebView view) {
        // evaluateJavascript hands back the script result as JSON text, so a fresh install arrives
        // as "1". A repeat run on the same document logs nothing.
        view.evaluateJavascript(ROUTE_HOOK_JS, result -> {
            if ("1".equals(result)) {
                event("page loaded");
            }
        });
    }

    /**
     * The log line is written at once on the caller's thread. Before start there is no worker, so
     * an event produces only that line.
     */
    public static void event(String name) {
        Log.i(TAG, "[UI] event " + name);
        lastEvent = name;
        Handler handler = worker();
        if (handler != null) {
            handler.post(() -> sampleAroundEvent(name));
        }
    }

    /**
     * Any action other than UP or CANCEL, including MOVE, marks a gesture as active. uimem waits
     * while one is active.
     */
    public static void touch(int action) {
        gestureActive = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
    }

    public static void keyboard(boolean open) {
        keyboardOpen = open;
        event(open ? "keyboard open" : "keyboard closed");
    }

    public static void browserEvent(String content) {
        browserEvents.incrementAndGet();
        browserEventChars.addAndGet(content.length());
    }

    /**
     * Example: background at 0 s bumps the generation to 1, and foreground at 4 s bumps it to 2.
     * At 15 s the delayed task sees 1 != 2 and skips the report.
     */
    public static void background() {
        int generation = backgroundGeneration.incrementAndGet();
        event("background");
        Handler handler = worker();
        if (handler == null) {
            return;
        }
        handler.postDelayed(() -> {
            if (generation == backgroundGeneration.get()) {
                report("background +15s");
            }
        }, BACKGROUND_REPORT_AFTER_MS);
    }

    public static void foreground() {
        backgroundGeneration.incrementAndGet();
        event("foreground");
    }

    public static void measureWebViewRelease() {
        // Before start there is no worker, so nothing happens. A request made while a run is in
        // progress fails the compareAndSet and is ignored.
        if (worker() != null && releaseRunning.compareAndSet(false, true)) {
            event("uimem requested");
            MAIN.postDelayed(() -> reattachWhenIdle(RELEASE_RETRIES, false), RELEASE_START_AFTER_MS);
        }
    }

    /**
     * Example: 60000 ms gives "uimem +60s".
     */
    private static String releaseLabel(long afterMs) {
        return "uimem +" + (afterMs / 1000) + "s";
    }

    /**
     * Synchronized on the class, like the creation in start, so other threads see the worker once
     * it exists.
     */
    private static synchronized Handler worker() {
        return worker;
    }

    private static void reattachWhenIdle(int retries, boolean settleReported) {
        // Runs on the main looper: reports "uimem before" on the worker first, then
        // reattaches once no touch, keyboard or focused input is active.
        if (gestureActive || keyboardOpen) {
            retryOrSkip(retries, gestureActive ? "touch" : "keyboard");
            return;
        }
        if (!settleReported) {
            worker().post(() -> {
                report("uimem before");
                MAIN.post(() -> reattachWhenIdle(retries, true));
            });
            return;
        }
        WebView view = webView.get();
        if (view == null) {
            SentryLogcatAdapter.w(TAG, "[UI] event uimem skipped: the web view is gone");
            releaseRunning.set(false);
            return;
        }
        // The script result is JSON text, so focus arrives as "true". Touch and keyboard are
        // checked again inside the callback because they can change while the script runs.
        view.evaluateJavascript(EDITABLE_FOCUSED_JS, result -> {
            boolean editing = "true".equals(result);
            if (!editing && !gestureActive && !keyboardOpen) {
                if (!reattachWebView()) {
                    releaseRunning.set(false);
                    return;
                }
                Handler handler = worker();
                // Both delays count from the reattach. Only the 60-second report clears the
                // running flag, so a new uimem can start after that.
                handler.postDelayed(() -> report(releaseLabel(RELEASE_FIRST_REPORT_AFTER_MS)), RELEASE_FIRST_REPORT_AFTER_MS);
                handler.postDelayed(() -> {
                    report(releaseLabel(RELEASE_LAST_REPORT_AFTER_MS));
                    releaseRunning.set(false);
                }, RELEASE_LAST_REPORT_AFTER_MS);
                return;
            }
            String reason = editing ? "focused input" : gestureActive ? "touch" : "keyboard";
            retryOrSkip(retries, reason);
        });
    }

    /**
     * A retry starts over with settleReported false, so each attempt that passes the touch and
     * keyboard check logs a new "uimem before" report.
     */
    private static void retryOrSkip(int retries, String reason) {
        if (retries > 0) {
            MAIN.postDelayed(() -> reattachWhenIdle(retries - 1, false), RELEASE_RETRY_MS);
            return;
        }
        SentryLogcatAdapter.w(TAG, "[UI] event uimem skipped: " + reason + " active");
        releaseRunning.set(false);
    }

    private static boolean reattachWebView() {
        // Detaches the web view and adds it back at its original index in the same parent.
        WebView view = webView.get();
        if (view == null || !(view.getParent() instanceof ViewGroup)) {
            SentryLogcatAdapter.w(TAG, "[UI] event uimem skipped: the web view is not attached");
            return false;
        }
        ViewGroup parent = (ViewGroup) view.getParent();
        // Re-adding at the same index keeps the view's place among its siblings in the parent.
        int index = parent.indexOfChild(view);
        parent.removeView(view);
        parent.addView(view, index);
        event("uimem view reattached");
        return true;
    }

    /**
     * Runs on the worker and schedules the next tick only after this one's work, so ticks never
     * overlap.
     */
    private static void tick() {
        if (++ticks % REPORT_EVERY_TICKS == 0) {
            report("tick");
        } else {
            sample("tick");
        }
        worker().postDelayed(UiTelemetry::tick, TICK_MS);
    }

    private static void sampleAroundEvent(String name) {
        // Example: a tick sample at 10.0 s followed by an event at 10.5 s skips the "at" sample,
        // because only 500 ms have passed.
        if (SystemClock.uptimeMillis() - lastSampleAt >= MIN_EVENT_SAMPLE_GAP_MS) {
            sample("at " + name);
        }
        // Only one delayed sample is pending at a time. Events at 0 s and 2 s give a single sample
        // at 3 s, labelled with the later event, since lastEvent is read when it fires.
        if (eventSampleQueued) {
            return;
        }
        eventSampleQueued = true;
        worker().postDelayed(() -> {
            eventSampleQueued = false;
            sample("3s after " + lastEvent);
        }, SAMPLE_AFTER_EVENT_MS);
    }

    private static void sample(String when) {
        // A read failure yields an empty map, so every field from that file logs as 0 rather than
        // stopping the line.
        Map<String, Long> system = readKbFields("/proc/meminfo");
        Map<String, Long> proc = readKbFields("/proc/self/status");
        // Sums the known consumers of memory. The extra reclaimable part is KReclaimable minus
        // SReclaimable, clamped at 0, so a larger SReclaimable adds nothing.
        long accounted = kb(system, "MemFree") + kb(system, "Buffers") + kb(system, "Cached")
                + kb(system, "SwapCached") + kb(system, "AnonPages") + kb(system, "Slab")
                + kb(system, "KernelStack") + kb(system, "PageTables")
                + kb(system, "VmallocUsed") + kb(system, "Percpu")
                + Math.max(0, kb(system, "KReclaimable") - kb(system, "SReclaimable"));
        Runtime runtime = Runtime.getRuntime();
        Log.i(TAG, "[UI] mem when=\"" + when
                + "\" avail_kb=" + kb(system, "MemAvailable")
                + " free_kb=" + kb(system, "MemFree")
                + " cached_kb=" + kb(system, "Cached")
                + " sys_anon_kb=" + kb(system, "AnonPages")
                + " sys_swap_kb=" + (kb(system, "SwapTotal") - kb(system, "SwapFree"))
                // Reported as is, even when negative.
                + " unaccounted_kb=" + (kb(system, "MemTotal") - accounted)
                + " rss_anon_kb=" + kb(proc, "RssAnon")
                + " rss_file_kb=" + kb(proc, "RssFile")
                + " swap_kb=" + kb(proc, "VmSwap")
                + " java_kb=" + (runtime.totalMemory() - runtime.freeMemory()) / 1024);
        // Set after the log line and used by sampleAroundEvent for its one-second gap.
        lastSampleAt = SystemClock.uptimeMillis();
    }

    /**
     * Runs on the worker. The mem line and the process line are synchronous, while the page line
     * appears later from the main thread.
     */
    private static void report(String when) {
        sample(when);
        Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memoryInfo);
        Log.i(TAG, "[UI] process when=\"" + when
                + "\" graphics_kb=" + memoryInfo.getMemoryStat("summary.graphics")
                + " java_heap_kb=" + memoryInfo.getMemoryStat("summary.java-heap")
                + " native_heap_kb=" + memoryInfo.getMemoryStat("summary.native-heap")
                + " code_kb=" + memoryInfo.getMemoryStat("summary.code")
                + " private_other_kb=" + memoryInfo.getMemoryStat("summary.private-other")
                + " system_kb=" + memoryInfo.getMemoryStat("summary.system")
                + " total_pss_kb=" + memoryInfo.getMemoryStat("summary.total-pss")
                + " total_swap_kb=" + memoryInfo.getMemoryStat("summary.total-swap")
                + " browser_events=" + browserEvents.getAndSet(0)
                + " browser_event_chars=" + browserEventChars.getAndSet(0));
        // WebView methods have to be called on the main thread, so the page probe is posted there.
        MAIN.post(() -> probePage(when));
    }

    private static void probePage(String when) {
        WebView view = webView.get();
        if (view == null) {
            return;
        }
        // Returns with no page line if the view has already been collected. The metrics text is
        // the JSON-encoded string produced by the script.
        view.evaluateJavascript(PAGE_PROBE_JS,
                metrics -> Log.i(TAG, "[UI] page when=\"" + when + "\" " + metrics));
    }

    /**
     * Example: "MemTotal:  3875432 kB" maps the key MemTotal to 3875432. Keys keep their exact
     * case and spelling.
     */
    private static Map<String, Long> readKbFields(String path) {
        Map<String, Long> result = new HashMap<>();
        try (BufferedReader in = new BufferedReader(new SentryFileReader(path))) {
            String line;
            while ((line = in.readLine()) != null) {
                int sep = line.indexOf(':');
                // Lines without a kB unit, such as a plain count, are skipped. So are lines
                // without a key before the colon.
                if (sep > 0 && line.endsWith(" kB")) {
                    String value = line.substring(sep + 1, line.length() - 3).trim();
                    try {
                        result.put(line.substring(0, sep), Long.parseLong(value));
                    } catch (NumberFormatException ignored) {
                        // Skip fields whose value is not a number.
                    }
                }
            }
        } catch (IOException e) {
            // Only the first read failure is logged.
            if (readFailureLogged.compareAndSet(false, true)) {
                SentryLogcatAdapter.w(TAG, "[UI] cannot read " + path + ": " + e);
            }
        }
        return result;
    }

    /**
     * A missing field reads as 0, so sums and differences still compute when a kernel omits a
     * counter.
     */
    private static long kb(Map<String, Long> fields, String key) {
        Long value = fields.get(key);
        return value != null ? value : 0;
    }

    /**
     * Its public methods are reachable from page JavaScript as AndroidUi, once start has
     * registered the interface.
     */
    private static final class RouteListener {
        @JavascriptInterface
        public void onRoute(String route) {
            if (route == null) {
                return;
            }
            // A longer route is cut to its first 80 characters. For example, a 100-character hash
            // keeps 80 of them.
            if (route.length() > MAX_ROUTE_LENGTH) {
                route = route.substring(0, MAX_ROUTE_LENGTH);
            }
            // Remove characters that can make one logcat value look like several
            // machine-readable key/value pairs.
            event("route " + route.replaceAll("[\\r\\n\"]", " "));
        }
    }
}
