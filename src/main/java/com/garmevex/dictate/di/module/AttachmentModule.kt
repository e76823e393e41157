package com.garmevex.dictate.di.module

import dagger.Module

/**
 * Bindings of the recorder's attachments dialog (its presenter and repository have @Inject
 * constructors).
 */
@Module
class AttachmentModule
