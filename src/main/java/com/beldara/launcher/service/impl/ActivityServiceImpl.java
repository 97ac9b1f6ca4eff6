/*
 * Reports whether a file exists under the activity's app-specific external files directory.
 */
package com.beldara.launcher.service.impl;

import android.app.Activity;

import com.beldara.launcher.service.ActivityService;

import java.io.File;

public class ActivityServiceImpl implements ActivityService {

  @Override
  public boolean isGameFileInstall(Activity activity, String file) {
    // The name is appended with no separator in between, so it must begin with one.
    var filePath = activity.getExternalFilesDir(null).toString().concat(file);
    return new File(filePath).exists();
  }
}
