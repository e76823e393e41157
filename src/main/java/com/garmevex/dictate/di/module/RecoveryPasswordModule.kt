package com.garmevex.dictate.di.module

import dagger.Module

/**
 * Bindings of the dialogs' component; its presenters are built from their constructors.
 */
@Module
class RecoveryPasswordModule
