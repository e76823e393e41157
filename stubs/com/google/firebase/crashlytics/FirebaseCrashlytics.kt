/*
 * Stand-in for Firebase Crashlytics' FirebaseCrashlytics (com.google.firebase:firebase-crashlytics),
 * whose only other end is its maker's servers. Keeps the lines logged in this process, with only
 * the members the project calls.
 */
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    /** The lines logged so far. */
    val lines = mutableListOf<String>()

    fun log(message: String) {
        synchronized(lines) { lines += message }
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
