package com.garmevex.dictate.rules.helper

/**
 * Told when the network becomes available or is lost.
 */
interface NetworkStateReceiverListener {

    fun networkAvailable()

    fun networkUnavailable()
}
