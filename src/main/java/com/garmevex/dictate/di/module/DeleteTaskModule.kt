package com.garmevex.dictate.di.module

import com.garmevex.dictate.rules.domain.repository.DeleteTaskRepository
import dagger.Module
import dagger.Provides

/**
 * Bindings of the delete service: what deletes a dictation's data on the device.
 */
@Module
class DeleteTaskModule {
    @Provides
    fun deleteTaskRepository(): DeleteTaskRepository = DeleteTaskRepository()
}
