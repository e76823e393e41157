package com.garmevex.dictate.di.module

import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import dagger.Module
import dagger.Provides

/**
 * Network bindings of the task detail screen: the HTTP client.
 */
@Module
class NetworkModule {
    @Provides
    fun okHttpClientManager(): OkHttpClientManager = OkHttpClientManager()
}
