/*
 * Stand-in for io.realm.RealmObject (see Realm.kt): the base of every stored model. Written in Java
 * like Realm's own, so Kotlin callers may read isValid as a property or call isValid().
 */
package io.realm;

public abstract class RealmObject {
    transient Realm realm;
    transient boolean deleted;

    /** True for an unmanaged object and a stored one; false once deleted. */
    public boolean isValid() {
        return !deleted;
    }

    public boolean isManaged() {
        return realm != null;
    }

    public void deleteFromRealm() {
        if (realm == null) {
            throw new IllegalStateException("This object is not managed by a Realm.");
        }
        realm.remove(this);
    }
}
