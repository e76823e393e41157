/*
 * The cause a stop is put down to: a phone call, or unknown.
 */
package com.garmevex.dictate.notification

enum class StopReason {
    PHONE_CALL,
    UNKNOWN
}
