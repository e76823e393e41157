package com.garmevex.dictate.di.module

import dagger.Module

/**
 * RecorderSimpleUploadService's module. The interactor and its repository have @Inject
 * constructors, so the module binds nothing.
 */
@Module
class SimpleUploadModule
