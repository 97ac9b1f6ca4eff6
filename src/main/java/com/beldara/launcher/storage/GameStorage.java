/*
 * Resolves the launcher's storage root from an application context that init stores once. init
 * must run before root or file, or they throw IllegalStateException. root prefers the app-scoped
 * external files directory and, when that is null, builds a path of the same shape under shared
 * external storage.
 */
package com.beldara.launcher.storage;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public final class GameStorage {

  private static volatile Context appContext;

  private GameStorage() {
  }

  public static void init(Context context) {
    appContext = context.getApplicationContext();
  }

  public static File root() {
    var context = appContext;
    if (context == null) {
      throw new IllegalStateException("GameStorage.init() was not called");
    }
    return resolveRoot(
        context.getExternalFilesDir(null),
        Environment.getExternalStorageDirectory(),
        context.getPackageName()
    );
  }

  public static File file(String relativePath) {
    return new File(root(), relativePath);
  }

  static File resolveRoot(File appScopedRoot, File externalRoot, String packageName) {
    if (appScopedRoot != null) {
      return appScopedRoot;
    }
    // Example: with external root /sdcard and package a.b, this gives
    // /sdcard/Android/data/a.b/files.
    return new File(externalRoot, "Android/data/" + packageName + "/files");
  }
}
