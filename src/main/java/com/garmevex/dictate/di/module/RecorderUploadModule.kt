package com.garmevex.dictate.di.module

import com.garmevex.dictate.rules.presenter.RecorderUploadPresenter
import dagger.Module

/**
 * RecorderUploadService's module. The presenter and its repository have @Inject constructors, and
 * the service hands itself to the presenter with attachView, so the module binds nothing.
 */
@Module
class RecorderUploadModule(view: RecorderUploadPresenter.RecordingUploadView)
