package com.garmevex.dictate.rules.domain.request

import okhttp3.OkHttpClient
import javax.inject.Inject

/** Hands out the app's one HTTP client, read as `instance` or getInstance(). */
class OkHttpClientManager @Inject constructor() {
    @JvmField
    val instance: OkHttpClient = client

    fun getInstance(): OkHttpClient = instance

    private companion object {
        val client: OkHttpClient by lazy { OkHttpClient() }
    }
}
