/*
 * Serializable record of a status string plus nullable error code, error message, external message
 * id and note.
 */
package com.renbelio.relay.core

import kotlinx.serialization.Serializable

@Serializable
data class StatusRequest(
    val status: String,
    val errorCode: String?,
    val errorMessage: String?,
    val externalMessageId: String?,
    val note: String?
)
