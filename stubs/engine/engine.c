/*
 * Stand-in for the game engine's native library (libGTASA.so), which is not in this repository.
 * It implements every native method of the app, draws nothing and calls nothing back. Each call
 * appends one line, "name arg arg ...", to the file named by ENGINE_CALL_LOG (stderr when unset);
 * byte arrays are written in hex. A session is active from initSAMP until onSessionNetworkLost.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static int session_active = 0;

static void rec(const char *fmt, ...) {
    const char *path = getenv("ENGINE_CALL_LOG");
    FILE *f = path ? fopen(path, "a") : stderr;
    if (!f) return;
    va_list args;
    va_start(args, fmt);
    vfprintf(f, fmt, args);
    va_end(args);
    fputc('\n', f);
    if (f != stderr) fclose(f);
}

static void rec_str(const char *name, JNIEnv *e, int count, ...) {
    char line[4096];
    int n = snprintf(line, sizeof line, "%s", name);
    va_list args;
    va_start(args, count);
    for (int i = 0; i < count; i++) {
        jstring s = va_arg(args, jstring);
        const char *c = (*e)->GetStringUTFChars(e, s, NULL);
        n += snprintf(line + n, sizeof line - n, " %s", c);
        (*e)->ReleaseStringUTFChars(e, s, c);
        if (n >= (int) sizeof line) break;
    }
    va_end(args);
    rec("%s", line);
}

static void rec_bytes(const char *name, JNIEnv *e, jbyteArray bytes) {
    jsize len = (*e)->GetArrayLength(e, bytes);
    jbyte *b = (*e)->GetByteArrayElements(e, bytes, NULL);
    char *hex = malloc(len * 2 + 1);
    for (jsize i = 0; i < len; i++) sprintf(hex + i * 2, "%02x", (unsigned char) b[i]);
    hex[len * 2] = 0;
    rec("%s %s", name, hex);
    free(hex);
    (*e)->ReleaseByteArrayElements(e, bytes, b, JNI_ABORT);
}

#define J(cls, name) JNIEXPORT void JNICALL Java_com_beldara_mobile_gui_##cls##_##name
#define NOARGS(cls, name) J(cls, name)(JNIEnv *e, jobject o) { rec(#name); }
#define INTARG(cls, name) J(cls, name)(JNIEnv *e, jobject o, jint v) { rec(#name " %d", v); }
#define STRARG(cls, name) J(cls, name)(JNIEnv *e, jobject o, jstring s) { rec_str(#name, e, 1, s); }

/* Samp */
JNIEXPORT void JNICALL Java_com_beldara_mobile_core_Samp_initSAMP(JNIEnv *e, jobject o, jfloat fps) {
    session_active = 1;
    rec("initSAMP %.1f", fps);
}
JNIEXPORT jboolean JNICALL Java_com_beldara_mobile_core_Samp_isSessionActive(JNIEnv *e, jobject o) {
    return session_active ? JNI_TRUE : JNI_FALSE;
}
JNIEXPORT jboolean JNICALL Java_com_beldara_mobile_core_Samp_rebindSessionSocket(JNIEnv *e, jobject o, jlong handle) {
    rec("rebindSessionSocket %lld", (long long) handle);
    return JNI_TRUE;
}
JNIEXPORT void JNICALL Java_com_beldara_mobile_core_Samp_onSessionNetworkLost(JNIEnv *e, jobject o) {
    session_active = 0;
    rec("onSessionNetworkLost");
}

/* NvEventQueueActivity */
JNIEXPORT void JNICALL Java_com_nvidia_devtech_NvEventQueueActivity_touchEvent(JNIEnv *e, jobject o, jint action, jint id, jint x, jint y) {
    rec("touchEvent %d %d %d %d", action, id, x, y);
}

/* Hud */
NOARGS(Hud, HudInit)
J(Hud, chatInputState)(JNIEnv *e, jobject o, jboolean opened) { rec("chatInputState %d", opened); }
J(Hud, sendWebChatMessage)(JNIEnv *e, jobject o, jbyteArray message) { rec_bytes("sendWebChatMessage", e, message); }
NOARGS(Hud, clickSpedometerEngine)
NOARGS(Hud, clickSpedometerLights)
NOARGS(Hud, clickSpedometerLock)
NOARGS(Hud, clickSpedometerLimit)
NOARGS(Hud, changeWeapon)
INTARG(Hud, hudVoice)
J(Hud, hudKey)(JNIEnv *e, jobject o, jint type, jboolean pressed) { rec("hudKey %d %d", type, pressed); }
J(Hud, hudButtonsRect)(JNIEnv *e, jobject o, jint type, jint x, jint y, jint w, jint h) { rec("hudButtonsRect %d %d %d %d %d", type, x, y, w, h); }
NOARGS(Hud, clickVoice)
NOARGS(Hud, clickBilet)
NOARGS(Hud, clickInventory)
NOARGS(Hud, clickMenu)
NOARGS(Hud, clickSpedometerVehicleMenu)
J(Hud, nativeSetRadarPos)(JNIEnv *e, jobject o, jfloat x, jfloat y, jfloat w, jfloat h) { rec("nativeSetRadarPos %.3f %.3f %.3f %.3f", x, y, w, h); }
J(Hud, SetRadarBgPos)(JNIEnv *e, jobject o, jfloat x1, jfloat y1, jfloat x2, jfloat y2) { rec("SetRadarBgPos %.1f %.1f %.1f %.1f", x1, y1, x2, y2); }

/* MainMenu */
NOARGS(MainMenu, MainMenuInit)
STRARG(MainMenu, sendAction)
J(MainMenu, localAction)(JNIEnv *e, jobject o, jstring key, jint value) { rec_str("localAction", e, 1, key); rec("localAction.value %d", value); }
NOARGS(MainMenu, requestState)

/* PauseMenu */
NOARGS(PauseMenu, PauseMenuInit)
NOARGS(PauseMenu, clickMap)
NOARGS(PauseMenu, clickResume)
NOARGS(PauseMenu, clickExit)

/* Settings */
NOARGS(Settings, SettingsInit)
J(Settings, changeCheckbox)(JNIEnv *e, jobject o, jstring tab, jint id, jboolean v) { rec_str("changeCheckbox", e, 1, tab); rec("changeCheckbox.value %d %d", id, v); }
J(Settings, changeList)(JNIEnv *e, jobject o, jstring tab, jint id, jint v) { rec_str("changeList", e, 1, tab); rec("changeList.value %d %d", id, v); }
J(Settings, changeRange)(JNIEnv *e, jobject o, jstring tab, jint id, jint v) { rec_str("changeRange", e, 1, tab); rec("changeRange.value %d %d", id, v); }

/* Spawn */
NOARGS(Spawn, SpawnInit)
NOARGS(Spawn, clickBack)
INTARG(Spawn, SelectSpawnClick)

/* Quests */
NOARGS(Quests, QuestsInit)
INTARG(Quests, clickSelectQuest)
INTARG(Quests, clickGps)
INTARG(Quests, clickClaimReward)

/* Inventory */
NOARGS(Inventory, InventoryInit)
STRARG(Inventory, clickItem)
STRARG(Inventory, clickUseItem)
STRARG(Inventory, selectWeaponType)
STRARG(Inventory, clickWeapon)

/* Donat */
NOARGS(Donat, DonatInit)
STRARG(Donat, clickSelectVip)
STRARG(Donat, clickBuyVip)

/* ControlsEditor */
NOARGS(ControlsEditor, ControlsEditorInit)
NOARGS(ControlsEditor, requestLayout)
STRARG(ControlsEditor, saveLayout)

/* AuthReg */
NOARGS(AuthReg, AuthRegInit)
INTARG(AuthReg, clickSigninMethod)
STRARG(AuthReg, clickSignin)
NOARGS(AuthReg, clickSignupGetInfo)
INTARG(AuthReg, clickSignupSkin)
INTARG(AuthReg, clickSignupGender)
J(AuthReg, signupCheckValue)(JNIEnv *e, jobject o, jstring field, jstring value) { rec_str("signupCheckValue", e, 2, field, value); }
NOARGS(AuthReg, clickRecoveryPassword)
NOARGS(AuthReg, clickRecoveryLink)
STRARG(AuthReg, clickRecoveryCode)
STRARG(AuthReg, clickRecoveryMail)
NOARGS(AuthReg, clickRecoveryTg)
NOARGS(AuthReg, clickRecoveryVk)

/* Dialog */
JNIEXPORT void JNICALL Java_com_beldara_mobile_gui_dialogs_Dialog_init(JNIEnv *e, jobject o) { rec("Dialog.init"); }
JNIEXPORT jint JNICALL Java_com_beldara_mobile_gui_dialogs_Dialog_sendResponse(JNIEnv *e, jobject o, jint btn, jint id, jint item, jbyteArray text) {
    char name[96];
    snprintf(name, sizeof name, "sendResponse %d %d %d", btn, id, item);
    rec_bytes(name, e, text);
    return 1;
}

/* Notification */
JNIEXPORT void JNICALL Java_com_beldara_mobile_gui_Notification_NotfButtonItnteraction(JNIEnv *e, jobject o, jint id, jbyteArray title, jint len) {
    char name[64];
    snprintf(name, sizeof name, "NotfButtonItnteraction %d %d", id, len);
    rec_bytes(name, e, title);
}
