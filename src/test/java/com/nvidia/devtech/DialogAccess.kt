package com.nvidia.devtech

import com.beldara.mobile.gui.dialogs.Dialog

/** The Dialog the host activity created (a package-private field). */
fun dialogOf(activity: NvEventQueueActivity): Dialog = activity.dialog
