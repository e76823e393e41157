package com.garmevex.dictate.di.module

import com.garmevex.dictate.rules.domain.repository.PlaybackRepository
import dagger.Module
import dagger.Provides

/**
 * Bindings of PlaybackService: the repository behind its presenter.
 */
@Module
class PlaybackModule {
    @Provides
    fun playbackRepository(): PlaybackRepository = PlaybackRepository()
}
