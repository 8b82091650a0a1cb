/*
 * Keeps the relay agent's configuration and UI flags in one private SharedPreferences file, each
 * exposed as a property that reads or writes its own key directly. Absent strings read as empty
 * and absent flags as false, so a new or cleared store looks unenrolled and idle. Setters use
 * apply, so later reads in the process see a new value at once while the disk write finishes in
 * the background.
 */
package com.renbelio.relay.core

import android.content.Context

class AgentSettings(context: Context) {
  /**
   * The file name must stay fixed, or settings saved earlier will no longer be found.
   */
  private val prefs = context.getSharedPreferences("relay-agent", Context.MODE_PRIVATE)

  /**
   * Whitespace and every trailing slash are stripped before saving, so " host/api// " is stored as
   * "host/api" and callers can append paths that start with a slash.
   */
  var backendUrl: String
    get() = prefs.getString(KEY_BACKEND_URL, "").orEmpty()
    set(value) = prefs.edit().putString(KEY_BACKEND_URL, value.trim().trimEnd('/')).apply()

  var relayKey: String
    get() = prefs.getString(KEY_RELAY_KEY, "").orEmpty()
    set(value) = prefs.edit().putString(KEY_RELAY_KEY, value).apply()

  var relayId: String
    get() = prefs.getString(KEY_RELAY_ID, "").orEmpty()
    set(value) = prefs.edit().putString(KEY_RELAY_ID, value).apply()

  var relayName: String
    get() = prefs.getString(KEY_RELAY_NAME, "").orEmpty()
    set(value) = prefs.edit().putString(KEY_RELAY_NAME, value).apply()

  var phoneNumber: String
    get() = prefs.getString(KEY_PHONE_NUMBER, "").orEmpty()
    set(value) = prefs.edit().putString(KEY_PHONE_NUMBER, value).apply()

  var fcmToken: String
    get() = prefs.getString(KEY_FCM_TOKEN, "").orEmpty()
    set(value) = prefs.edit().putString(KEY_FCM_TOKEN, value).apply()

  // Persistent flag that the stored credentials are no longer valid.
  var authInvalid: Boolean
    get() = prefs.getBoolean(KEY_AUTH_INVALID, false)
    set(value) = prefs.edit().putBoolean(KEY_AUTH_INVALID, value).apply()

  // Whether the configuration section is collapsed.
  var configCollapsed: Boolean
    get() = prefs.getBoolean(KEY_CONFIG_COLLAPSED, false)
    set(value) = prefs.edit().putBoolean(KEY_CONFIG_COLLAPSED, value).apply()

  // SEND_SMS permission already requested once.
  var smsPermissionAsked: Boolean
    get() = prefs.getBoolean(KEY_SMS_PERM_ASKED, false)
    set(value) = prefs.edit().putBoolean(KEY_SMS_PERM_ASKED, value).apply()

  // The service should be running.
  var shouldBeRunning: Boolean
    get() = prefs.getBoolean(KEY_SHOULD_RUN, false)
    set(value) = prefs.edit().putBoolean(KEY_SHOULD_RUN, value).apply()

  /**
   * Only a non-blank backend URL and relay key count; authInvalid is not checked here, so flagged
   * credentials still read as enrolled.
   */
  val isEnrolled: Boolean get() = backendUrl.isNotBlank() && relayKey.isNotBlank()

  // Clears everything including UI state.
  fun clear() {
    prefs.edit().clear().apply()
  }

  private companion object {
    const val KEY_BACKEND_URL = "backend-url"
    const val KEY_RELAY_KEY = "relay-key"
    const val KEY_RELAY_ID = "relay-id"
    const val KEY_RELAY_NAME = "relay-name"
    const val KEY_PHONE_NUMBER = "phone-number"
    const val KEY_FCM_TOKEN = "fcm-token"
    const val KEY_AUTH_INVALID = "auth-invalid"
    const val KEY_CONFIG_COLLAPSED = "config-collapsed"
    const val KEY_SMS_PERM_ASKED = "sms-permission-asked"
    const val KEY_SHOULD_RUN = "should-be-running"
  }
}
