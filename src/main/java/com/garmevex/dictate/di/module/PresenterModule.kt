/*
 * Builds the task detail presenter from whatever TaskDetailRepository the component binds; in
 * TaskDetailComponent, StorageModule provides that repository.
 */
package com.garmevex.dictate.di.module

import com.garmevex.dictate.rules.domain.repository.TaskDetailRepository
import com.garmevex.dictate.rules.presenter.TaskDetailPresenter
import dagger.Module
import dagger.Provides

/**
 * Presenter bindings of the task detail screen.
 */
@Module
class PresenterModule {
    /**
     * Unscoped, so each injection gets a new presenter.
     */
    @Provides
    fun taskDetailPresenter(taskDetailRepository: TaskDetailRepository): TaskDetailPresenter =
        TaskDetailPresenter(taskDetailRepository)
}
