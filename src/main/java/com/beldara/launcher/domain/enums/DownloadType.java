/*
 * Lists two download states: game files still updating, or ready.
 */
package com.beldara.launcher.domain.enums;

public enum DownloadType {
    UPDATE_GAME_FILES,
    READY
}
