package com.garmevex.dictate.di.module

import dagger.Module

/**
 * The subject pickers' bindings: their presenters and repositories are built by their own
 * constructors.
 */
@Module
class SubjectModule
