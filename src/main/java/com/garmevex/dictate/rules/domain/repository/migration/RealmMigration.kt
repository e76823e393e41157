package com.garmevex.dictate.rules.domain.repository.migration

import io.realm.Realm
import io.realm.RealmConfiguration

const val REALM_FILE_NAME = "default.realm"
const val REALM_SCHEMA_VERSION = 1L

/**
 * Sets the default encrypted configuration. A new database is made with the key; an existing one
 * is opened with it.
 */
fun prepareRealmIfNeeded(realmFileExists: Boolean, keyProvider: () -> ByteArray, onFinished: () -> Unit) {
    val configuration = RealmConfiguration.Builder()
        .name(REALM_FILE_NAME)
        .schemaVersion(REALM_SCHEMA_VERSION)
        .encryptionKey(keyProvider())
        .build()
    if (!realmFileExists) {
        // Nothing of an earlier database may be kept under the new key.
        Realm.deleteRealm(configuration)
    }
    Realm.setDefaultConfiguration(configuration)
    onFinished()
}
