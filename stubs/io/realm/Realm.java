// Stand-in for Realm, whose served library holds only Android native code that can't load on a
// JVM: a small in-memory store with the members this project calls.
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {
    private static Map<Class<?>, List<RealmObject>> store;

    /** Starts an empty store. */
    public static void init(Context context) {
        store = new HashMap<>();
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz, store.getOrDefault(clazz, new ArrayList<>()));
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        store.computeIfAbsent(object.getClass(), key -> new ArrayList<>()).add(object);
        return object;
    }

    /** The store outlives each instance, so closing one keeps the objects read through it. */
    public void close() {
    }
}
