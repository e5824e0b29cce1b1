// Stand-in for Realm's io.realm.RealmQuery: equality conditions on model fields (looked up by
// reflection), evaluated against the in-memory store of io.realm.Realm when a result is asked for.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<Field> fields = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return condition(fieldName, value, String.class, String.class);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return condition(fieldName, value, int.class, Integer.class);
    }

    public long count() {
        return matches().size();
    }

    public RealmResults<E> findAll() {
        // The results are a fixed list built once here, unlike Realm, whose RealmResults stay live
        // and update as the data changes.
        return new RealmResults<>(matches());
    }

    public E findFirst() {
        List<E> matches = matches();
        return matches.isEmpty() ? null : matches.get(0);
    }

    /** The largest value of a numeric field (Long for integer fields, Double otherwise), or null when nothing matches. */
    public Number max(String fieldName) {
        realm.checkOpen();
        Field field = Realm.field(clazz, fieldName);
        Class<?> type = field.getType();
        boolean integral = type == int.class || type == long.class || type == short.class || type == byte.class
                || type == Integer.class || type == Long.class || type == Short.class || type == Byte.class;
        if (!integral && type != double.class && type != float.class && type != Double.class && type != Float.class) {
            throw new IllegalArgumentException("Field '" + fieldName + "' is not a number.");
        }
        Number max = null;
        for (E object : matches()) {
            Number value = (Number) Realm.get(field, object);
            if (value != null && (max == null || value.doubleValue() > max.doubleValue())) {
                max = integral ? (Number) value.longValue() : (Number) value.doubleValue();
            }
        }
        return max;
    }

    private RealmQuery<E> condition(String fieldName, Object value, Class<?> type, Class<?> boxedType) {
        realm.checkOpen();
        Field field = Realm.field(clazz, fieldName);
        if (field.getType() != type && field.getType() != boxedType) {
            throw new IllegalArgumentException("Field '" + fieldName + "': type mismatch.");
        }
        fields.add(field);
        values.add(value);
        return this;
    }

    private List<E> matches() {
        realm.checkOpen();
        List<E> matches = new ArrayList<>();
        for (RealmModel object : realm.objects(clazz)) {
            boolean match = true;
            for (int i = 0; i < fields.size() && match; i++) {
                match = Objects.equals(Realm.get(fields.get(i), object), values.get(i));
            }
            if (match) {
                matches.add(clazz.cast(object));
            }
        }
        return matches;
    }
}
