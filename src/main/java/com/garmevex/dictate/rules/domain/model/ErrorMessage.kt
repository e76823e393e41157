package com.garmevex.dictate.rules.domain.model

/**
 * An error of a request: code is the server's own code (or a local one: 600 unknown, 601 no
 * internet, 602 timeout), statusCode the HTTP status.
 */
data class ErrorMessage(
    var code: Int = 0,
    var statusCode: Int = 0,
    var message: String = ""
)
