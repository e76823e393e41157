package com.garmevex.dictate.di.component

import com.garmevex.dictate.di.PerScreen
import com.garmevex.dictate.di.module.RecorderUploadModule
import com.garmevex.dictate.di.module.SimpleUploadModule
import com.garmevex.dictate.service.recorderUpload.RecorderSimpleUploadService
import com.garmevex.dictate.service.recorderUpload.RecorderUploadService
import dagger.Component

/**
 * The dictation upload services' component: RecorderUploadService's presenter and
 * RecorderSimpleUploadService's interactor, on the app-wide component. Each service sets its own
 * module; neither module is required.
 */
@PerScreen
@Component(dependencies = [AppComponent::class], modules = [RecorderUploadModule::class, SimpleUploadModule::class])
interface UploadComponent {
    fun inject(service: RecorderUploadService)

    fun inject(service: RecorderSimpleUploadService)

    @Component.Builder
    interface Builder {
        fun appComponent(appComponent: AppComponent): Builder
        fun recorderUploadModule(module: RecorderUploadModule): Builder
        fun uploadModule(module: SimpleUploadModule): Builder
        fun build(): UploadComponent
    }
}

/** Where RecorderSimpleUploadService gets the upload component's builder. */
object SimpleUploadComponentFactory {
    fun builder(): UploadComponent.Builder = DaggerUploadComponent.builder()
}
