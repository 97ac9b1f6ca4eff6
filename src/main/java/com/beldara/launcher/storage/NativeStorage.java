package com.beldara.launcher.storage;

import com.beldara.launcher.config.Config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The [client] values of settings.ini, the file the game engine reads at start. Lines outside
 * that section are kept as they are.
 */
public final class NativeStorage {
  private static final String SECTION = "[client]";

  private NativeStorage() {
  }

  private static File settingsFile() {
    return GameStorage.file(Config.NATIVE_SETTINGS_FILE_PATH);
  }

  private static List<String> readLines() {
    try {
      return new ArrayList<>(Files.readAllLines(settingsFile().toPath(), StandardCharsets.UTF_8));
    } catch (IOException e) {
      return new ArrayList<>();
    }
  }

  /**
   * Only the keys present in the [client] section are in the map.
   */
  public static synchronized Map<String, String> getClientProperties(String... keys) {
    Map<String, String> values = new HashMap<>();
    boolean inClient = false;
    for (String line : readLines()) {
      String trimmed = line.trim();
      if (trimmed.startsWith("[")) {
        inClient = trimmed.equalsIgnoreCase(SECTION);
        continue;
      }
      int eq = trimmed.indexOf('=');
      if (!inClient || eq <= 0) continue;
      String key = trimmed.substring(0, eq).trim();
      for (String wanted : keys) {
        if (wanted.equals(key)) values.put(key, trimmed.substring(eq + 1).trim());
      }
    }
    return values;
  }

  /**
   * A missing key reads as an empty string.
   */
  public static String getClientProperty(String key) {
    String value = getClientProperties(key).get(key);
    return value != null ? value : "";
  }

  /**
   * Replaces the key's line in [client], or adds it at the end of the section, creating the
   * section and the file when they are missing.
   */
  public static synchronized void addClientProperty(String key, String value) {
    List<String> lines = readLines();
    int section = -1;
    int insertAt = -1;
    for (int i = 0; i < lines.size(); i++) {
      String trimmed = lines.get(i).trim();
      if (trimmed.startsWith("[")) {
        if (section >= 0) break;
        if (trimmed.equalsIgnoreCase(SECTION)) insertAt = (section = i) + 1;
        continue;
      }
      if (section < 0) continue;
      int eq = trimmed.indexOf('=');
      if (eq > 0 && trimmed.substring(0, eq).trim().equals(key)) {
        lines.set(i, key + "=" + value);
        write(lines);
        return;
      }
      if (!trimmed.isEmpty()) insertAt = i + 1;
    }
    if (section < 0) {
      lines.add(SECTION);
      insertAt = lines.size();
    }
    lines.add(insertAt, key + "=" + value);
    write(lines);
  }

  private static void write(List<String> lines) {
    File file = settingsFile();
    try {
      File parent = file.getParentFile();
      if (parent != null) parent.mkdirs();
      Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
