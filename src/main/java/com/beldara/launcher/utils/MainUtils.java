package com.beldara.launcher.utils;

import com.beldara.launcher.async.dto.response.FileInfo;
import com.beldara.launcher.domain.enums.DownloadType;

import java.util.ArrayList;
import java.util.List;

/**
 * Download state that the files check writes and the launcher page's handlers read.
 */
public class MainUtils {
  public static List<FileInfo> FILES_TO_UPDATE = new ArrayList<>();
  public static List<FileInfo> ARCHIVES_TO_INSTALL = new ArrayList<>();
  public static DownloadType type = DownloadType.UPDATE_GAME_FILES;
}
