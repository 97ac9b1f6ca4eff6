package com.beldara.mobile.update

import androidx.activity.ComponentActivity

/**
 * Mandatory in-app updates for the build's distribution store.
 *
 * RuStore is handled by [RuStoreUpdater], Google Play by [GooglePlayUpdater].
 *
 * Lifecycle contract:
 *  - [start]: begins the store check; game launches are held until it answers.
 *  - [runWhenAllowed] replaces every direct game launch; a launch tapped while
 *    the check is still running resumes automatically once it allows launches.
 *  - [onResume]: called when the activity resumes.
 *  - [stop]: cancel timeouts, dismiss dialogs.
 */
interface StoreUpdater {
    fun start()

    fun onResume()

    fun stop()

    /**
     * Call this for every game launch. Depending on the store answer, the launch runs now, runs
     * later, or does not run.
     */
    fun runWhenAllowed(launch: () -> Unit)

    companion object {
        /** The updater to use for this build, or null for builds without one. */
        fun create(activity: ComponentActivity): StoreUpdater? = when {
            // RuStore is checked first, so it takes precedence if both report enabled.
            RuStoreUpdater.isEnabled() -> RuStoreUpdater(activity)
            GooglePlayUpdater.isEnabled() -> GooglePlayUpdater(activity)
            else -> null
        }
    }
}
