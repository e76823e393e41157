package com.garmevex.dictate.di.module

import dagger.Module
import dagger.Provides
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import javax.inject.Singleton

/**
 * Core bindings that need no Android context.
 */
@Module
class CoreModule {
    /** Background work of the Play services calls. */
    @Provides
    @Singleton
    fun executor(): Executor = Executors.newSingleThreadExecutor()
}
