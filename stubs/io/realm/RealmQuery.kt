/* Stand-in for io.realm.RealmQuery (see Realm.kt): filters a class's stored objects by field, in the order asked. */
package io.realm

class RealmQuery<E : RealmObject> internal constructor(
    private val realm: Realm,
    private val clazz: Class<E>
) {
    private val conditions = mutableListOf<(E) -> Boolean>()

    fun equalTo(field: String, value: Any?) = apply { conditions += { read(it, field) == value } }

    fun notEqualTo(field: String, value: Any?) = apply { conditions += { read(it, field) != value } }

    fun `in`(field: String, values: Array<out Any?>) = apply { conditions += { read(it, field) in values } }

    private var order: Comparator<E>? = null

    /** Orders the results by the field (nulls first in ascending order, as Realm does). */
    fun sort(field: String, sortOrder: Sort) = apply {
        val ascending = Comparator<E> { a, b -> compareValues(read(a, field) as Comparable<*>?, read(b, field) as Comparable<*>?) }
        order = if (sortOrder == Sort.ASCENDING) ascending else ascending.reversed()
    }

    /**
     * A snapshot, unlike Realm's results, which update live.
     */
    fun findAll(): RealmResults<E> = RealmResults(realm, realm.all(clazz).filter { e -> conditions.all { it(e) } }
        .let { found -> order?.let { found.sortedWith(it) } ?: found })

    fun findFirst(): E? = findAll().firstOrNull()

    fun count(): Long = findAll().size.toLong()

    /**
     * Only a direct field name works; Realm also follows dotted paths through linked objects,
     * which throw here.
     */
    private fun read(obj: Any, field: String): Any? {
        var c: Class<*>? = obj.javaClass
        while (c != null) {
            c.declaredFields.firstOrNull { it.name == field }?.let { it.isAccessible = true; return it.get(obj) }
            c = c.superclass
        }
        throw IllegalArgumentException("Invalid field name: '$field' in ${clazz.simpleName}")
    }
}
