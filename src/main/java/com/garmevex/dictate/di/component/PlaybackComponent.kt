/*
 * Builds the playback graph from PlaybackModule over the app-wide component; the builder below is
 * the one DaggerPlaybackComponent generates.
 */
package com.garmevex.dictate.di.component

import com.garmevex.dictate.di.PerScreen
import com.garmevex.dictate.di.module.PlaybackModule
import com.garmevex.dictate.service.audio.PlaybackService
import dagger.Component

/**
 * PlaybackService's component: its presenter, on the app-wide component.
 */
@PerScreen
@Component(dependencies = [AppComponent::class], modules = [PlaybackModule::class])
interface PlaybackComponent {

    fun inject(service: PlaybackService)

    /**
     * The module setter is named module but is matched by its PlaybackModule type; build throws
     * without appComponent.
     */
    @Component.Builder
    interface Builder {
        fun appComponent(appComponent: AppComponent): Builder
        fun module(module: PlaybackModule): Builder
        fun build(): PlaybackComponent
    }
}

/** Where PlaybackService gets its component's builder. */
object PlaybackComponentBuilder {
    fun builder(): PlaybackComponent.Builder = DaggerPlaybackComponent.builder()
}
