package com.garmevex.dictate.di.module

import com.garmevex.dictate.rules.domain.repository.QueueRepository
import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import dagger.Module
import dagger.Provides

/**
 * Bindings of the queue tab: the repository of the home screen's task lists.
 */
@Module
class QueueModule {
    @Provides
    fun queueRepository(okHttpClientManager: OkHttpClientManager): QueueRepository = QueueRepository(okHttpClientManager)
}
