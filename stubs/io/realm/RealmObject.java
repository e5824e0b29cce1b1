// Stand-in for Realm's io.realm.RealmObject: base class of model classes; a managed instance is
// one held by the in-memory store of io.realm.Realm.
package io.realm;

public abstract class RealmObject implements RealmModel {

    // The store holding this instance, set when the store makes it; null for unmanaged objects.
    Realm.Store store;

    public final void deleteFromRealm() {
        if (store == null) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        store.delete(this);
    }
}
