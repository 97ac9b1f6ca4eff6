/*
 * Runs the game activity: it starts the native client, sets up crash reporting and analytics, and
 * pins the process to one "session network" that should survive connectivity changes.
 * startNetworkMonitoring registers two callbacks. bindDefaultNetworkIfUnbound pins the process to
 * the active network and records that network's addresses. When the pinned network is lost while a
 * session is active, startSessionNetworkGrace opens an 8-second window in which
 * tryAdoptReplacementNetwork either keeps the session on a network with a matching address or
 * forces a reconnect. All session and grace fields are shared between callback threads and the
 * main handler under networkBindingLock. The UI helpers lower down post their work with
 * runOnUiThread, so they can be called from any thread.
 */
package com.beldara.mobile.core

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.beldara.launcher.storage.GameStorage
import com.beldara.launcher.storage.NativeStorage
import com.beldara.mobile.R
import com.beldara.mobile.analytics.AppAnalytics
import com.beldara.mobile.gui.AuthReg
import com.beldara.mobile.gui.ControlsEditor
import com.beldara.mobile.gui.Donat
import com.beldara.mobile.gui.Hud
import com.beldara.mobile.gui.Inventory
import com.beldara.mobile.gui.MainMenu
import com.beldara.mobile.gui.PauseMenu
import com.beldara.mobile.gui.Quests
import com.beldara.mobile.gui.Settings
import com.beldara.mobile.gui.Spawn
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.nvidia.devtech.NvEventQueueActivity

import io.sentry.Sentry
import io.sentry.android.core.SentryLogcatAdapter
import io.sentry.protocol.User

import java.net.InetAddress
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import kotlin.math.abs

/**
 * The companion object holds static handles (activity, sensorManager, vibrator) that only work
 * after onCreate has assigned activity.
 */
class Samp : GTASA() {
    /**
     * Reads the whole raw font resource into memory, choosing arial_bold when bold is true. use
     * closes the stream even though the return exits from inside the lambda.
     */
    fun readMaterialFont(bold: Boolean): ByteArray {
        resources
            .openRawResource(if (bold) R.font.arial_bold else R.font.arial)
            .use { stream ->
                return stream.readBytes()
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // This is assigned first so that every companion accessor (vibrator, isTablet, rotate
        // helpers) works for the rest of startup.
        activity = this
        // GameStorage is initialised before the client properties are read on the next statement.
        GameStorage.init(this)
        val clientProperties =
            NativeStorage.getClientProperties(
                "name",
                "server",
            )
        val user = User()
        // The indexed lookups can yield null, as the ?: on the server tag shows. A missing name
        // leaves the Sentry username null, and a missing server becomes an empty tag.
        user.setUsername(clientProperties["name"])
        Sentry.setUser(user)
        Sentry.setTag("server", clientProperties["server"] ?: "")
        // The 144 fps cap is stored in maxFps and handed to the native side before the parent
        // onCreate runs.
        val fps = 144f
        maxFps = fps
        initSAMP(fps)

        super.onCreate(savedInstanceState)

        AppAnalytics.initialize(this)
        // savedInstanceState is null only on a fresh creation, so a recreated activity does not
        // count the creation event twice.
        if (savedInstanceState == null) {
            AppAnalytics.track(AppAnalytics.Event.GAME_ACTIVITY_CREATED)
        }

        // This is idempotent: a second call returns at once because connectivityManager is already
        // set.
        startNetworkMonitoring()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Startup is portrait; hideLoadingScreen(2) later switches to landscape through
        // rotateToLandscape.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        init()
        // sensorManager is lateinit, so reading it before this point throws.
        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
    }

    /**
     * Calls getInstance on ten GUI classes in a fixed order and discards the results, so only what
     * getInstance does on its own has any effect.
     */
    fun init() {
        Hud.getInstance()
        AuthReg.getInstance()
        Spawn.getInstance()
        PauseMenu.getInstance()
        Settings.getInstance()
        ControlsEditor.getInstance()
        MainMenu.getInstance()
        Quests.getInstance()
        Inventory.getInstance()
        Donat.getInstance()
    }

    override fun onResume() {
        super.onResume()
        // Resuming undoes the pause handling: it stops the foreground service, re-pins the network
        // if the binding was dropped while in the background, and takes the WiFi lock again.
        GameSessionService.stop(this)
        bindDefaultNetworkIfUnbound("resume")
        acquireWifiLock()
    }

    override fun onPause() {
        // Активная сессия: при свёртывании отдаём процесс под мониторинг foreground-service.
        // Сессия/сеть/WiFi-lock при этом не тронуты.
        if (isSessionActive()) {
            GameSessionService.start(this)
        } else {
            // Without an active session nothing needs the radio kept awake, so the lock is
            // released; onResume takes it again.
            releaseWifiLock()
        }
        super.onPause()
    }

    /**
     * wifiLock is nulled after release so that a later acquire builds a new lock. Stopping
     * monitoring also unregisters both callbacks and clears the process binding.
     */
    override fun onDestroy() {
        GameSessionService.stop(this)
        releaseWifiLock()
        wifiLock = null
        stopNetworkMonitoring()
        super.onDestroy()
    }

    /**
     * Native entry point that receives the frame-rate cap. It must run before super.onCreate.
     */
    @Suppress("DEPRECATION", "KotlinJniMissingFunction")
    private external fun initSAMP(fps: Float)

    // Сеть игровой сессии живёт отдельно от системного default network.
    // Здесь фиксируем выбранный default network для процесса,
    // а после внезапной потери ждём короткое окно на уже поднятый LTE/Wi-Fi.
    private var connectivityManager: ConnectivityManager? = null
    /**
     * Fires for every network with the INTERNET capability, VPNs included, and handles both loss
     * of the session network and replacement candidates.
     */
    private var networkLossCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Follows the system default network and re-pins the process whenever a new default appears
     * while nothing is pinned.
     */
    private var defaultNetworkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * The network the process is bound to. null means nothing is pinned, and
     * bindDefaultNetworkIfUnbound is then free to pin the current default.
     */
    private var sessionNetwork: Network? = null
    /**
     * The local addresses of the session network. A replacement that shares any one of them counts
     * as the same path and continues the session.
     */
    private var sessionAddresses: List<InetAddress> = emptyList()
    private var sessionOnWifi = false
    /**
     * Non-null only while a grace window is open. Its identity ties each delayed expiry runnable
     * to the window that posted it, so a stale runnable does nothing.
     */
    private var graceToken: Any? = null
    /**
     * A snapshot of the lost network's addresses and transport. These are read only while
     * graceToken is non-null.
     */
    private var graceAddresses: List<InetAddress> = emptyList()
    private var graceOnWifi = false
    /**
     * Guards every session and grace field. JVM monitors are reentrant, so
     * pinSessionNetworkForConnect can call bindDefaultNetworkIfUnbound while already holding this
     * lock.
     */
    private val networkBindingLock = Any()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Builds a log line. For example, capabilities with wifi and vpn that are unvalidated give
     * "network=<net> transports=wifi, vpn internet=true validated=false".
     */
    private fun describeNetwork(
        network: Network,
        capabilities: NetworkCapabilities?,
    ): String =
        if (capabilities == null) {
            "network=$network capabilities=none"
        } else {
            val transports =
                buildList {
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        add("wifi")
                    }
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        add("cellular")
                    }
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        add("vpn")
                    }
                }.joinToString()

            val hasInternet =
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            val isValidated =
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            "network=$network transports=$transports " +
                "internet=$hasInternet validated=$isValidated"
        }

    /**
     * Created on the first acquireWifiLock and kept non-reference-counted, so one release drops it
     * however many acquires came before.
     */
    private var wifiLock: WifiManager.WifiLock? = null

    private fun startNetworkMonitoring() {
        if (connectivityManager != null) return

        val manager =
            applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (manager == null) {
            SentryLogcatAdapter.w("CLIENT", "[NET] ConnectivityManager is unavailable")
            return
        }
        connectivityManager = manager

        // Привязываем процесс к активной сети, если живой сессионной сети нет
        bindDefaultNetworkIfUnbound("startup")

        networkLossCallback =
            object : ConnectivityManager.NetworkCallback() {
                // Only the pinned network matters here. Its state is copied and cleared under the
                // lock, and the decision is made outside the lock so that the native call does not
                // run while holding it.
                override fun onLost(network: Network) {
                    val pendingAddresses: List<InetAddress>
                    var pendingWifi = false
                    synchronized(networkBindingLock) {
                        if (network != sessionNetwork) return
                        sessionNetwork = null
                        pendingAddresses = sessionAddresses
                        pendingWifi = sessionOnWifi
                        sessionAddresses = emptyList()
                        SentryLogcatAdapter.w(
                            "CLIENT",
                            "[NET] Session network lost network=$network " +
                                "addresses=$pendingAddresses",
                        )
                    }

                    // With no known addresses there is nothing to match a replacement against, and
                    // with no active session there is nothing to keep. In both cases the code
                    // re-pins at once and tells the native side.
                    if (pendingAddresses.isEmpty() || !isSessionActive()) {
                        bindDefaultNetworkIfUnbound("session-lost")
                        onSessionNetworkLost()
                        return
                    }
                    startSessionNetworkGrace(network, pendingAddresses, pendingWifi)
                }

                // Updates the recorded addresses when they change on the session network. Any
                // other network is offered as a replacement, which does nothing unless a grace
                // window is open.
                override fun onLinkPropertiesChanged(
                    network: Network,
                    linkProperties: LinkProperties,
                ) {
                    val addresses = linkProperties.linkAddresses.map { it.address }
                    synchronized(networkBindingLock) {
                        if (network == sessionNetwork) {
                            sessionAddresses = addresses
                            Log.i(
                                "CLIENT",
                                "[NET] Session link network=$network " +
                                    "interface=${linkProperties.interfaceName} " +
                                    "addresses=${linkProperties.linkAddresses.joinToString()}",
                            )
                            return
                        }
                    }
                    tryAdoptReplacementNetwork(network, addresses, "link-properties")
                }
            }

        // Removing NOT_VPN widens the request so that VPN networks are reported as well as plain
        // ones.
        manager.registerNetworkCallback(
            NetworkRequest
                .Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build(),
            networkLossCallback!!,
        )

        defaultNetworkCallback =
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    val currentSession = sessionNetwork
                    Log.i(
                        "CLIENT",
                        "[NET] Default network available network=$network session=$currentSession",
                    )
                    // Does nothing while a grace window is open or while the pinned network still
                    // has capabilities.
                    bindDefaultNetworkIfUnbound("default-available")
                }

                override fun onLost(network: Network) {
                    // Only logs. Loss of the pinned network is handled by networkLossCallback.
                    SentryLogcatAdapter.w(
                        "CLIENT",
                        "[NET] Default network lost network=$network",
                    )
                }

                override fun onCapabilitiesChanged(
                    network: Network,
                    networkCapabilities: NetworkCapabilities,
                ) {
                    Log.i("CLIENT", "[NET] Default network ${describeNetwork(network, networkCapabilities)}")
                }
            }
        manager.registerDefaultNetworkCallback(defaultNetworkCallback!!)
    }

    /**
     * Forgets any grace window and the pinned network, then pins whatever network is the default
     * at that moment, so a new connection starts on the current default.
     */
    fun pinSessionNetworkForConnect() {
        synchronized(networkBindingLock) {
            cancelSessionNetworkGrace()
            sessionNetwork = null
            sessionAddresses = emptyList()
            bindDefaultNetworkIfUnbound("connect")
        }
    }

    /**
     * Returns without changes during a grace window, so a default-network event cannot overwrite
     * the waiting state. It also returns while the pinned network still reports capabilities; a
     * lost network reports none.
     */
    private fun bindDefaultNetworkIfUnbound(reason: String) {
        val manager = connectivityManager ?: return
        synchronized(networkBindingLock) {
            if (graceToken != null) return
            val currentSession = sessionNetwork
            if (currentSession != null && manager.getNetworkCapabilities(currentSession) != null) {
                return
            }

            val activeNetwork = manager.activeNetwork
            val capabilities = activeNetwork?.let { manager.getNetworkCapabilities(it) }
            // With no usable default, the process binding is cleared to null and the session state
            // is reset.
            if (activeNetwork == null || capabilities == null) {
                sessionNetwork = null
                sessionAddresses = emptyList()
                manager.bindProcessToNetwork(null)
                SentryLogcatAdapter.w(
                    "CLIENT",
                    "[NET] No default network to pin reason=$reason",
                )
                return
            }

            val result = manager.bindProcessToNetwork(activeNetwork)
            val linkProperties = manager.getLinkProperties(activeNetwork)
            // If binding fails, nothing counts as pinned and the address list stays empty.
            // sessionOnWifi is still updated.
            sessionNetwork = if (result) activeNetwork else null
            sessionAddresses =
                if (result) linkProperties?.linkAddresses?.map { it.address } ?: emptyList() else emptyList()
            sessionOnWifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            Log.i(
                "CLIENT",
                "[NET] Session network pin reason=$reason result=$result " +
                    "${describeNetwork(activeNetwork, capabilities)} " +
                    "interface=${linkProperties?.interfaceName} addresses=$sessionAddresses",
            )
        }
    }

    /**
     * Opens the grace window, first tries networks that are already up, and otherwise schedules an
     * expiry after SESSION_NETWORK_GRACE_MS.
     */
    private fun startSessionNetworkGrace(
        lostNetwork: Network,
        lostAddresses: List<InetAddress>,
        lostOnWifi: Boolean,
    ) {
        val manager = connectivityManager ?: return
        val token = Any()
        synchronized(networkBindingLock) {
            graceToken = token
            graceAddresses = lostAddresses
            graceOnWifi = lostOnWifi
        }
        SentryLogcatAdapter.w(
            "CLIENT",
            "[NET] Waiting ${SESSION_NETWORK_GRACE_MS}ms for a network with $lostAddresses",
        )
        // Networks without link properties are skipped. The lost network is skipped too, since it
        // may still be listed.
        for (network in manager.allNetworks) {
            if (network == lostNetwork) continue
            val addresses =
                manager
                    .getLinkProperties(network)
                    ?.linkAddresses
                    ?.map { it.address }
                    ?: continue
            // A successful adoption has already closed the window, so no expiry is posted.
            if (tryAdoptReplacementNetwork(network, addresses, "already-up")) return
        }

        mainHandler.postDelayed(
            {
                val shouldReconnect =
                    synchronized(networkBindingLock) {
                        // If the window was closed or replaced in the meantime (by adoption, a new
                        // connect, or shutdown), the token no longer matches and this runnable
                        // does nothing.
                        if (graceToken !== token) return@synchronized false
                        cancelSessionNetworkGrace()
                        true
                    }
                if (shouldReconnect) {
                    SentryLogcatAdapter.w("CLIENT", "[NET] No replacement network in time; reconnecting")
                    bindDefaultNetworkIfUnbound("session-grace-expired")
                    onSessionNetworkLost()
                }
            },
            SESSION_NETWORK_GRACE_MS,
        )
    }

    /**
     * Every caller holds networkBindingLock. graceOnWifi is left as it is because it is only read
     * while graceToken is set.
     */
    private fun cancelSessionNetworkGrace() {
        graceToken = null
        graceAddresses = emptyList()
    }

    // Сеть с прежним адресом продолжает сессию; сеть того же типа с новым адресом ведёт к переподключению.
    private fun tryAdoptReplacementNetwork(
        network: Network,
        addresses: List<InetAddress>,
        reason: String,
    ): Boolean {
        val manager = connectivityManager ?: return false
        // A network whose capabilities cannot be read is never adopted.
        val onWifi =
            manager
                .getNetworkCapabilities(network)
                ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                ?: return false
        val sameAddress: Boolean
        synchronized(networkBindingLock) {
            // With no open window, nothing is adopted, so link-property changes on unrelated
            // networks are ignored.
            if (graceToken == null) return false
            sameAddress = addresses.any { it in graceAddresses }
            val sameTransport = onWifi == graceOnWifi
            if (!sameAddress && !sameTransport) return false

            cancelSessionNetworkGrace()
            // Only the same-address case takes the network as the new session network. The
            // same-transport case leaves sessionNetwork null so that re-pinning can pick the
            // default.
            if (sameAddress) {
                sessionNetwork = network
                sessionAddresses = addresses
                sessionOnWifi = onWifi
            }
        }

        // The window is already closed at this point, so bindDefaultNetworkIfUnbound can pin the
        // new default before the native side is told to reconnect.
        if (!sameAddress) {
            SentryLogcatAdapter.w(
                "CLIENT",
                "[NET] Replacement network=$network has new addresses=$addresses " +
                    "($reason); reconnecting",
            )
            bindDefaultNetworkIfUnbound("session-address-changed")
            onSessionNetworkLost()
            return true
        }

        // The process is pinned first, then the native session socket is moved to the same network
        // by its handle.
        val pinned = manager.bindProcessToNetwork(network)
        val rebound = rebindSessionSocket(network.networkHandle)
        Log.i(
            "CLIENT",
            "[NET] Session continues on network=$network addresses=$addresses " +
                "($reason) pin=$pinned socket=$rebound",
        )
        // If the socket could not be moved, the session state is cleared so that re-pinning goes
        // ahead, and the native side is told that the session is lost.
        if (!rebound) {
            synchronized(networkBindingLock) {
                sessionNetwork = null
                sessionAddresses = emptyList()
            }
            bindDefaultNetworkIfUnbound("session-rebind-failed")
            onSessionNetworkLost()
        }
        return true
    }

    /**
     * Each unregister is wrapped because unregistering a callback that is not registered throws
     * IllegalArgumentException. The process binding is cleared only if something was pinned.
     * connectivityManager is nulled last, which allows startNetworkMonitoring to register again.
     */
    private fun stopNetworkMonitoring() {
        val manager = connectivityManager ?: return

        val lossCallback = networkLossCallback
        if (lossCallback != null) {
            try {
                manager.unregisterNetworkCallback(lossCallback)
            } catch (error: IllegalArgumentException) {
                SentryLogcatAdapter.w("CLIENT", "[NET] Network loss callback was already unregistered", error)
            }
        }

        val defaultCallback = defaultNetworkCallback
        if (defaultCallback != null) {
            try {
                manager.unregisterNetworkCallback(defaultCallback)
            } catch (error: IllegalArgumentException) {
                SentryLogcatAdapter.w("CLIENT", "[NET] Default callback was already unregistered", error)
            }
        }

        synchronized(networkBindingLock) {
            cancelSessionNetworkGrace()
            if (sessionNetwork != null) {
                val result = manager.bindProcessToNetwork(null)
                Log.i("CLIENT", "[NET] Session network binding cleared result=$result")
            }
            sessionNetwork = null
            sessionAddresses = emptyList()
        }
        networkLossCallback = null
        defaultNetworkCallback = null
        connectivityManager = null
    }

    /**
     * The lock is created once and acquired only when it is not already held. An acquire failure
     * is logged instead of thrown, so onResume still completes.
     */
    @Suppress("DEPRECATION")
    private fun acquireWifiLock() {
        if (wifiLock == null) {
            val manager =
                applicationContext.getSystemService(WIFI_SERVICE) as? WifiManager ?: return
            // На 10+ берём low-latency mode; ниже — high-perf
            val mode =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                } else {
                    @Suppress("DEPRECATION")
                    WifiManager.WIFI_MODE_FULL_HIGH_PERF
                }
            wifiLock = manager.createWifiLock(mode, "$packageName:game-network")
            // With reference counting off, the single release in onPause or onDestroy fully frees
            // the lock.
            wifiLock?.setReferenceCounted(false)
        }

        val lock = wifiLock
        if (lock != null && !lock.isHeld) {
            try {
                lock.acquire()
                Log.i("CLIENT", "[NET] WiFiLock acquired")
            } catch (error: RuntimeException) {
                SentryLogcatAdapter.w("CLIENT", "[NET] Failed to acquire WiFiLock", error)
            }
        }
    }

    /**
     * Does nothing when no lock exists or it is not held, so calling it several times is harmless.
     */
    private fun releaseWifiLock() {
        val lock = wifiLock ?: return
        if (!lock.isHeld) return
        try {
            lock.release()
            Log.i("CLIENT", "[NET] WiFiLock released")
        } catch (error: RuntimeException) {
            SentryLogcatAdapter.w("CLIENT", "[NET] Failed to release WiFiLock", error)
        }
    }

    /**
     * Decides whether pausing hands the process to the foreground service and whether a lost
     * network gets a grace window.
     */
    private external fun isSessionActive(): Boolean

    /**
     * Moves the native session socket to the network with the given handle and reports whether
     * that worked.
     */
    private external fun rebindSessionSocket(networkHandle: Long): Boolean

    /**
     * Every path that gives up on the current session network ends with this call.
     */
    private external fun onSessionNetworkLost()

    companion object {
        // Length of the grace window in milliseconds; the expiry runnable is posted with this
        // delay.
        private const val SESSION_NETWORK_GRACE_MS = 8_000L

        // Set in onCreate. It is lateinit, so any companion member that uses it throws if called
        // earlier.
        @JvmStatic
        lateinit var activity: AppCompatActivity

        lateinit var sensorManager: SensorManager

        @JvmStatic
        var maxFps: Float = 0.0f
        // Written only by onSensorChanged. Exactly one of the two is true after the first
        // rotation-vector event.
        var rotationPortain = false
        var rotationLandscape = false

        // Exposed as a plain static field. It records the last rotate call, not the sensor
        // reading.
        @JvmField
        var IsPortait = false

        // Resolved once, on first use, which must come after onCreate has set activity.
        @JvmStatic
        val vibrator: Vibrator by lazy {
            activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }

        val windowManager: WindowManager by lazy { activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager }

        // The grouping separator is always '.', and the decimal separator comes from the default
        // locale. For example, 1234567 formats as "1.234.567".
        val formatter: DecimalFormat =
            DecimalFormat(
                "###,###.###",
                DecimalFormatSymbols(Locale.getDefault()).apply {
                    groupingSeparator = '.'
                },
            )

        // Read from resources on every access, so it follows resource qualifiers such as screen
        // size.
        val isTablet: Boolean
            get() = activity.resources.getBoolean(R.bool.is_tablet)

        fun rotateToPortrait() {
            IsPortait = true
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        }

        fun rotateToLandscape() {
            IsPortait = false
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        }
    }

    /**
     * Reads only rotation-vector events and converts them to roll in degrees. A roll within 30° of
     * 0 or of ±180 counts as portrait; anything else counts as landscape. For example, roll 170
     * gives |170−180| = 10, which means portrait; roll 90 means landscape.
     */
    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null || event.sensor?.type != Sensor.TYPE_ROTATION_VECTOR) return
        val rotationMatrix = FloatArray(9)
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
        val orientation = FloatArray(3)
        SensorManager.getOrientation(rotationMatrix, orientation)
        val rollDegrees = Math.toDegrees(orientation[2].toDouble()).toFloat()

        if (abs(rollDegrees) < 30 ||
            (abs(abs(rollDegrees) - 180)) < 30
        ) {
            rotationLandscape = false
            rotationPortain = true
        } else {
            rotationPortain = false
            rotationLandscape = true
        }
    }

    override fun onAccuracyChanged(
        sensor: Sensor?,
        accuracy: Int,
    ) {}

    /**
     * Type 2 removes the loading layout, drops the window background and turns to landscape. Type
     * 1 waits 1500 ms on a new Timer thread and then hides the loading widgets and raises the CEF
     * view. Any other type does nothing.
     */
    fun hideLoadingScreen(type: Int) {
        if (type == 2) {
            activity.runOnUiThread {
                NvEventQueueActivity.bringCEFToBack()
                val loadscreenMainLayout =
                    activity.findViewById<ConstraintLayout>(
                        R.id.loadscreen_main_layout,
                    )
                // The layout is removed from its parent only if it is still attached, so a
                // repeated call is harmless.
                if (loadscreenMainLayout != null) {
                    (loadscreenMainLayout.parent as? ViewGroup)?.removeView(loadscreenMainLayout)
                }
                activity.window.setBackgroundDrawable(null)
                rotateToLandscape()
            }
        } else if (type == 1) {
            val task =
                object : TimerTask() {
                    override fun run() {
                        // The timer fires on its own thread, so the view changes are posted to the
                        // UI thread.
                        activity.runOnUiThread {
                            val loadingImage =
                                activity.findViewById<ImageView>(
                                    R.id.loadingImage,
                                )
                            val progressIndicator =
                                activity.findViewById<LinearProgressIndicator>(
                                    R.id.linearProgressIndicator,
                                )
                            val loadingText =
                                activity.findViewById<TextView>(
                                    R.id.loadingText,
                                )
                            loadingImage?.visibility = View.GONE
                            progressIndicator?.visibility = View.GONE
                            loadingText?.visibility = View.GONE
                            val cefOverlayView = NvEventQueueActivity.getCEFView()
                            cefOverlayView?.bringToFront()
                        }
                    }
                }
            Timer(
                "Timer",
            ).schedule(task, 1500L)
        }
    }

    /**
     * States 1–10 set a label and a determinate progress value. State 11 switches to indeterminate
     * and ignores progress. Any other state leaves the views unchanged.
     */
    fun updateLoadingScreen(
        state: Int,
        progress: Int,
    ) {
        activity.runOnUiThread {
            val loadingText = activity.findViewById<TextView>(R.id.loadingText)
            val progressIndicator =
                activity.findViewById<LinearProgressIndicator>(
                    R.id.linearProgressIndicator,
                )

            when (state) {
                1 -> {
                    loadingText.text = "Инициализация..."
                    progressIndicator.setIndeterminate(false)
                    progressIndicator.setProgress(progress)
                }
                2 -> {
                    loadingText.text = "Инициализация графики..."
                    progressIndicator.setIndeterminate(false)
                    progressIndicator.setProgress(progress)
                }
                3 -> {
                    loadingText.text = "Загрузка конфигураций..."
                    progressIndicator.setIndeterminate(false)
                    progressIndicator.setProgress(progress)
                }
                4 -> {
                    loadingText.text = "Загрузка карты мира..."
                    progressIndicator.setIndeterminate(false)
                    progressIndicator.setProgress(progress)
                }
                5 -> {
                    loadingText.text = "Загрузка транспорта..."
                    progressIndicator.setIndeterminate(false)
                    progressIndicator.setProgress(progress)
                }
                6 -> {
                    loadingText.text = "Загрузка персонажей..."
                    progressIndicator.setIndeterminate(false)
                    progressIndicator.setProgress(progress)
                }
                7 -> {
                    loadingText.text = "Загрузка оружия..."
                    progressIndicator.setIndeterminate(false)
                    progressIndicator.setProgress(progress)
                }
                8 -> {
                    loadingText.text = "Загрузка текстур..."
                    progressIndicator.setIndeterminate(false)
                    progressIndicator.setProgress(progress)
                }
                9 -> {
                    loadingText.text = "Загрузка звуков..."
                    progressIndicator.setIndeterminate(false)
                    progressIndicator.setProgress(progress)
                }
                10 -> {
                    loadingText.text = "Компиляция шейдеров..."
                    progressIndicator.setIndeterminate(false)
                    progressIndicator.setProgress(progress)
                }
                11 -> {
                    loadingText.text = "Подключение к серверу..."
                    progressIndicator.setIndeterminate(true)
                }
            }
        }
    }

    /**
     * The task is removed from recents first, then System.exit ends the process at once.
     */
    fun exitGame() {
        finishAndRemoveTask()
        System.exit(0)
    }

    /**
     * Does nothing on devices without a vibrator. The duration is passed in milliseconds to the
     * single-argument vibrate call.
     */
    fun goVibrate(milliseconds: Int) {
        if (vibrator.hasVibrator()) {
            vibrator.vibrate(milliseconds.toLong())
        }
    }

    /**
     * The analytics call is posted to the UI thread, so callers on other threads can use this
     * directly.
     */
    fun trackServerEvent(
        serverId: Int,
        eventId: Int,
    ) {
        runOnUiThread {
            AppAnalytics.trackServerEvent(serverId, eventId)
        }
    }

    /**
     * Opens the URI with ACTION_VIEW from the UI thread, which lets the system choose the handling
     * app.
     */
    private fun openUrl(url: String) {
        runOnUiThread {
            val webPage = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, webPage)
            startActivity(intent)
        }
    }

    /**
     * Puts the text on the clipboard as plain text with the label "text" and confirms with a short
     * toast, all on the UI thread.
     */
    private fun copyTextToBuffer(text: String) {
        runOnUiThread {
            val clipboard =
                getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("text", text)
            clipboard.setPrimaryClip(clip)
            Toast
                .makeText(
                    this,
                    "Скопированно в буфер обмена ",
                    Toast.LENGTH_SHORT,
                ).show()
        }
    }
}
