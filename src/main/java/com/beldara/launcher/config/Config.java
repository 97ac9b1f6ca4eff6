/*
 * Holds fixed addresses and relative file names for the launcher: monitoring endpoints, community
 * and web links, resource mirrors, embedded page locations and settings paths.
 */
package com.beldara.launcher.config;

public class Config {
    /**
     * Two monitoring endpoints are kept as an array, so callers can pick among them by index.
     */
    public static final String[] MONITORING_INFO_URLS = new String[]{"https://gameportal-a.example/api/launcher/servers", "https://gameportal-b.example/api/launcher/servers"};
    public static final String VK_URI = "https://vk.com/example_community";
    public static final String TELEGRAM_URI = "https://t.me/example_channel";
    public static final String DISCORD_URI = "https://discord.com/invite/EXAMPLE";
    public static final String BATTLEPASS_URI = "https://gameportal-a.example/gift";
    public static final String CASES_URI = "https://gameportal-a.example/case";
    public static final String RESOURCE_SERVER_URL = "https://mobile.gameportal-b.example/";
    /**
     * The first mirror reuses RESOURCE_SERVER_URL, and every mirror ends in a slash to match
     * relative names such as FILE_INFO_PATH.
     */
    public static final String[] RESOURCE_MIRRORS = new String[]{RESOURCE_SERVER_URL, "https://mobile-cf.gameportal-b.example/", "https://mobile-ru.gameportal-b.example/"};
    public static final String CEF_ASSETS_ORIGIN = "https://appassets.androidplatform.net";
    public static final String LAUNCHER_CEF = "file:///android_asset/launcher.html";
    /**
     * Starts with the CEF_ASSETS_ORIGIN value, so changing one means changing both.
     */
    public static final String CLIENT_CEF = "https://appassets.androidplatform.net/assets/cef/index.html";
    public static final String FILE_INFO_PATH = "info.json";
    public static final String APK_FILE_NAME = "launcher.apk";
    /**
     * Both settings paths are relative and sit in the same folder.
     */
    public static final String SETTINGS_FILE_PATH = "evolve/gta_sa.set";
    public static final String NATIVE_SETTINGS_FILE_PATH = "evolve/settings.ini";
    public static final String ZBT_ACCESS_PATH = "zbt.json";
}
