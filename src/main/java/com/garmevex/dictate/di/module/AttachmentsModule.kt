package com.garmevex.dictate.di.module

import com.garmevex.dictate.rules.domain.repository.TaskAttachmentsRepository
import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import dagger.Module
import dagger.Provides

/**
 * Bindings of the task attachments screen: the repository of a task's attachments.
 */
@Module
class AttachmentsModule {
    @Provides
    fun taskAttachmentsRepository(okHttpClientManager: OkHttpClientManager): TaskAttachmentsRepository = TaskAttachmentsRepository(okHttpClientManager)
}
