/*
 * Declares a check for whether a named game file is present for an activity.
 */
package com.beldara.launcher.service;

import android.app.Activity;

public interface ActivityService {
  boolean isGameFileInstall(Activity activity, String file);
}
