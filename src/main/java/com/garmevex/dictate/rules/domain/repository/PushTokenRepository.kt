package com.garmevex.dictate.rules.domain.repository

import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import com.garmevex.dictate.rules.domain.request.URL
import com.garmevex.dictate.rules.domain.request.buildRequest
import com.garmevex.dictate.rules.domain.request.send
import javax.inject.Inject

class PushTokenRepository @Inject constructor(private val okHttpClientManager: OkHttpClientManager) {

    /** Tells the server to send no more pushes to this device's push token. */
    fun deletePushToken(pushToken: String) {
        val request = buildRequest(URL.value(URL.DEVICES) + "/" + pushToken, emptyMap()).delete().build()
        okHttpClientManager.instance.send(request)
    }
}
