/*
 * Routes sign-in, sign-up and recovery events from the web UI to native methods. onEvent parses
 * the JSON payload and picks the native call by event name, reading only the fields that call
 * needs. Building an instance makes it the shared one and runs the native init, and getInstance
 * builds one on first use.
 */
package com.beldara.mobile.gui

import org.json.JSONObject

/**
 * Sign-in, sign-up and password recovery events of the web UI, each passed to native code.
 */
class AuthReg {
    companion object {
        private var instance: AuthReg? = null

        @JvmStatic
        fun getInstance(): AuthReg {
            if (instance == null) instance = AuthReg()
            return instance!!
        }
    }

    init {
        // This runs for any construction, so a later getInstance returns this object rather than
        // building another.
        instance = this
        AuthRegInit()
    }

    private external fun AuthRegInit()
    private external fun clickSigninMethod(method: Int)
    private external fun clickSignin(password: String)
    private external fun clickSignupGetInfo()
    private external fun clickSignupSkin(skin: Int)
    private external fun clickSignupGender(gender: Int)
    private external fun signupCheckValue(field: String, value: String)
    private external fun clickRecoveryPassword()
    private external fun clickRecoveryLink()
    private external fun clickRecoveryCode(code: String)
    private external fun clickRecoveryMail(mail: String)
    private external fun clickRecoveryTg()
    private external fun clickRecoveryVk()

    fun onEvent(event: String, jsonData: String) {
        // A payload that is not valid JSON throws JSONException here, before any event is matched.
        // getInt and getString also throw when a field is missing or cannot be converted.
        val json = JSONObject(jsonData)
        // Event names not listed below match nothing and do nothing.
        when (event) {
            "click_auth_signin_method" -> clickSigninMethod(json.getInt("value"))
            "click_auth_signin" -> clickSignin(json.getString("password"))
            "click_signup_getinfo" -> clickSignupGetInfo()
            "click_signup_skin" -> clickSignupSkin(json.getInt("value"))
            "click_signup_gender" -> clickSignupGender(json.getInt("value"))
            "signiup_checkvalue" -> signupCheckValue(json.getString("field"), json.getString("value"))
            "click_recovery_password" -> clickRecoveryPassword()
            "click_recovery_link" -> clickRecoveryLink()
            "click_recovery_code" -> clickRecoveryCode(json.getString("value"))
            "click_recovery_mail" -> clickRecoveryMail(json.getString("value"))
            "click_recovery_tg" -> clickRecoveryTg()
            "click_recovery_vk" -> clickRecoveryVk()
        }
    }
}
