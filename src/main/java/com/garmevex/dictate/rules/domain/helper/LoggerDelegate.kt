package com.garmevex.dictate.rules.domain.helper

/**
 * Global error sink: callers hand it a Throwable; the application sets where it goes.
 */
object LoggerDelegate {
    var emitter: ((Throwable) -> Unit)? = null
}
