package com.garmevex.dictate.di.module

import dagger.Module
import dagger.Provides
import io.realm.Realm

@Module
class RealmModule {
    /** An instance of the default configuration that prepareRealmIfNeeded set at start. */
    @Provides
    fun realm(): Realm = Realm.getDefaultInstance()
}
