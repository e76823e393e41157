/* Stand-in for io.realm.Sort (see Realm.kt): the order RealmQuery.sort puts results in. */
package io.realm

enum class Sort {
    ASCENDING, DESCENDING
}
