/*
 * Stand-in for the Realm database library (io.realm). Realm's own library needs native code built
 * for Android devices and a Gradle bytecode plugin, so it cannot run here. This small replacement
 * keeps the project's objects in memory, one store per configuration name, with only the members
 * the project calls.
 */
package io.realm

import android.content.Context
import java.lang.reflect.Modifier

class Realm private constructor(val configuration: RealmConfiguration) {
    private val store: MutableMap<Class<*>, MutableList<RealmObject>> =
        stores.getOrPut(configuration.realmFileName) { mutableMapOf() }
    var isClosed = false
        private set
    var isInTransaction = false
        private set

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> = RealmQuery(this, clazz)

    @Suppress("UNCHECKED_CAST")
    internal fun <E : RealmObject> all(clazz: Class<E>): List<E> =
        synchronized(stores) { store[clazz]?.toList() as List<E>? ?: emptyList() }

    fun beginTransaction() {
        isInTransaction = true
    }

    fun commitTransaction() {
        isInTransaction = false
    }

    fun cancelTransaction() {
        isInTransaction = false
    }

    fun executeTransaction(transaction: (Realm) -> Unit) {
        beginTransaction()
        try {
            transaction(this)
        } finally {
            commitTransaction()
        }
    }

    /**
     * Stores the object itself (objects live in memory). One with the same primary key is updated in
     * place, as Realm does: the object takes its place, and what the app holds of the old one shows
     * the new values and stays valid.
     */
    fun <E : RealmObject> copyToRealmOrUpdate(obj: E): E = synchronized(stores) {
        val list = store.getOrPut(obj.javaClass) { mutableListOf() }
        val key = primaryKey(obj)
        val old = if (key == null) null else list.firstOrNull { it !== obj && primaryKey(it) == key }
        if (old != null) {
            var c: Class<*>? = obj.javaClass
            while (c != null && c != RealmObject::class.java) {
                c.declaredFields.filter { !Modifier.isStatic(it.modifiers) }.forEach { it.isAccessible = true; it.set(old, it.get(obj)) }
                c = c.superclass
            }
            list[list.indexOf(old)] = obj
        }
        if (list.none { it === obj }) list.add(obj)
        obj.realm = this
        obj
    }

    fun <E : RealmObject> copyToRealm(obj: E): E = copyToRealmOrUpdate(obj)

    fun insertOrUpdate(obj: RealmObject) {
        copyToRealmOrUpdate(obj)
    }

    fun <E : RealmObject> copyFromRealm(obj: E): E = obj

    fun <E : RealmObject> copyFromRealm(objects: Iterable<E>): List<E> = objects.toList()

    fun delete(clazz: Class<out RealmObject>) = synchronized(stores) {
        store.remove(clazz)?.forEach { it.realm = null; it.deleted = true }
    }

    fun deleteAll() = synchronized(stores) {
        store.keys.toList().forEach { delete(it.asSubclass(RealmObject::class.java)) }
    }

    fun remove(obj: RealmObject) = synchronized(stores) {
        store[obj.javaClass]?.removeAll { it === obj }
        obj.realm = null
        obj.deleted = true
    }

    fun close() {
        isClosed = true
    }

    private fun primaryKey(obj: RealmObject): Any? {
        var c: Class<*>? = obj.javaClass
        while (c != null && c != RealmObject::class.java) {
            c.declaredFields.firstOrNull { it.isAnnotationPresent(io.realm.annotations.PrimaryKey::class.java) }
                ?.let { it.isAccessible = true; return it.get(obj) }
            c = c.superclass
        }
        return null
    }

    companion object {
        private val stores = mutableMapOf<String, MutableMap<Class<*>, MutableList<RealmObject>>>()
        private var defaultConfiguration: RealmConfiguration? = null
        internal var initialized = false

        @JvmStatic
        fun init(context: Context) {
            initialized = context.applicationContext != null
        }

        @JvmStatic
        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            defaultConfiguration = configuration
        }

        @JvmStatic
        fun getDefaultConfiguration(): RealmConfiguration? = defaultConfiguration

        @JvmStatic
        fun getDefaultInstance(): Realm {
            check(initialized) { "Call Realm.init(Context) before using Realm." }
            return getInstance(checkNotNull(defaultConfiguration) { "No default RealmConfiguration was set." })
        }

        @JvmStatic
        fun getInstance(configuration: RealmConfiguration): Realm = Realm(configuration)

        /** Drops everything stored under the configuration. */
        @JvmStatic
        fun deleteRealm(configuration: RealmConfiguration): Boolean =
            synchronized(stores) { stores.remove(configuration.realmFileName) != null }
    }
}
