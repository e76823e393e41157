package com.garmevex.dictate.di.component

import com.garmevex.dictate.di.module.RealmModule
import dagger.Component
import io.realm.Realm

/**
 * Hands the local database to the components that depend on it.
 */
@Component(modules = [RealmModule::class])
interface RealmComponent {
    fun realm(): Realm
}
