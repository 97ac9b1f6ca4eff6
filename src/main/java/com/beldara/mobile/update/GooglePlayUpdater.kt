package com.beldara.mobile.update

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import com.beldara.mobile.BuildConfig
import com.beldara.mobile.R
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallException
import com.google.android.play.core.install.model.ActivityResult
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallErrorCode
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import io.sentry.android.core.SentryLogcatAdapter

/**
 * Blocks game launch until the player updates to the version published on Google Play.
 *
 * On start the updater checks Google Play for update availability and only allows launching
 * the game when no update is published for this build.
 *
 * If the check cannot tell anything (no network, no answer from Google Play in time), the
 * game still opens unless an update was already found.
 *
 * This blocks only the launch of the game; once the game screen is running, nothing here
 * interrupts it.
 */
class GooglePlayUpdater(private val activity: ComponentActivity) : StoreUpdater {

    /**
     * CHECKING lasts until Play answers or the timeout fires. ALLOWED lets launches run at once,
     * and UPDATE_REQUIRED routes every launch request to the blocking dialog.
     */
    private enum class Gate { CHECKING, ALLOWED, UPDATE_REQUIRED }

    private val manager = AppUpdateManagerFactory.create(activity.applicationContext)
    private val mainHandler = Handler(Looper.getMainLooper())

    // Decisions about launching the game are applied on the main thread only, so the gate
    // cannot flip between two Play Core callbacks.
    private var gate = Gate.CHECKING
    private var pendingLaunch: (() -> Unit)? = null
    private var launched = false
    private var updateFound = false     // Play confirmed an update is published for this build
    private var inAppUpdateRefused = false
    private var flowRunning = false
    private var stopped = false
    private var requiredDialog: AlertDialog? = null

    /**
     * A null error marks a timeout. It has no effect once an answer has already moved the gate out
     * of CHECKING.
     */
    private val checkTimeout = Runnable {
        onCheckFailed(null)
    }

    // Result of the in-app update window launched by startImmediateUpdate.
    private val updateFlow = activity.registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult(),
    ) { result -> onUpdateFlowResult(result.resultCode) }

    /**
     * This is also called from retryUpdate. Setting the gate back to CHECKING lets onUpdateInfo
     * act on the new answer, and updateFound keeps its earlier value.
     */
    override fun start() {
        gate = Gate.CHECKING
        // Drops any timeout left from a previous check, so each check has exactly one pending
        // timeout.
        mainHandler.removeCallbacks(checkTimeout)
        mainHandler.postDelayed(checkTimeout, CHECK_TIMEOUT_MS)
        manager.appUpdateInfo
            .addOnSuccessListener { info -> onMain { onUpdateInfo(info) } }
            .addOnFailureListener { error -> onMain { onCheckFailed(error) } }
    }

    override fun onResume() {
        if (stopped || gate != Gate.UPDATE_REQUIRED || flowRunning) return
        // Re-check rather than remember: an update the player left may be resumed in place.
        manager.appUpdateInfo.addOnSuccessListener { info ->
            onMain {
                // The gate or flow may have changed between the request and this answer.
                if (gate != Gate.UPDATE_REQUIRED || flowRunning) return@onMain
                when {
                    // Any other availability changes nothing. An update in progress that does not
                    // allow an immediate update also leaves the dialog as it is.
                    info.updateAvailability() != UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS ->
                        Unit
                    info.isUpdateTypeAllowed(immediateOptions()) -> {
                        Log.d(TAG, "Resuming the update the player left")
                        requiredDialog?.dismiss()
                        requiredDialog = null
                        startImmediateUpdate(info)
                    }
                }
            }
        }
    }

    /**
     * stopped is never reset, so after this every queued onMain block, dialog and update-window
     * result is ignored.
     */
    override fun stop() {
        stopped = true
        // A null token removes the timeout and every block already posted through onMain.
        mainHandler.removeCallbacksAndMessages(null)
        requiredDialog?.dismiss()
        requiredDialog = null
    }

    override fun runWhenAllowed(launch: () -> Unit) {
        when (gate) {
            Gate.ALLOWED -> {
                launched = true
                launch()
            }
            Gate.CHECKING -> {
                // Only the latest request is kept; a second tap while checking replaces the first.
                pendingLaunch = launch
                Toast.makeText(activity, R.string.update_checking, Toast.LENGTH_SHORT).show()
            }
            Gate.UPDATE_REQUIRED -> showUpdateRequiredDialog()
        }
    }

    private fun onUpdateInfo(info: AppUpdateInfo) {
        // A late or repeated answer must not act again once an update is required or the
        // game is already running.
        if (gate == Gate.UPDATE_REQUIRED || launched || activity.isFinishing) return
        mainHandler.removeCallbacks(checkTimeout)
        Log.d(
            TAG,
            "Update info: availability=${info.updateAvailability()} " +
                "installStatus=${info.installStatus()} available=${info.availableVersionCode()} " +
                "installed=${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}) " +
                "priority=${info.updatePriority()} staleDays=${info.clientVersionStalenessDays()}",
        )

        // An update that is already downloaded is installed directly instead of starting a new
        // update window.
        val downloadedInsteadOfApplied = info.installStatus() == InstallStatus.DOWNLOADED
        // An update that is already in progress counts as available, so it gets resumed instead of
        // letting the game start.
        val updateAvailable = info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE ||
            info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
        if (!downloadedInsteadOfApplied && !updateAvailable) {
            allowLaunch("no update available")
            return
        }

        updateFound = true
        gate = Gate.UPDATE_REQUIRED
        // The saved launch is dropped so the outdated build never starts.
        pendingLaunch = null
        if (downloadedInsteadOfApplied) completeDownloadedUpdate() else startImmediateUpdate(info)
    }

    private fun onCheckFailed(error: Throwable?) {
        // Only the first outcome of a check counts. A late failure or timeout after an answer does
        // nothing.
        if (gate != Gate.CHECKING) return
        mainHandler.removeCallbacks(checkTimeout)
        val reason = error?.let { describe(it) } ?: "timed out after $CHECK_TIMEOUT_MS ms"
        SentryLogcatAdapter.w(TAG, "Update check failed: $reason", error)
        if (updateFound) {
            // Play already confirmed an update; do not let the player into a build that is
            // known to be outdated.
            gate = Gate.UPDATE_REQUIRED
            pendingLaunch = null
            showUpdateRequiredDialog()
        } else {
            // Fail open: never block play on a check that could not tell anything.
            allowLaunch("check failed, Google Play cannot tell about updates")
        }
    }

    private fun allowLaunch(reason: String) {
        Log.d(TAG, "Game launch allowed: $reason")
        // The gate opens even without a saved launch, so a later runWhenAllowed launches directly.
        gate = Gate.ALLOWED
        val launch = pendingLaunch ?: return
        pendingLaunch = null
        // A saved launch only runs while the launcher is still visible.
        if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            // The gate stays ALLOWED, so the player's next tap launches through runWhenAllowed.
            Log.d(TAG, "Launcher is not visible, the saved launch is dropped")
            return
        }
        launched = true
        launch()
    }

    private fun startImmediateUpdate(info: AppUpdateInfo) {
        val options = immediateOptions()
        if (!info.isUpdateTypeAllowed(options)) {
            // The first refusal shows the blocking dialog; a repeated one opens the store page.
            val code = info.getFailedUpdatePreconditions(options)
            SentryLogcatAdapter.w(TAG, "Play refuses an immediate update, failed preconditions: $code")
            if (inAppUpdateRefused) {
                openStorePage()
            } else {
                inAppUpdateRefused = true
                showUpdateRequiredDialog()
            }
            return
        }
        // A successful attempt resets the refusal count, so a later refusal shows the dialog again
        // first.
        inAppUpdateRefused = false
        // The returned Boolean reports whether Play started the update window. While it is true,
        // onResume does not start a second one.
        flowRunning = manager.startUpdateFlowForResult(info, updateFlow, options)
        if (!flowRunning) {
            // Either the immediate update starts here or the blocking dialog takes over.
            SentryLogcatAdapter.w(TAG, "startUpdateFlowForResult did not start the update window")
            showUpdateRequiredDialog()
        }
    }

    private fun onUpdateFlowResult(resultCode: Int) {
        // Cleared before the stopped check, so the flag never stays set after the window closes.
        flowRunning = false
        if (stopped) return
        when (resultCode) {
            // The gate stays UPDATE_REQUIRED, so a launch request during installation still shows
            // the dialog.
            Activity.RESULT_OK -> Log.d(TAG, "Update accepted, Google Play is installing it")
            Activity.RESULT_CANCELED -> {
                Log.d(TAG, "Update declined by the player, game stays locked")
                showUpdateRequiredDialog()
            }
            ActivityResult.RESULT_IN_APP_UPDATE_FAILED -> {
                SentryLogcatAdapter.w(TAG, "Google Play could not download or install the update")
                showUpdateRequiredDialog()
            }
            else -> {
                SentryLogcatAdapter.w(TAG, "Update flow finished with code $resultCode")
                showUpdateRequiredDialog()
            }
        }
    }

    private fun completeDownloadedUpdate() {
        Log.d(TAG, "Update already downloaded, installing")
        // Only failure is handled here. On success nothing in this class changes.
        manager.completeUpdate().addOnFailureListener { error ->
            onMain {
                SentryLogcatAdapter.w(TAG, "completeUpdate failed: ${describe(error)}", error)
                showUpdateRequiredDialog()
            }
        }
    }

    private fun showUpdateRequiredDialog() {
        if (stopped || activity.isFinishing || activity.isDestroyed) return
        // Play can report the same state more than once; keep a single dialog.
        if (requiredDialog?.isShowing == true) return
        // It cannot be cancelled, so only Update (retry the check) or Exit (finish the task)
        // closes it.
        requiredDialog = AlertDialog.Builder(activity)
            .setTitle(R.string.update_required_title)
            .setMessage(R.string.update_required_message)
            .setCancelable(false)
            .setPositiveButton(R.string.update_required_update) { _, _ -> retryUpdate() }
            .setNegativeButton(R.string.update_required_exit) { _, _ -> activity.finishAffinity() }
            .show()
    }

    private fun retryUpdate() {
        // The button press has already dismissed the dialog. Clearing the reference lets the next
        // showUpdateRequiredDialog build a fresh one.
        requiredDialog = null
        start()
    }

    private fun immediateOptions(): AppUpdateOptions =
        AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build()

    private fun openStorePage() {
        val appPackage = activity.packageName
        val viaPlayStore = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackage"))
            .setPackage(PLAY_STORE_PACKAGE)
        val webPage = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id=$appPackage"),
        )
        // The Play Store app is tried first and the browser page second. The first one that opens
        // ends the loop.
        for (intent in listOf(viaPlayStore, webPage)) {
            try {
                activity.startActivity(intent)
                return
            } catch (e: ActivityNotFoundException) {
                SentryLogcatAdapter.w(TAG, "Cannot open ${intent.data}", e)
            }
        }
        // Nothing can open a store page: keep the blocking dialog in front of the player.
        showUpdateRequiredDialog()
    }

    // Play Core may deliver its callbacks on a binder thread; apply every gate change on the
    // main thread so the gate cannot flip between two callbacks.
    private fun onMain(block: () -> Unit) {
        // stopped is checked when the block runs, not when it is posted, so callbacks that arrive
        // after stop are dropped.
        mainHandler.post { if (!stopped) block() }
    }

    companion object {
        const val TAG = "GooglePlayUpdate"
        // How long the player may wait for Google Play before the check counts as failed.
        private const val CHECK_TIMEOUT_MS = 10_000L
        private const val PLAY_STORE_PACKAGE = "com.android.vending"

        // Fail-closed switch for a failed check; false keeps the game playable.
        private const val BLOCK_WHEN_CHECK_FAILS = false

        fun isEnabled(): Boolean {
            return false
        }

        /**
         * A non-InstallException becomes its simple class name and message. For example, an
         * IOException with message "x" gives "IOException: x". An InstallException with an
         * unlisted code gives "install error code" followed by the code.
         */
        fun describe(error: Throwable): String = if (error is InstallException) {
            when (error.errorCode) {
                InstallErrorCode.ERROR_APP_NOT_OWNED -> "the app was not installed from Google Play"
                InstallErrorCode.ERROR_DOWNLOAD_NOT_PRESENT -> "no downloaded update to install"
                InstallErrorCode.ERROR_API_NOT_AVAILABLE -> "in-app updates are not available on this device"
                InstallErrorCode.ERROR_INSTALL_NOT_ALLOWED -> "install not allowed now (battery or storage)"
                InstallErrorCode.ERROR_INSTALL_UNAVAILABLE -> "install unavailable"
                InstallErrorCode.ERROR_INVALID_REQUEST -> "invalid request"
                InstallErrorCode.ERROR_PLAY_STORE_NOT_FOUND -> "Google Play Store is not installed"
                InstallErrorCode.ERROR_INTERNAL_ERROR -> "Google Play internal error"
                else -> "install error code ${error.errorCode}"
            }
        } else {
            "${error.javaClass.simpleName}: ${error.message}"
        }
    }
}
