package com.garmevex.dictate.di.module

import com.garmevex.dictate.rules.domain.repository.TaskNotesRepository
import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import dagger.Module
import dagger.Provides

/**
 * Bindings of the task notes screen: the repository of a task's notes.
 */
@Module
class NotesModule {
    @Provides
    fun taskNotesRepository(okHttpClientManager: OkHttpClientManager): TaskNotesRepository = TaskNotesRepository(okHttpClientManager)
}
