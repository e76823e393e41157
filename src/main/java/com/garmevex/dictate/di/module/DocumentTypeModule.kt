package com.garmevex.dictate.di.module

import dagger.Module

/**
 * The document-type bindings of the settings screen and the pickers (their presenters and
 * repositories have @Inject constructors).
 */
@Module
class DocumentTypeModule
