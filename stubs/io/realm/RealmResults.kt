/* Stand-in for io.realm.RealmResults (see Realm.kt): the objects a query found. */
package io.realm

class RealmResults<E : RealmObject> internal constructor(
    private val realm: Realm,
    private val items: List<E>
) : AbstractList<E>() {
    override val size: Int get() = items.size

    override fun get(index: Int): E = items[index]

    fun deleteAllFromRealm(): Boolean {
        items.forEach { realm.remove(it) }
        return items.isNotEmpty()
    }
}
