package com.beldara.mobile.update

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.beldara.mobile.BuildConfig
import com.beldara.mobile.R
import io.sentry.android.core.SentryLogcatAdapter
import ru.rustore.sdk.appupdate.errors.RuStoreInstallException
import ru.rustore.sdk.appupdate.manager.RuStoreAppUpdateManager
import ru.rustore.sdk.appupdate.manager.factory.RuStoreAppUpdateManagerFactory
import ru.rustore.sdk.appupdate.model.AppUpdateInfo
import ru.rustore.sdk.appupdate.model.AppUpdateOptions
import ru.rustore.sdk.core.exception.RuStoreApplicationBannedException
import ru.rustore.sdk.core.exception.RuStoreNotInstalledException
import ru.rustore.sdk.core.exception.RuStoreOutdatedException
import ru.rustore.sdk.core.exception.RuStoreUserBannedException
import ru.rustore.sdk.core.exception.RuStoreUserUnauthorizedException

/**
 * Enforces mandatory in-app updates through RuStore (the RuStore app update SDK).
 *
 * The "check on start, block on every launch" flow:
 *
 *  1. [start] asks RuStore for update info and **holds** game launches until
 *     the answer arrives.
 *  2. An error or a 10 s timeout count as "it cannot tell about updates" and
 *     simply allow the launch.
 *  3. If an update is available, the RuStore update flow is started. When it
 *     is declined or fails, a modal "update required" dialog is shown that
 *     CANNOT be dismissed (no back, no outside tap) — the only choices are
 *     "Update", which re-runs the check, and "Exit".
 *  4. An update that is already downloaded is installed right away.
 *
 * Times out after [CHECK_TIMEOUT_MS] — a store that never answers must not wedge
 * the app, so an unanswered check behaves like "it cannot tell about updates".
 *
 * Setting [BLOCK_WHEN_CHECK_FAILS] to `true` shows the "update required" dialog
 * instead of allowing the launch when the check fails.
 */
class RuStoreUpdater(private val activity: Activity) : StoreUpdater {

    /**
     * CHECKING holds launches, ALLOWED runs them at once, and UPDATE_REQUIRED answers every launch
     * with the blocking dialog.
     */
    private enum class Gate { CHECKING, ALLOWED, UPDATE_REQUIRED }

    private val manager: RuStoreAppUpdateManager = RuStoreAppUpdateManagerFactory.create(activity.applicationContext)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The timeout goes down the same failure path as an SDK error, with a null error to mark it as
     * a timeout.
     */
    private val checkTimeout = Runnable { onCheckFailed(null) }

    private var gate = Gate.CHECKING
    /**
     * Only the latest tap is kept. A second tap during the check replaces the first.
     */
    private var pendingLaunch: (() -> Unit)? = null
    private var requiredDialog: AlertDialog? = null
    /**
     * Never reset here. Once stopped, queued results are dropped and the dialog is never shown
     * again.
     */
    private var stopped = false

    /**
     * Resetting to CHECKING lets a retry from the dialog decide the gate afresh. The old timeout
     * is removed first so only one stays pending.
     */
    override fun start() {
        gate = Gate.CHECKING
        mainHandler.removeCallbacks(checkTimeout)
        mainHandler.postDelayed(checkTimeout, CHECK_TIMEOUT_MS)

        // Both results are moved onto the main thread through onMain, so gate and dialog state are
        // only changed there.
        manager.getAppUpdateInfo()
            .addOnSuccessListener { info -> onMain { onUpdateInfo(info) } }
            .addOnFailureListener { error -> onMain { onCheckFailed(error) } }
    }

    override fun onResume() {
    }

    override fun stop() {
        stopped = true
        // The null token clears the timeout and any queued onMain result in one call.
        mainHandler.removeCallbacksAndMessages(null)
        requiredDialog?.dismiss()
        requiredDialog = null
    }

    override fun runWhenAllowed(launch: () -> Unit) {
        when (gate) {
            Gate.ALLOWED -> launch()
            Gate.CHECKING -> {
                pendingLaunch = launch
                // The check is already running; the launch resumes once it
                // allows launches, so this tap must not be needed again.
                Toast.makeText(activity, R.string.update_checking, Toast.LENGTH_SHORT).show()
            }
            Gate.UPDATE_REQUIRED -> showUpdateRequiredDialog()
        }
    }

    private fun onUpdateInfo(info: AppUpdateInfo) {
        // Ignore answers that arrive after the gate has already been decided.
        if (gate != Gate.CHECKING) return
        // The answer beat the timeout, so the timeout is cancelled.
        mainHandler.removeCallbacks(checkTimeout)
        Log.d(
            TAG,
            "Update info: availability=${info.updateAvailability} " +
                "installStatus=${info.installStatus} " +
                "available=${info.availableVersionName} (${info.availableVersionCode}), " +
                "installed=${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"
        )

        // installStatus 1: downloaded; updateAvailability 2 / 3: update available
        val updateExists = info.installStatus == 1 ||
            info.updateAvailability == 2 ||
            info.updateAvailability == 3
        if (!updateExists) {
            allowLaunch("no update available")
            return
        }

        // Downloaded updates are installed without another download;
        // everything else goes through the store's update confirmation flow.
        gate = Gate.UPDATE_REQUIRED
        // A held tap is dropped rather than run, because no launch may happen before the update.
        pendingLaunch = null
        if (info.installStatus == 1) {
            completeDownloadedUpdate()
        } else {
            startImmediateUpdate(info)
        }
    }

    private fun onCheckFailed(error: Throwable?) {
        // The result and the timeout race each other. Whichever arrives first decides the gate,
        // and the other is ignored.
        if (gate != Gate.CHECKING) return
        mainHandler.removeCallbacks(checkTimeout)
        // A null error means the timeout fired, giving "timed out after 10000 ms".
        val reason = error?.let { describe(it) } ?: "timed out after $CHECK_TIMEOUT_MS ms"
        SentryLogcatAdapter.w(TAG, "Update check failed: $reason", error)
        if (BLOCK_WHEN_CHECK_FAILS) {
            showUpdateRequiredDialog()
        } else {
            allowLaunch("check failed, RuStore cannot tell about updates")
        }
    }

    private fun allowLaunch(reason: String) {
        Log.d(TAG, "Game launch allowed: $reason")
        gate = Gate.ALLOWED
        // The launch is cleared before it runs, so it cannot be replayed by a nested
        // runWhenAllowed.
        pendingLaunch?.also { launch ->
            pendingLaunch = null
            launch()
        }
    }

    private fun startImmediateUpdate(info: AppUpdateInfo) {
        // Update type 1: immediate
        manager.startUpdateFlow(info, options(1))
            .addOnSuccessListener { resultCode -> onMain { onUpdateFlowResult(resultCode) } }
            .addOnFailureListener { error ->
                onMain {
                    SentryLogcatAdapter.w(TAG, "startUpdateFlow failed: ${describe(error)}", error)
                    showUpdateRequiredDialog()
                }
            }
    }

    private fun onUpdateFlowResult(resultCode: Int) {
        when (resultCode) {
            Activity.RESULT_OK -> Log.d(TAG, "Update accepted, RuStore is installing it")
            Activity.RESULT_CANCELED -> {
                // The player declined the update: re-show the modal dialog
                // instead of letting the player into the game.
                Log.d(TAG, "Update declined by the player, game stays locked")
                showUpdateRequiredDialog()
            }
            else -> {
                // Any other code also keeps the gate locked.
                SentryLogcatAdapter.w(TAG, "Update flow finished with code $resultCode (RuStore missing or too old?)")
                showUpdateRequiredDialog()
            }
        }
    }

    private fun completeDownloadedUpdate() {
        Log.d(TAG, "Update already downloaded, installing")
        // Only failure is handled here. A failure leaves the game locked behind the dialog.
        manager.completeUpdate(options(0))
            .addOnFailureListener { error ->
                onMain {
                    SentryLogcatAdapter.w(TAG, "completeUpdate failed: ${describe(error)}", error)
                    showUpdateRequiredDialog()
                }
            }
    }

    private fun showUpdateRequiredDialog() {
        // A dialog cannot be attached to a finishing or destroyed activity, so the call is skipped
        // in that case.
        if (stopped || activity.isFinishing || activity.isDestroyed) return
        // Repeated triggers, such as a declined flow or later taps, must not stack dialogs.
        if (requiredDialog?.isShowing == true) return
        // setCancelable(false) blocks back and outside taps, so only the two buttons can close the
        // dialog. Exit closes the whole task.
        requiredDialog = AlertDialog.Builder(activity)
            .setTitle(R.string.update_required_title)
            .setMessage(R.string.update_required_message)
            .setCancelable(false)
            .setPositiveButton(R.string.update_required_update) { _, _ -> retryUpdate() }
            .setNegativeButton(R.string.update_required_exit) { _, _ -> activity.finishAffinity() }
            .show()
    }

    private fun retryUpdate() {
        // The dialog closes on click. Clearing it lets a later failure show a fresh one, while
        // start sets the gate back to CHECKING.
        requiredDialog = null
        start()
    }

    /**
     * Work posted before stop, but run after it, is dropped.
     */
    private fun onMain(block: () -> Unit) {
        mainHandler.post {
            if (!stopped) block()
        }
    }

    private fun options(type: Int): AppUpdateOptions =
        AppUpdateOptions.Builder().appUpdateType(type).build()

    companion object {
        const val TAG = "RuStoreUpdate"

        // 10_000 ms is 10 s.
        private const val CHECK_TIMEOUT_MS = 10_000L

        // Flip to true to keep the game locked when the store check cannot answer.
        private const val BLOCK_WHEN_CHECK_FAILS = false

        fun isEnabled(): Boolean = false

        // Known SDK errors become readable log text. Any other error falls back to its class name
        // and message.
        fun describe(error: Throwable): String = when (error) {
            is RuStoreNotInstalledException -> "RuStore is not installed"
            is RuStoreOutdatedException -> "RuStore is too old for the update SDK"
            is RuStoreUserUnauthorizedException -> "user is not signed in to RuStore"
            is RuStoreUserBannedException -> "user is blocked in RuStore"
            is RuStoreApplicationBannedException -> "app is blocked in RuStore"
            is RuStoreInstallException -> "download/install error code ${error.code}"
            else -> "${error.javaClass.simpleName}: ${error.message}"
        }
    }
}
