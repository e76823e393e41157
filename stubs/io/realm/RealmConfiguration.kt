/* Stand-in for io.realm.RealmConfiguration (see Realm.kt): the settings a Realm is opened with. */
package io.realm

class RealmConfiguration private constructor(
    val realmFileName: String,
    val encryptionKey: ByteArray?,
    val schemaVersion: Long
) {
    /**
     * Realm's builder throws until Realm.init has run; this one never checks.
     */
    class Builder {
        private var name = "default.realm"
        private var key: ByteArray? = null
        private var version = 0L

        fun name(name: String) = apply { this.name = name }

        fun encryptionKey(key: ByteArray) = apply {
            require(key.size == 64) { "The provided key must be 64 bytes. Yours was: ${key.size}" }
            this.key = key.copyOf()
        }

        fun schemaVersion(version: Long) = apply { this.version = version }

        fun build() = RealmConfiguration(name, key, version)
    }
}
