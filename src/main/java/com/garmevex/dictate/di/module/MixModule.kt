package com.garmevex.dictate.di.module

import com.garmevex.dictate.core.domain.executor.thread.MainThread
import com.garmevex.dictate.core.domain.executor.thread.UiThread
import dagger.Module
import dagger.Provides

/**
 * Bindings of the mix component (RecorderService, ResetMixTaskService): the main thread the
 * recorder's engine calls back on.
 */
@Module
class MixModule {
    @Provides
    fun mainThread(): MainThread = UiThread()
}
