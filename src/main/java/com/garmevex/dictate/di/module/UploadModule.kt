package com.garmevex.dictate.di.module

import com.garmevex.dictate.rules.domain.repository.TaskAttachmentsRepository
import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import dagger.Module
import dagger.Provides

/**
 * Bindings of the task attachments upload service: the repository it uploads through.
 */
@Module
class UploadModule {
    @Provides
    fun taskAttachmentsRepository(okHttpClientManager: OkHttpClientManager): TaskAttachmentsRepository = TaskAttachmentsRepository(okHttpClientManager)
}
