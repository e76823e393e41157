/*
 * Stand-in for the Intercom messenger SDK (io.intercom.android.sdk). The real SDK is served, but it
 * is built on Jetpack Compose, WorkManager and Ably, whose resources Debian's aapt cannot take and
 * whose other end is the maker's servers. Only the members the project calls; it talks to no one.
 */
package io.intercom.android.sdk

import android.app.Application
import io.intercom.android.sdk.identity.Registration

class Intercom private constructor() {
    var userHash: String? = null
        private set
    var registration: Registration? = null
        private set

    fun setUserHash(userHash: String) {
        this.userHash = userHash
    }

    fun registerIdentifiedUser(registration: Registration) {
        this.registration = registration
    }

    /** Ends the identified user's session. */
    fun logout() {
        userHash = null
        registration = null
    }

    companion object {
        private var client: Intercom? = null

        @JvmStatic
        fun initialize(application: Application, apiKey: String, appId: String) {
            client = Intercom()
        }

        @JvmStatic
        fun client(): Intercom = checkNotNull(client) { "Intercom.initialize was not called" }
    }
}
