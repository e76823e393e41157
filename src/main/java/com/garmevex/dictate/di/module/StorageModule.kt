package com.garmevex.dictate.di.module

import com.garmevex.dictate.rules.domain.repository.TaskDetailRepository
import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import dagger.Module
import dagger.Provides

/**
 * Storage bindings of the task detail screen: its repository (the device store is reached through Realm.getDefaultInstance()).
 */
@Module
class StorageModule {
    @Provides
    fun taskDetailRepository(okHttpClientManager: OkHttpClientManager): TaskDetailRepository =
        TaskDetailRepository(okHttpClientManager)
}
