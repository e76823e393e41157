package com.garmevex.dictate.service.intercom

import android.content.Context

/**
 * Keeps the Intercom identity-verification hash (HMAC) the server gives at login, so the chat
 * session can be identified again on later starts.
 */
object HmacManager {
    private const val PREFERENCES = "IntercomHmac"
    private const val KEY = "hmac"

    fun saveHmac(context: Context, hmac: String) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY, hmac).apply()
    }

    /** The hash saved at the last login; empty when none was saved. */
    fun generateUserHash(context: Context): String =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY, "") ?: ""
}
