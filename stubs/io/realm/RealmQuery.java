// Stand-in for Realm's RealmQuery over the in-memory store: each condition reads the named field
// of the stored objects.
package io.realm;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {
    private final RealmResults<E> matches = new RealmResults<>();

    RealmQuery(Class<E> clazz, List<RealmObject> stored) {
        for (RealmObject object : stored) {
            matches.add(clazz.cast(object));
        }
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        matches.removeIf(object -> !Objects.equals(read(object, fieldName), value));
        return this;
    }

    /**
     * This stub's findAll returns a fixed copy, unlike Realm, whose results stay live and update
     * when the stored objects change.
     */
    public RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<>();
        results.addAll(matches);
        return results;
    }

    public E findFirst() {
        return matches.isEmpty() ? null : matches.get(0);
    }

    static Object read(Object object, String fieldName) {
        try {
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No field " + fieldName + " in " + object.getClass().getSimpleName(), e);
        }
    }
}
