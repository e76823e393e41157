/*
 * Stand-in for Firebase Performance Monitoring's OkHttp wrapper (firebase-perf), whose other end
 * is the maker's servers and which is not served here: runs the call as it is, timing nothing.
 */
package com.google.firebase.perf.network

import okhttp3.Call
import okhttp3.Response

object FirebasePerfOkHttpClient {
    @JvmStatic
    fun execute(call: Call): Response = call.execute()
}
