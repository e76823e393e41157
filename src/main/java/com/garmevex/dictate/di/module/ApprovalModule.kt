package com.garmevex.dictate.di.module

import com.garmevex.dictate.rules.domain.repository.QueueRepository
import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import dagger.Module
import dagger.Provides

/**
 * Bindings of the approval tab: the repository of the home screen's task lists.
 */
@Module
class ApprovalModule {
    @Provides
    fun queueRepository(okHttpClientManager: OkHttpClientManager): QueueRepository = QueueRepository(okHttpClientManager)
}
