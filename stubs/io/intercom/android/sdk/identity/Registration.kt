/*
 * Stand-in for the Intercom messenger SDK's identity.Registration (see ../Intercom.kt): the user
 * a chat session is identified as. Only the members the project calls.
 */
package io.intercom.android.sdk.identity

class Registration private constructor() {
    var userId: String? = null
        private set
    var email: String? = null
        private set

    fun withUserId(userId: String): Registration = apply { this.userId = userId }

    fun withEmail(email: String): Registration = apply { this.email = email }

    companion object {
        @JvmStatic
        fun create(): Registration = Registration()
    }
}
