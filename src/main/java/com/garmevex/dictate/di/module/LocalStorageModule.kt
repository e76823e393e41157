package com.garmevex.dictate.di.module

import dagger.Module

/**
 * Local storage bindings of the home screen, handed to its component; the device store is reached
 * through Realm.getDefaultInstance().
 */
@Module
class LocalStorageModule
