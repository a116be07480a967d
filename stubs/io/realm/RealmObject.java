// Stand-in for Realm's RealmObject: the base of the objects kept in the in-memory store.
package io.realm;

public abstract class RealmObject {
}
