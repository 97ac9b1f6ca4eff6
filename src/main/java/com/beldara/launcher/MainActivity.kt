/*
 * Runs the launcher screen from first start to the hand-off to the game. onCreate asks several
 * mirrors for the game files list and also loads the server list, with a deadline that falls back
 * to a cached files list and an empty server list. When both have reported, a worker thread checks
 * local files against the list, sets the download state kept in MainUtils, and loads a local HTML
 * page into a WebView. The page calls onEvent through a JavaScript bridge, and the activity sends
 * state back by dispatching actions to window.store. Pressing play either downloads packs and
 * files with delayed retries, or checks the nickname and replaces this activity with the game
 * activity once the store updater allows it.
 */
package com.beldara.launcher

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.webkit.WebViewCompat

import com.beldara.launcher.access.ZbtAccessChecker
import com.beldara.launcher.async.dto.response.FileInfo
import com.beldara.launcher.async.dto.response.GameFileInfoDto
import com.beldara.launcher.async.dto.response.MonitoringDataLoaderListener
import com.beldara.launcher.async.dto.response.ServersList
import com.beldara.launcher.async.task.CacheChecker
import com.beldara.launcher.config.Config
import com.beldara.launcher.config.ResourceMirrors
import com.beldara.launcher.domain.enums.DownloadType
import com.beldara.launcher.download.ArchiveInstaller
import com.beldara.launcher.download.DownloadListener
import com.beldara.launcher.download.FileDownloader
import com.beldara.launcher.storage.GameStorage
import com.beldara.launcher.storage.NativeStorage
import com.beldara.launcher.utils.MainUtils
import com.beldara.mobile.BuildConfig
import com.beldara.mobile.R
import com.beldara.mobile.analytics.AppAnalytics
import com.beldara.mobile.core.Samp
import com.beldara.mobile.databinding.ActivityMainBinding
import com.beldara.mobile.update.StoreUpdater
import com.google.gson.GsonBuilder

import io.sentry.android.core.SentryLogcatAdapter

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlin.system.exitProcess

import okhttp3.OkHttpClient

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Its fields are used from the main thread, from worker threads and from the JavaScript bridge.
 * For that reason the startup flags are volatile and the single check that starts the interface is
 * synchronized.
 */
class MainActivity : AppCompatActivity() {
    private companion object {
        const val TAG = "LauncherStartup"
        const val DEFAULT_CHAT_MAX_MESSAGES = 8
        /**
         * Each entry is a logcat filterspec of the form tag:priority. The final "*:E" sets the
         * level for every tag not listed, so other tags write only errors and above to the crash
         * log.
         */
        val CRASH_LOG_FILTERS = arrayOf(
            "CRASH:V",
            "CLIENT:V",
            "System.out:I",
            "ZbtAccess:V",
            "ResourceMirrors:V",
            "LauncherStartup:V",
            "CEF:V",
            "DEBUG:V",
            "AndroidRuntime:V",
            "Choreographer:I",
            "OpenGLRenderer:I",
            "Watchdog:V",
            "lmkd:V",
            "lowmemorykiller:V",
            "ActivityManager:W",
            "*:E"
        )
        /**
         * Each attempt asks every mirror for info.json. A new attempt starts only after all
         * mirrors failed on the previous one, and the last failed attempt lets the interface start
         * anyway.
         */
        const val MAX_STARTUP_REQUEST_ATTEMPTS = 3
        /**
         * Pause between two info.json attempts. With 3 attempts and a 15 s call timeout, the worst
         * case is about 15 + 2 + 15 + 2 + 15 = 49 s before the files request is given up.
         */
        const val STARTUP_RETRY_DELAY_MS = 2_000L
        // Upper bound on how long we wait for /info.json and /launcher/servers
        // before showing the interface with whatever we already have.
        const val STARTUP_DEADLINE_MS = 20_000L
        /**
         * How long launcherPageWatchdog waits for the page's on_page_loaded event before it offers
         * a WebView update.
         */
        const val LAUNCHER_PAGE_TIMEOUT_MS = 15_000L
        /**
         * The OkHttp call timeout covers the whole call, including connection retries, so one
         * mirror request never runs past 15 s.
         */
        const val HTTP_CALL_TIMEOUT_S = 15L
        /**
         * Two back presses must come within this window for the activity to close.
         */
        const val BACK_EXIT_WINDOW_MS = 2_000L
        /**
         * Name of the log file that logcat writes through GameStorage. The rotated copies get the
         * suffixes .1 and .2.
         */
        const val CRASH_LOG_FILE = "logcat.txt"
        /**
         * Wait before a failed download is started again by RetryingDownloadListener.
         */
        const val DOWNLOAD_RETRY_DELAY_MS = 3_000L
    }

    /**
     * Request code passed with the runtime permission request in checkPermissions.
     */
    private val REQUEST_ID = 228

    lateinit var binding: ActivityMainBinding
    /**
     * Reads the view from binding each time it is used, so it is valid only after onCreate has
     * inflated the layout.
     */
    private val launcherWebView: WebView
        get() = binding.launcherWebView

    /**
     * Permissions requested after the splash fades out. RECORD_AUDIO is always in the list;
     * POST_NOTIFICATIONS is added only on API 33 and above, where it is a runtime permission.
     */
    private val permissionList = buildList {
        add(Manifest.permission.RECORD_AUDIO)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            add(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * Assigned in the init block below, which runs during construction before onCreate.
     */
    private var networkService: NetworkService
    /**
     * Kept so a retry reaches the current downloader. onDestroy sets it to null, which turns any
     * pending file retry into a no-op.
     */
    private var fileDownloader: FileDownloader? = null
    /**
     * The running logcat process. startCrashLog destroys it before it starts a new one.
     */
    private var crashLogProcess: Process? = null

    /**
     * Lazy, so the one client is built the first time it is used, which happens in the init block.
     * Retrofit and the ZbtAccessChecker then share it.
     */
    private val launcherHttpClient: OkHttpClient by lazy { createLauncherHttpClient() }

    private val zbtAccessChecker: ZbtAccessChecker by lazy {
        ZbtAccessChecker(launcherHttpClient) { message, throwable ->
            Log.e("ZbtAccess", message, throwable)
        }
    }
    /**
     * Non-null while an access check is in flight. While it is set, onEvent ignores every page
     * event and installGame returns at once.
     */
    private var zbtAccessCall: ZbtAccessChecker.PendingCheck? = null
    /**
     * Null when StoreUpdater.create returns none. In that case launchGame starts the game without
     * waiting for the updater.
     */
    private var storeUpdater: StoreUpdater? = null
    /**
     * Set only by tearDownLauncherUi. Callbacks that arrive later, such as download retries, page
     * events or pack checks, test it so they do not touch the destroyed WebView.
     */
    private var launcherUiTornDown = false
    // Set as soon as the game activity is scheduled, so a second click on the
    // play button during the delay in startGameActivity cannot start it twice.
    private var gameLaunchPending = false

    // CEF is started only once /info.json AND /launcher/servers have reported in.
    private val startupHandler = Handler(Looper.getMainLooper())
    /**
     * Written by the deadline runnable, by the files request and by its final failure, and read
     * inside the synchronized startCefIfReady.
     */
    @Volatile
    private var filesInfoReady = false
    /**
     * Set when the server list arrives or when the deadline gives up on it.
     * monitoringDataLoadedSuccess also reads it to spot a list that arrives late.
     */
    @Volatile
    private var monitoringReady = false
    /**
     * Set once, inside startCefIfReady. It makes every later call to startCefIfReady return early.
     */
    @Volatile
    private var cefStarted = false
    // Set once the launcher page reports that it has loaded, which is what
    // everything that reveals or shows the interface waits for.
    private var launcherPageLoaded = false
    /**
     * Taken from elapsedRealtime in onCreate and used only for the timings in the log.
     */
    private var startupStartedAt = 0L

    private fun elapsedSinceStartup(): Long = SystemClock.elapsedRealtime() - startupStartedAt

    /**
     * Posted from onCreate, and removed by startCefIfReady or onDestroy. It forces the server list
     * to empty, but uses the files list only if a cached copy exists. Otherwise it keeps waiting
     * for info.json or for the last failed attempt.
     */
    private val startupDeadline = Runnable {
        // The interface may already have started from the two responses, so a late run does
        // nothing.
        if (cefStarted) return@Runnable

        Log.w(TAG, "Startup deadline hit after ${elapsedSinceStartup()} ms: filesInfoReady=$filesInfoReady monitoringReady=$monitoringReady")

        // Without a cached files list the game files cannot be checked, so this flag stays false
        // and the interface does not start yet.
        if (!filesInfoReady) {
            if (CacheChecker.hasCachedFilesList(this)) {
                Log.w(TAG, "info.json is still pending, using the cached files list")
                filesInfoReady = true
            } else {
                Log.w(TAG, "info.json is still pending and there is no cached files list, waiting for it")
            }
        }

        // The page can be shown with no servers. If the list arrives later,
        // monitoringDataLoadedSuccess pushes it to the page.
        if (!monitoringReady) {
            Log.w(TAG, "launcher/servers is still pending, starting with an empty servers list")
            monitoringReady = true
        }

        // This starts the interface only if filesInfoReady is also true at this point.
        startCefIfReady()
    }

    init {
        // The base URL is only what Retrofit requires here. The files list is fetched with a full
        // mirror URL built in loadInfo. The lenient Gson also accepts slightly malformed JSON from
        // the mirrors.
        networkService = Retrofit.Builder()
            .baseUrl("https://mobile.example/")
            .client(launcherHttpClient)
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setLenient().create()))
            .build()
            .create(NetworkService::class.java)
    }

    /**
     * Synchronized because the deadline runnable, the files callbacks and the servers listener can
     * all call it. Both flags must be true, and cefStarted is set before the worker thread starts,
     * so the interface is loaded at most once.
     */
    @Synchronized
    private fun startCefIfReady() {
        if (cefStarted || !filesInfoReady || !monitoringReady) return

        cefStarted = true
        // The deadline is no longer needed once startup has gone ahead.
        startupHandler.removeCallbacks(startupDeadline)
        Log.i(TAG, "Startup requests done after ${elapsedSinceStartup()} ms, checking game files")

        // Checking the game files reads local storage, so it runs on a new thread, and the result
        // is passed back to the UI thread.
        Thread {
            val started = SystemClock.elapsedRealtime()
            val invalidFilesList = CacheChecker.getInvalidFilesList(this)
            // Packs are used only when something is out of date and no game files exist at all. An
            // install that only needs an update downloads single files instead.
            val archivesToInstall = if (invalidFilesList.isNotEmpty() && CacheChecker.hasNoGameFiles(this)) {
                CacheChecker.getFilesList(this).archives.orEmpty()
            } else {
                emptyList()
            }
            Log.i(TAG, "Game files check took ${SystemClock.elapsedRealtime() - started} ms, ${invalidFilesList.size} files to update, ${archivesToInstall.size} packs")

            // The MainUtils state is written on the UI thread before the page loads. The page's
            // on_page_loaded handler reads it to choose the game status and the size shown in the
            // progress bar.
            runOnUiThread {
                if (invalidFilesList.isNotEmpty()) {
                    MainUtils.FILES_TO_UPDATE = invalidFilesList
                    MainUtils.ARCHIVES_TO_INSTALL = archivesToInstall
                    MainUtils.type = DownloadType.UPDATE_GAME_FILES
                } else {
                    MainUtils.type = DownloadType.READY
                }

                loadCefInterface()
            }
        }.start()
    }

    /**
     * Connect, read and write each time out after 12 s, while the call timeout caps the whole
     * request at 15 s. retryOnConnectionFailure lets OkHttp try again on a dropped connection
     * within that limit.
     */
    private fun createLauncherHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(12L, TimeUnit.SECONDS)
            .readTimeout(12L, TimeUnit.SECONDS)
            .writeTimeout(12L, TimeUnit.SECONDS)
            .callTimeout(HTTP_CALL_TIMEOUT_S, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    /**
     * lastBackPressAt is a local variable captured by the callback, so it lives only as long as
     * this callback.
     */
    private fun setupDoubleBackToExit() {
        var lastBackPressAt = 0L
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val now = System.currentTimeMillis()
                val sinceLast = now - lastBackPressAt
                // The range starts at 1 ms, so two presses counted in the same millisecond do not
                // close the activity. Example: the first press at t=0 stores the time and shows
                // the toast, and a second press at t=1500 falls in 1..2000 and finishes the
                // activity.
                if (sinceLast in 1L..BACK_EXIT_WINDOW_MS) {
                    finish()
                } else {
                    // A press outside the window starts a new window. The first press ever always
                    // lands here, because the time since 0 is far larger than 2000 ms.
                    lastBackPressAt = now
                    Toast.makeText(
                        this@MainActivity,
                        "Нажмите «Назад» ещё раз, чтобы выйти",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        GameStorage.init(this)

        startupStartedAt = SystemClock.elapsedRealtime()

        AppAnalytics.initialize(this)
        // The saved state is null only on a fresh start, so recreating the activity, for example
        // on rotation, does not count as another launcher open.
        if (savedInstanceState == null) {
            AppAnalytics.track(AppAnalytics.Event.LAUNCHER_OPENED)
        }

        val storeUpdater = StoreUpdater.create(this)
        // The updater is started before the layout is inflated. launchGame later asks it for
        // permission to start the game.
        storeUpdater?.start()
        this.storeUpdater = storeUpdater

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The existing log buffer is kept at launcher start. Only startGameActivity clears it, to
        // begin a fresh log for the game session.
        startCrashLog(clearBuffer = false)
        setupDoubleBackToExit()

        setupSplashVideo()
        // This runs before any page event can ask for a settings reset, so settings.ini exists by
        // the time the page reads settings.
        copySettingsIfNeeded()

        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

        // The files list and the server list are requested at the same time. startCefIfReady waits
        // for both.
        loadInfo()

        ServersList.load(networkService, object : MonitoringDataLoaderListener {
            override fun monitoringDataLoadedSuccess() {
                // A late server list must still reach a page that is already
                // on screen. Before the page is ready this is a no-op and the
                // initial dispatch done on load covers it instead.
                if (monitoringReady && launcherPageLoaded && !launcherUiTornDown) {
                    // monitoringReady is still false the first time through, so this branch runs
                    // only when the deadline has already shown the page with an empty list.
                    pushServersToPage()
                }
                monitoringReady = true
                startCefIfReady()
            }
        })

        // Starts the 20 s fallback. If both requests finish earlier, startCefIfReady removes it.
        startupHandler.postDelayed(startupDeadline, STARTUP_DEADLINE_MS)

    }

    /**
     * Removing the handler callbacks keeps the deadline and the watchdog from running on a
     * destroyed activity. Setting fileDownloader to null stops file retries. Teardown runs before
     * super.onDestroy.
     */
    override fun onDestroy() {
        storeUpdater?.stop()
        startupHandler.removeCallbacks(startupDeadline)
        startupHandler.removeCallbacks(launcherPageWatchdog)
        zbtAccessCall?.cancel()
        zbtAccessCall = null
        fileDownloader = null
        tearDownLauncherUi()
        super.onDestroy()
    }

    // Stops the splash video and releases the launcher WebView; runs only once.
    private fun tearDownLauncherUi() {
        if (launcherUiTornDown) return
        launcherUiTornDown = true

        // Exceptions are swallowed here and below, so teardown during onDestroy never throws.
        try {
            binding.splashVideoView.stopPlayback()
            binding.splashVideoView.visibility = View.GONE
        } catch (_: Exception) {
        }

        try {
            // The bridge is removed and a blank page is loaded first, so the old page cannot send
            // events. The view is detached from its parent before destroy, which WebView requires.
            launcherWebView.apply {
                stopLoading()
                onPause()
                removeJavascriptInterface("AndroidInterface")
                loadUrl("about:blank")
                clearHistory()
                clearCache(true)
                (parent as? ViewGroup)?.removeView(this)
                destroy()
            }
        } catch (_: Exception) {
        }
    }

    override fun onRestart() {
        super.onRestart()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Forwards the activity's pause and resume to the WebView. The updater is told after the
     * activity itself has resumed.
     */
    override fun onResume() {
        launcherWebView.onResume()
        super.onResume()
        storeUpdater?.onResume()
    }

    override fun onPause() {
        launcherWebView.onPause()
        super.onPause()
    }

    /**
     * attempt counts from 1 up to MAX_STARTUP_REQUEST_ATTEMPTS. Each attempt has its own calls
     * list, its own finished flag and its own failure count, captured by its callbacks.
     */
    private fun loadInfo(attempt: Int = 1) {
        // Every mirror is asked at the same time and the first good files list
        // wins.
        val mirrors = ResourceMirrors.ordered()
        val calls = ArrayList<Call<GameFileInfoDto>>(mirrors.size)
        // Becomes true when one mirror succeeds or all have failed. After that, every other
        // callback of this attempt returns without doing anything.
        var finished = false
        var failedMirrors = 0

        // A mirror with no call counts as failed as well. Only the last failure of an attempt
        // reports it. Example: with 3 mirrors the count goes 1, 2, 3, and only on 3 does
        // onFilesInfoRequestFailed run.
        fun mirrorFailed(mirror: String, attempt: Int, startedAt: Long, t: Throwable) {
            if (finished) return
            Log.w(TAG, "info.json attempt $attempt on $mirror failed after ${SystemClock.elapsedRealtime() - startedAt} ms: $t")
            ResourceMirrors.logFailure(mirror, "info.json", t)

            failedMirrors++
            if (failedMirrors >= mirrors.size) {
                finished = true
                onFilesInfoRequestFailed(attempt)
            }
        }

        for (mirror in mirrors) {
            val url = "$mirror${Config.FILE_INFO_PATH}"
            val startedAt = SystemClock.elapsedRealtime()

            Log.i(TAG, "info.json attempt $attempt: GET $url")

            val call = networkService.getFilesList(url)
            // A missing call is counted as a failure, so failedMirrors can still reach
            // mirrors.size and the attempt can end.
            if (call == null) {
                mirrorFailed(mirror, attempt, startedAt, IllegalStateException("Retrofit returned a null files-list call"))
                continue
            }

            calls.add(call)
            call.enqueue(object : retrofit2.Callback<GameFileInfoDto> {
                override fun onResponse(call: Call<GameFileInfoDto>, response: Response<GameFileInfoDto>) {
                    // A response that arrives after another mirror won, or after all failed, is
                    // ignored.
                    if (finished) return
                    val elapsed = SystemClock.elapsedRealtime() - startedAt
                    Log.i(TAG, "info.json attempt $attempt: HTTP ${response.code()} from ${response.raw().request.url} in $elapsed ms")

                    // A non-2xx status and an empty body count as a failure of that mirror, the
                    // same as a network error.
                    if (!response.isSuccessful) {
                        mirrorFailed(mirror, attempt, startedAt, IOException("info.json returned HTTP ${response.code()}"))
                        return
                    }

                    val body = response.body()
                    if (body == null) {
                        mirrorFailed(mirror, attempt, startedAt, IOException("info.json returned an empty body"))
                        return
                    }

                    finished = true
                    // The other requests still running are cancelled. Their onFailure sees
                    // isCanceled and returns, so they are not counted or logged as failures.
                    for (other in calls) {
                        if (other !== call) other.cancel()
                    }

                    ResourceMirrors.markWorking(mirror)
                    // The list is saved even when the interface has already started from the
                    // cached copy, so the next launch uses this newer list.
                    CacheChecker.setFilesList(this@MainActivity, body)
                    if (cefStarted) {
                        Log.w(TAG, "info.json arrived after the launcher started from the cached list, it will be used on the next launch")
                    }
                    // If the deadline already started the interface, startCefIfReady returns at
                    // once because cefStarted is true.
                    filesInfoReady = true
                    startCefIfReady()
                }

                override fun onFailure(call: Call<GameFileInfoDto>, t: Throwable) {
                    // Calls cancelled by a winning mirror are not counted as failures.
                    if (call.isCanceled) return
                    mirrorFailed(mirror, attempt, startedAt, t)
                }
            })
        }

    }

    /**
     * The next attempt is posted on the startup handler. onDestroy does not remove it, but it only
     * sends requests again.
     */
    private fun onFilesInfoRequestFailed(attempt: Int) {
        if (attempt < MAX_STARTUP_REQUEST_ATTEMPTS) {
            startupHandler.postDelayed({ loadInfo(attempt + 1) }, STARTUP_RETRY_DELAY_MS)
            return
        }

        // Every mirror failed on every attempt; the interface is shown anyway.
        Log.e(TAG, "info.json failed on every mirror after $attempt attempts")
        AppAnalytics.track(AppAnalytics.Event.FILES_INFO_FAILED)
        // Marking the files as ready lets the interface start. The game file check then uses
        // whatever CacheChecker holds, or nothing.
        filesInfoReady = true
        startCefIfReady()
    }

    /**
     * Called once, from startCefIfReady on the UI thread. It sets up the WebView, installs the
     * AndroidInterface bridge, loads the local page and starts the page watchdog.
     */
    fun loadCefInterface() {
        val webSettings = launcherWebView.settings
        // A transparent background lets the splash video behind the WebView show through until the
        // page fades in.
        launcherWebView.setBackgroundColor(Color.TRANSPARENT)

        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.allowFileAccess = true
        webSettings.mediaPlaybackRequiresUserGesture = false
        // The page is always loaded fresh, never from the WebView cache.
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE

        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        webSettings.setSupportZoom(false)
        webSettings.builtInZoomControls = false
        webSettings.displayZoomControls = false
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true

        // The WebView package and version are logged, which helps when the page fails to load on
        // older WebViews.
        val currentWebViewPackage = WebViewCompat.getCurrentWebViewPackage(this)
        Log.i(TAG, "WebView: ${currentWebViewPackage?.packageName} ${currentWebViewPackage?.versionName}")

        // Page console output goes to logcat. Errors go through SentryLogcatAdapter as well.
        // Returning true tells the WebView the message has been handled.
        launcherWebView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                val message = "JS ${consoleMessage.messageLevel()}: ${consoleMessage.message()} " +
                        "(${consoleMessage.sourceId()}:${consoleMessage.lineNumber()})"

                if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    SentryLogcatAdapter.e(TAG, message)
                } else {
                    Log.i(TAG, message)
                }
                return true
            }
        }

        // The page calls this object's methods by the name AndroidInterface. Every event carries
        // its data as a JSON string.
        launcherWebView.addJavascriptInterface(object {
            @JavascriptInterface
            fun onEvent(event: String, jsonData: String) {
                // Bridge methods run on a WebView background thread. The JSON is parsed there, and
                // the handling moves to the UI thread below.
                val json = JSONObject(jsonData)
                runOnUiThread {
                    // All page events are ignored after teardown, while a game launch is
                    // scheduled, and while an access check is in flight. This also stops a second
                    // play click.
                    if (launcherUiTornDown) return@runOnUiThread
                    if (gameLaunchPending) return@runOnUiThread
                    if (zbtAccessCall != null) return@runOnUiThread

                    // This is the only event that reveals the interface. It ends the page watchdog
                    // and fills the page with servers, settings, nickname and game status.
                    if (event == "on_page_loaded") {
                        Log.i(TAG, "Launcher page loaded after ${elapsedSinceStartup()} ms")
                        launcherPageLoaded = true
                        startupHandler.removeCallbacks(launcherPageWatchdog)
                        // withStartAction sends the state as the 500 ms fade-in starts, so the
                        // page is filled before it is fully visible.
                        launcherWebView.animate()
                            .alpha(1f)
                            .setDuration(500)
                            .setInterpolator(AccelerateDecelerateInterpolator())
                            .withStartAction {
                                pushServersToPage()

                                val clientSettings = NativeStorage.getClientProperties(
                                    "debug", "fps", "timestamp", "ChatMaxMessages", "name"
                                )

                                val debugValue = clientSettings["debug"]
                                val fpsValue = clientSettings["fps"]
                                val timestampValue = clientSettings["timestamp"]
                                val chatMaxMessagesValue = clientSettings["ChatMaxMessages"]

                                // The settings list is rebuilt from the client properties. Toggles
                                // are true only when the stored value is exactly "1". The FPS
                                // limit and the chat line count go in as quoted strings.
                                launcherWebView.evaluateJavascript(
                                    """window.store.dispatch({ type: 'settings/setSettings', payload: [
                                { id: 1, name: 'Отображение FPS', previewUrl: '', enabled: ${if (debugValue == "1") "true" else "false"} },
                                { id: 2, name: 'Ограничитель FPS', previewUrl: '', current: '$fpsValue' },
                                { id: 3, name: 'Время в чате', previewUrl: '', enabled: ${if (timestampValue == "1") "true" else "false"} },
                                { id: 4, name: 'Количество строк чата', previewUrl: '', current: '$chatMaxMessagesValue' }
                            ] })""", null
                                )

                                val nickname = clientSettings["name"]
                                // JSONObject.quote escapes the nickname as a JS string literal, so
                                // quotes or backslashes in a name cannot break the script.
                                launcherWebView.evaluateJavascript(
                                    "window.store.dispatch({ type: 'app/setNicknameValue', payload: ${JSONObject.quote(nickname)} })",
                                    null
                                )

                                when (MainUtils.type) {
                                    DownloadType.UPDATE_GAME_FILES -> {
                                        // The byte total matches the path installGame will take:
                                        // the sum of the pack sizes when packs are waiting,
                                        // otherwise the sum of the single file sizes.
                                        val totalSize = if (MainUtils.ARCHIVES_TO_INSTALL.isNotEmpty()) {
                                            MainUtils.ARCHIVES_TO_INSTALL.sumOf { it.size }
                                        } else {
                                            MainUtils.FILES_TO_UPDATE.sumOf { it.size }
                                        }
                                        launcherWebView.evaluateJavascript(
                                            "window.store.dispatch({ type: 'app/setProgressSizeByte', payload: $totalSize })",
                                            null
                                        )

                                        launcherWebView.evaluateJavascript(
                                            "window.store.dispatch({ type: 'app/setGameStatus', payload: 'NotInstalled' })",
                                            null
                                        )
                                    }

                                    DownloadType.READY -> {
                                        launcherWebView.evaluateJavascript(
                                            "window.store.dispatch({ type: 'app/setGameStatus', payload: 'Ready' })",
                                            null
                                        )
                                    }
                                }
                            }

                        // The splash fades out over 800 ms, longer than the 500 ms page fade-in.
                        // Playback is stopped and the view hidden only at the end of the fade.
                        binding.splashVideoView.animate()
                            .alpha(0f)
                            .setDuration(800)
                            .setInterpolator(AccelerateDecelerateInterpolator())
                            .withEndAction {
                                binding.splashVideoView.stopPlayback()
                                binding.splashVideoView.visibility = View.GONE

                                // Permissions are requested only after the splash is gone, so the
                                // system dialog covers the finished interface.
                                checkPermissions()
                            }

                        return@runOnUiThread
                    }

                    // In READY the nickname typed on the page is saved first, because installGame
                    // reads it back from client properties. An empty value after trimming leaves
                    // the stored name as it is.
                    if (event == "game_button_click") {
                        if (MainUtils.type == DownloadType.READY) {
                            val nickname = json.optString("nickname").trim()
                            if (nickname.isNotEmpty()) {
                                NativeStorage.addClientProperty("name", nickname)
                            }
                        }

                        installGame(MainUtils.type)
                        return@runOnUiThread
                    }

                    // Each link event opens its external page through an ACTION_VIEW intent, so
                    // the system picks the app that handles it.
                    if (event == "click_battle_pass") {
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                "https://site.example/gift".toUri()
                            )
                        )
                        return@runOnUiThread
                    }

                    if (event == "click_telegram_card") {
                        startActivity(Intent(Intent.ACTION_VIEW, "https://t.me/examplechannel".toUri()))
                        return@runOnUiThread
                    }

                    if (event == "click_vk_link") {
                        startActivity(Intent(Intent.ACTION_VIEW, "https://vk.com/examplegroup".toUri()))
                        return@runOnUiThread
                    }

                    if (event == "click_ds_link") {
                        startActivity(Intent(Intent.ACTION_VIEW, "https://discord.com/invite/EXAMPLE".toUri()))
                        return@runOnUiThread
                    }

                    if (event == "click_tg_link") {
                        startActivity(Intent(Intent.ACTION_VIEW, "https://t.me/examplechannel".toUri()))
                        return@runOnUiThread
                    }

                    if (event == "select_server") {
                        // The server id is stored as a string. pushServersToPage reads it back to
                        // restore the selection.
                        NativeStorage.addClientProperty("server", json.getInt("serverId").toString())
                        return@runOnUiThread
                    }

                    // The value field is the id of the setting: 1 is the FPS display (debug) and 3
                    // is the chat time (timestamp). Any other id is ignored.
                    if (event == "toggle_setting") {
                        val value = json.getInt("value")

                        if (value == 1) {
                            // Only a stored "0" turns the setting on. Any other value, including
                            // "1" or a missing one, turns it off. The page is updated before the
                            // property is saved.
                            if (NativeStorage.getClientProperty("debug") == "0") {
                                launcherWebView.evaluateJavascript(
                                    "window.store.dispatch({ type: 'settings/updateClientSetting', payload: { settingId: $value, data: { enabled: true } } })",
                                    null
                                )

                                NativeStorage.addClientProperty("debug", "1")
                            } else {
                                launcherWebView.evaluateJavascript(
                                    "window.store.dispatch({ type: 'settings/updateClientSetting', payload: { settingId: $value, data: { enabled: false } } })",
                                    null
                                )

                                NativeStorage.addClientProperty("debug", "0")
                            }

                            return@runOnUiThread
                        }

                        if (value == 3) {
                            if (NativeStorage.getClientProperty("timestamp") == "0") {
                                launcherWebView.evaluateJavascript(
                                    "window.store.dispatch({ type: 'settings/updateClientSetting', payload: { settingId: $value, data: { enabled: true } } })",
                                    null
                                )

                                NativeStorage.addClientProperty("timestamp", "1")
                            } else {
                                launcherWebView.evaluateJavascript(
                                    "window.store.dispatch({ type: 'settings/updateClientSetting', payload: { settingId: $value, data: { enabled: false } } })",
                                    null
                                )

                                NativeStorage.addClientProperty("timestamp", "0")
                            }

                            return@runOnUiThread
                        }

                        return@runOnUiThread
                    }

                    // Setting 2 steps the FPS limit down the ladder 144, 120, 60, 30. Setting 4
                    // lowers the chat line count.
                    if (event == "change_setting_minus") {
                        val value = json.getInt("value")
                        if (value == 2) {
                            val fps = NativeStorage.getClientProperty("fps")
                            // A value that is not on the ladder, such as "30" or an unknown one,
                            // is saved back unchanged.
                            val newFps = when (fps) {
                                "144" -> "120"
                                "120" -> "60"
                                "60" -> "30"
                                else -> fps
                            }
                            NativeStorage.addClientProperty("fps", newFps)
                            launcherWebView.evaluateJavascript(
                                "window.store.dispatch({ type: 'settings/updateClientSetting', payload: { settingId: $value, data: { current: '$newFps' } } })",
                                null
                            )
                            return@runOnUiThread
                        }

                        if (value == 4) {
                            // A missing or non-numeric value counts as DEFAULT_CHAT_MAX_MESSAGES,
                            // which is 8.
                            val current = NativeStorage.getClientProperty("ChatMaxMessages")?.toIntOrNull() ?: DEFAULT_CHAT_MAX_MESSAGES
                            // The result never goes below 4. Example: 8 gives 7, while 5 gives 4,
                            // and 4 also gives "4" because 3 is not above 4.
                            val newValue = (current - 1).takeIf { it > 4 }?.toString() ?: "4"
                            NativeStorage.addClientProperty("ChatMaxMessages", newValue)
                            launcherWebView.evaluateJavascript(
                                "window.store.dispatch({ type: 'settings/updateClientSetting', payload: { settingId: $value, data: { current: '$newValue' } } })",
                                null
                            )
                            return@runOnUiThread
                        }

                        return@runOnUiThread
                    }

                    if (event == "change_setting_plus") {
                        val value = json.getInt("value")
                        if (value == 2) {
                            val fps = NativeStorage.getClientProperty("fps")
                            // Steps up the same ladder, 30 to 60 to 120 to 144. At 144, or at an
                            // unknown value, it stays the same.
                            val newFps = when (fps) {
                                "30" -> "60"
                                "60" -> "120"
                                "120" -> "144"
                                else -> fps
                            }
                            NativeStorage.addClientProperty("fps", newFps)
                            launcherWebView.evaluateJavascript(
                                "window.store.dispatch({ type: 'settings/updateClientSetting', payload: { settingId: $value, data: { current: '$newFps' } } })",
                                null
                            )
                            return@runOnUiThread
                        }

                        if (value == 4) {
                            val current = NativeStorage.getClientProperty("ChatMaxMessages")?.toIntOrNull() ?: DEFAULT_CHAT_MAX_MESSAGES
                            // The result never goes above 12. Example: 8 gives 9, while 11 gives
                            // "12" because 12 is not below 12.
                            val newValue = (current + 1).takeIf { it < 12 }?.toString() ?: "12"
                            NativeStorage.addClientProperty("ChatMaxMessages", newValue)
                            launcherWebView.evaluateJavascript(
                                "window.store.dispatch({ type: 'settings/updateClientSetting', payload: { settingId: $value, data: { current: '$newValue' } } })",
                                null
                            )
                            return@runOnUiThread
                        }

                        return@runOnUiThread
                    }

                    if (event == "click_check_gamefiles") {
                        return@runOnUiThread
                    }

                    // Opens the share chooser for the logcat file, and does nothing if no file
                    // exists yet.
                    if (event == "click_send_logs") {
                        shareLogFile()
                        return@runOnUiThread
                    }

                    if (event == "click_reset_settings") {
                        resetSettings()
                        return@runOnUiThread
                    }
                }
            }
        }, "AndroidInterface")

        // The watchdog starts at the same time as the load. The on_page_loaded event removes it,
        // so it only runs if the page stays silent for 15 s.
        launcherWebView.loadUrl(Config.LAUNCHER_CEF)
        startupHandler.postDelayed(launcherPageWatchdog, LAUNCHER_PAGE_TIMEOUT_MS)
    }

    // Offers a WebView update when the launcher page has not reported loading
    // within LAUNCHER_PAGE_TIMEOUT_MS.
    private val launcherPageWatchdog = Runnable {
        // It does nothing if the page arrived in time, or if the activity is already finishing or
        // torn down.
        if (launcherPageLoaded || launcherUiTornDown || isFinishing || isDestroyed) return@Runnable

        val webViewPackage = WebViewCompat.getCurrentWebViewPackage(this)
        Log.e(TAG, "Launcher page did not load in $LAUNCHER_PAGE_TIMEOUT_MS ms, WebView ${webViewPackage?.packageName} ${webViewPackage?.versionName}")

        // The dialog cannot be cancelled, so the user must either open the store or close the
        // launcher.
        val dialog = AlertDialog.Builder(this)
            .setMessage(R.string.launcher_webview_outdated)
            .setCancelable(false)

        val packageName = webViewPackage?.packageName
        // The update button is offered only when the current WebView package is known. It opens
        // the store app, or the store's web page when no app handles the store link.
        if (packageName != null) {
            dialog.setPositiveButton(R.string.launcher_webview_update) { _, _ ->
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, "market://details?id=$packageName".toUri()))
                } catch (_: ActivityNotFoundException) {
                    startActivity(Intent(Intent.ACTION_VIEW, "https://play.google.com/store/apps/details?id=$packageName".toUri()))
                }
            }
        }

        dialog
            .setNegativeButton(R.string.launcher_webview_close) { _, _ -> finish() }
            .show()
    }

    // Sends the whole server list and the saved selection to the page.
    private fun pushServersToPage() {
        // Builds a JS array literal. Each entry ends with a comma, including the last, which JS
        // allows. Example: two servers give [ {…}, {…}, ].
        var payload = ""
        ServersList.servers.forEach { server ->
            payload += "{ id: ${server.serverID}, name: ${JSONObject.quote(server.name)}, online: ${server.online} },"
        }
        launcherWebView.evaluateJavascript(
            "window.store.dispatch({ type: 'servers/setServers', payload: [ $payload ] })",
            null
        )

        // A saved server id that is missing or not a number selects nothing, and the page keeps
        // its own default.
        NativeStorage.getClientProperty("server").toIntOrNull()?.let { selectedId ->
            launcherWebView.evaluateJavascript(
                "window.store.dispatch({ type: 'servers/setSelectedServer', payload: $selectedId })",
                null
            )
        }
    }

    /**
     * The looping splash plays until on_page_loaded fades it out. If playback fails, the WebView
     * is shown at once.
     */
    private fun setupSplashVideo() {
        val splashVideoUri = "android.resource://$packageName/${R.raw.splash}".toUri()
        binding.splashVideoView.setVideoURI(splashVideoUri)
        binding.splashVideoView.alpha = 1f
        binding.splashVideoView.visibility = View.VISIBLE

        binding.splashVideoView.setOnPreparedListener { mediaPlayer ->
            mediaPlayer.isLooping = true

            val videoWidth = mediaPlayer.videoWidth
            val videoHeight = mediaPlayer.videoHeight

            // Posted so the view has been laid out and its width and height are known.
            binding.splashVideoView.post {
                val viewWidth = binding.splashVideoView.width.toFloat()
                val viewHeight = binding.splashVideoView.height.toFloat()

                // The larger of the two ratios is used, so the video covers the whole view and the
                // overflow is cropped around the centre. Example: a 1000x2000 view and a 1000x500
                // video give ratios 1 and 4, so the scale is 4, the scaled size is 4000x2000, and
                // the view gets scaleX 4 and scaleY 1.
                if (viewWidth > 0f && viewHeight > 0f && videoWidth > 0 && videoHeight > 0) {
                    val widthRatio = viewWidth / videoWidth
                    val heightRatio = viewHeight / videoHeight
                    val scale = maxOf(widthRatio, heightRatio)

                    val scaledWidth = videoWidth * scale
                    val scaledHeight = videoHeight * scale

                    binding.splashVideoView.pivotX = viewWidth / 2f
                    binding.splashVideoView.pivotY = viewHeight / 2f
                    binding.splashVideoView.scaleX = scaledWidth / viewWidth
                    binding.splashVideoView.scaleY = scaledHeight / viewHeight
                }

                // Playback starts even when a size is zero and no scaling was applied.
                binding.splashVideoView.start()
            }
        }

        // On a playback error the splash is hidden and the WebView made fully visible, so the
        // launcher does not stay blank. Returning false lets VideoView run its own error handling
        // as well.
        binding.splashVideoView.setOnErrorListener { _, _, _ ->
            binding.splashVideoView.visibility = View.GONE
            launcherWebView.alpha = 1f
            false
        }
    }

    private fun checkPermissions() {
        // Only the permissions not yet granted are requested. When all are granted, no dialog
        // appears.
        val notGranted = permissionList.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }

        if (notGranted.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, notGranted.toTypedArray(), REQUEST_ID)
        }
    }

    /**
     * Public and thread-neutral. It moves to the UI thread because evaluateJavascript must run
     * there. All values are in bytes.
     */
    fun updateDownloadProgress(progressSpeed: Long, currentSize: Long, totalSize: Long) {
        runOnUiThread {
            launcherWebView.evaluateJavascript(
                "window.store.dispatch({ type: 'app/setProgress', payload: { speedByte: $progressSpeed, sizeByte: $totalSize, progressByte: $currentSize } })",
                null
            )
        }
    }

    private fun getCurrentVersion(): Int {
        return try {
            packageManager.getPackageInfo(packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            finish()
            exitProcess(0)
        }
    }

    /**
     * The default settings.ini from the assets is copied to the app's external files directory
     * only when no copy exists yet. A failed copy is only printed.
     */
    private fun copySettingsIfNeeded() {
        val settingsFile = File(getExternalFilesDir(null), Config.NATIVE_SETTINGS_FILE_PATH)
        if (!settingsFile.exists()) {
            try {
                settingsFile.parentFile?.mkdirs()
                assets.open("settings.ini").use { inputStream ->
                    FileOutputStream(settingsFile).use { outputStream ->
                        inputStream.copyTo(outputStream)
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * A reset replaces settings.ini with the asset copy only when the file exists. In both cases
     * the settings are then read again and sent to the page.
     */
    private fun resetSettings() {
        val settingsFile = File(getExternalFilesDir(null), Config.NATIVE_SETTINGS_FILE_PATH)
        if (settingsFile.exists()) {
            settingsFile.delete()
            try {
                settingsFile.parentFile?.mkdirs()
                assets.open("settings.ini").use { inputStream ->
                    FileOutputStream(settingsFile).use { outputStream ->
                        inputStream.copyTo(outputStream)
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        // The settings list dispatched here matches the one sent on page load, without the
        // nickname.
        runOnUiThread {
            val clientSettings = NativeStorage.getClientProperties(
                "debug", "fps", "timestamp", "ChatMaxMessages"
            )

            val debugValue = clientSettings["debug"]
            val fpsValue = clientSettings["fps"]
            val timestampValue = clientSettings["timestamp"]
            val chatMaxMessagesValue = clientSettings["ChatMaxMessages"]

            launcherWebView.evaluateJavascript(
                """window.store.dispatch({ type: 'settings/setSettings', payload: [
                { id: 1, name: 'Отображение FPS', previewUrl: '', enabled: ${if (debugValue == "1") "true" else "false"} },
                { id: 2, name: 'Ограничитель FPS', previewUrl: '', current: '$fpsValue' },
                { id: 3, name: 'Время в чате', previewUrl: '', enabled: ${if (timestampValue == "1") "true" else "false"} },
                { id: 4, name: 'Количество строк чата', previewUrl: '', current: '$chatMaxMessagesValue' }
            ] })""", null
            )
        }
    }

    /**
     * Runs on a new thread because it deletes files and starts a process. Any earlier logcat
     * process is destroyed first, so only one writes the file.
     */
    private fun startCrashLog(clearBuffer: Boolean) {
        Thread {
            try {
                crashLogProcess?.destroy()

                val logFile = GameStorage.file(CRASH_LOG_FILE)
                if (logFile.exists()) {
                    logFile.delete()
                }

                // Deletes logcat.txt.1 and logcat.txt.2, the rotated copies that the -n 2 option
                // below keeps.
                for (i in 1 until 3) {
                    File("${logFile.path}.$i").delete()
                }

                if (clearBuffer) {
                    // Clears the log buffer so the new file starts with this session.
                    try {
                        // waitFor makes sure the clear finishes before the new logcat starts, so
                        // old lines are not copied in.
                        Runtime.getRuntime().exec(arrayOf("logcat", "-c")).waitFor()
                    } catch (_: Exception) {
                    }
                }

                // Reads the main and crash buffers with thread and time details. The file rotates
                // at 4096 KB and keeps 2 old copies.
                crashLogProcess = Runtime.getRuntime().exec(
                    arrayOf(
                        "logcat", "-b", "main,crash",
                        "-v", "threadtime",
                        "-r", "4096", "-n", "2",
                        "-f", logFile.path,
                        *CRASH_LOG_FILTERS
                    )
                )
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }.start()
    }

    /**
     * The log file is shared through the FileProvider with a read grant to the chosen app. If the
     * provider refuses the file, the IllegalArgumentException is only printed.
     */
    private fun shareLogFile() {
        val logFile = GameStorage.file(CRASH_LOG_FILE)
        if (!logFile.exists()) return

        try {
            val logUri = FileProvider.getUriForFile(this, "$packageName.provider", logFile)
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, logUri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(shareIntent, "Поделиться логами"))
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    // Retries a failed download after DOWNLOAD_RETRY_DELAY_MS while the
    // launcher is still alive.
    private inner class RetryingDownloadListener(
        private val retry: () -> Unit,
        private val onComplete: () -> Unit,
    ) : DownloadListener {

        /**
         * The retry is counted in analytics only once per listener, however many times the
         * download fails.
         */
        private var retryTracked = false

        override fun onDownloadComplete() {
            onComplete()
        }

        override fun onDownloadFailed() {
            if (!retryTracked) {
                retryTracked = true
                AppAnalytics.track(AppAnalytics.Event.DOWNLOAD_RETRY)
            }
            // It retries after 3 s with no limit, and only stops once the launcher UI is torn
            // down.
            startupHandler.postDelayed({
                if (!launcherUiTornDown) retry()
            }, DOWNLOAD_RETRY_DELAY_MS)
        }
    }

    /**
     * The retry runs install() again on the same installer. When the install completes, the pack
     * list is cleared, so a later play click takes the file path.
     */
    private fun installArchives(archives: List<FileInfo>) {
        val archiveInstaller = ArchiveInstaller(this, archives)
        archiveInstaller.setDownloadListener(RetryingDownloadListener(
            retry = { archiveInstaller.install() },
            onComplete = {
                MainUtils.ARCHIVES_TO_INSTALL = emptyList()

                // The files still missing after unpacking are checked off the
                // UI thread.
                Thread {
                    // The files are checked again after unpacking, because the packs may not cover
                    // every file in the list.
                    val remainingFiles = CacheChecker.getInvalidFilesList(this)
                    Log.i(TAG, "Packs unpacked, ${remainingFiles.size} files left to download")

                    runOnUiThread {
                        if (launcherUiTornDown) return@runOnUiThread
                        // Both branches run on the UI thread and only while the launcher is still
                        // shown.
                        if (remainingFiles.isEmpty()) onGameFilesReady()
                        else downloadFiles(remainingFiles)
                    }
                }.start()
            },
        ))
        archiveInstaller.install()
    }

    /**
     * The list is saved in MainUtils before the download starts. The downloader is kept in a
     * field, so the retry goes through fileDownloader and stops once onDestroy sets it to null.
     */
    private fun downloadFiles(files: List<FileInfo>) {
        MainUtils.FILES_TO_UPDATE = files

        val downloader = FileDownloader(this, files)
        fileDownloader = downloader
        downloader.apply {
            setDownloadListener(RetryingDownloadListener(
                retry = { fileDownloader?.downloadFiles() },
                onComplete = ::onGameFilesReady,
            ))
            downloadFiles()
        }
    }

    /**
     * Runs after the last pack or file is done. installApk comes before the status changes to
     * READY and the page is told.
     */
    private fun onGameFilesReady() {
        AppAnalytics.track(AppAnalytics.Event.DOWNLOAD_COMPLETED)
        installApk()
        MainUtils.type = DownloadType.READY
        runOnUiThread {
            launcherWebView.evaluateJavascript("window.store.dispatch({ type: 'app/setGameStatus', payload: 'Ready' })", null)
        }
    }

    /**
     * It does nothing while a launch is scheduled, while an access check runs, or after teardown.
     * The type is the value MainUtils held when the page sent the event.
     */
    private fun installGame(type: DownloadType) {
        if (gameLaunchPending || zbtAccessCall != null || launcherUiTornDown) return

        when (type) {
            DownloadType.UPDATE_GAME_FILES -> {
                runOnUiThread {
                    launcherWebView.evaluateJavascript("window.store.dispatch({ type: 'app/setGameStatus', payload: 'Installation' })", null)
                }
                AppAnalytics.track(AppAnalytics.Event.DOWNLOAD_STARTED)
                // Packs are preferred when waiting. Otherwise the single files from the last check
                // are downloaded.
                if (MainUtils.ARCHIVES_TO_INSTALL.isNotEmpty()) {
                    installArchives(MainUtils.ARCHIVES_TO_INSTALL)
                } else {
                    downloadFiles(MainUtils.FILES_TO_UPDATE)
                }
            }

            DownloadType.READY -> {
                runOnUiThread {
                    launcherWebView.evaluateJavascript("window.store.dispatch({ type: 'app/setGameStatus', payload: 'Ready' })", null)
                }
                val nickname = NativeStorage.getClientProperty("name").orEmpty()
                // A blank name or the placeholder Nick_Name, in any case, shows an error on the
                // page and stops the launch.
                if (nickname.isBlank() || nickname.equals("Nick_Name", ignoreCase = true)) {
                    runOnUiThread {
                        launcherWebView.evaluateJavascript(
                            "window.store.dispatch({ type: 'app/setNicknameError', payload: 'Укажите Nick_Name!' })",
                            null
                        )
                    }
                    return
                }

                // The limit counts UTF-8 bytes, not characters. Example: 12 Cyrillic letters are
                // 24 bytes and pass, while 13 are 26 bytes and are rejected.
                if (nickname.toByteArray(Charsets.UTF_8).size > 24) {
                    runOnUiThread {
                        launcherWebView.evaluateJavascript(
                            "window.store.dispatch({ type: 'app/setNicknameError', payload: 'Ник не должен быть длиннее 24 символов!' })",
                            null
                        )
                    }
                    return
                }

                // The closed-beta access list decides; only ALLOWED goes on to launchGame.
                checkZbtAccess(nickname)
            }
        }
    }

    private fun checkZbtAccess(nickname: String) {
        launcherWebView.evaluateJavascript("window.store.dispatch({ type: 'app/setNicknameError', payload: '' })", null)

        binding.zbtAccessOverlay.visibility = View.VISIBLE
        binding.zbtAccessOverlay.bringToFront()
        binding.zbtAccessOverlay.requestFocus()

        zbtAccessCall = zbtAccessChecker.check(nickname) { call, result ->
            runOnUiThread {
                if (zbtAccessCall !== call) return@runOnUiThread
                zbtAccessCall = null
                if (isFinishing || isDestroyed || launcherUiTornDown) return@runOnUiThread
                binding.zbtAccessOverlay.visibility = View.GONE

                when (result) {
                    ZbtAccessChecker.Result.ALLOWED -> launchGame()
                    ZbtAccessChecker.Result.DENIED -> {
                        showZbtError(R.string.zbt_access_denied)
                    }

                    ZbtAccessChecker.Result.UNAVAILABLE -> {
                        showZbtError(R.string.zbt_access_unavailable)
                    }
                }
            }
        }
    }

    private fun showZbtError(messageRes: Int) {
        val message = getString(messageRes)
        launcherWebView.evaluateJavascript(
            "window.store.dispatch({ type: 'app/setNicknameError', payload: ${JSONObject.quote(message)} })",
            null
        )
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * When a store updater exists, it decides when startGameActivity may run.
     */
    private fun launchGame() {
        val updater = storeUpdater
        if (updater != null) {
            updater.runWhenAllowed { startGameActivity() }
        } else {
            startGameActivity()
        }
    }

    /**
     * Internal, so the updater's callback can reach it. gameLaunchPending is set at once, so
     * repeated calls during the delay return early.
     */
    internal fun startGameActivity() {
        if (gameLaunchPending || isFinishing || isDestroyed || launcherUiTornDown) return
        gameLaunchPending = true

        // Clears the log buffer and starts a fresh log file, so the file covers the game session.
        startCrashLog(clearBuffer = true)

        // The loading cover is shown on top of everything before the short delay, then the WebView
        // is torn down.
        binding.gameLoadingCover.visibility = View.VISIBLE
        binding.gameLoadingCover.bringToFront()
        binding.gameLoadingCover.postDelayed({
            // The activity may have been finished or torn down during the delay.
            if (isFinishing || isDestroyed || launcherUiTornDown) return@postDelayed

            tearDownLauncherUi()
            val intent = Intent(this, Samp::class.java)
            // CLEAR_TASK together with finish() below leaves the game activity as the only one in
            // the task.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK
            AppAnalytics.track(AppAnalytics.Event.GAME_LAUNCH_REQUESTED)
            startActivity(intent)
            // The transition is overridden with no animation both when the game starts and when
            // this activity finishes.
            overridePendingTransition(0, 0)
            finish()
            overridePendingTransition(0, 0)
        }, 32L)
    }

    /**
     * The APK is taken from the app's external files directory and opened through the FileProvider
     * with a read grant. The activity finishes afterwards. When the file is missing nothing is
     * done; when any step throws, the process exits.
     */
    fun installApk() {
        try {
            val apkFile = File(getExternalFilesDir(null).toString(), Config.APK_FILE_NAME)

            if (!apkFile.exists()) return

            val apkUri = FileProvider.getUriForFile(this, "${BuildConfig.APPLICATION_ID}.provider", apkFile)

            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = apkUri
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            startActivity(intent)
            finish()
        } catch (e: Exception) {
            finish()
            exitProcess(0)
        }
    }
}
