/*
 * IOException that also carries the HTTP status code, or null when none applies.
 */
package com.renbelio.relay.core

import java.io.IOException

class RelayApiException(
    message: String,
    val statusCode: Int? = null,
) : IOException(message)
