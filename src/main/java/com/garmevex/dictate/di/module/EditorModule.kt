/*
 * Builds the task editor's presenter with its own TaskDetailRepository, over whichever
 * OkHttpClientManager the component supplies.
 */
package com.garmevex.dictate.di.module

import com.garmevex.dictate.rules.domain.repository.TaskDetailRepository
import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import com.garmevex.dictate.rules.presenter.TaskEditorPresenter
import dagger.Module
import dagger.Provides

/**
 * The task editor's bindings: its presenter.
 */
@Module
class EditorModule {
    /**
     * Unscoped, so each injection gets a new presenter and a new repository.
     */
    @Provides
    fun taskEditorPresenter(okHttpClientManager: OkHttpClientManager): TaskEditorPresenter =
        TaskEditorPresenter(TaskDetailRepository(okHttpClientManager))
}
