package com.renbelio.relay.service

/**
 * On success both error fields stay null by default.
 */
data class SmsResult(
    val succeeded: Boolean,
    /** Code d'échec normalisé quand [succeeded] = false. */
    val errorCode: String? = null,
    val errorMessage: String? = null,
)
