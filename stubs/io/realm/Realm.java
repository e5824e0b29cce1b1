// Stand-in for Realm's io.realm.Realm (its native core can't load on a JVM): an in-process
// database kept in memory per file name (RealmConfiguration name) for the whole process. The
// store holds its own copies of the objects (fields copied by reflection); the objects queries
// return are those managed copies, and copyFromRealm hands out detached copies. One write
// transaction per file at a time; cancelTransaction rolls back to the state at beginTransaction.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class Realm implements Closeable {

    static Context applicationContext;
    private static final Map<String, Store> STORES = new HashMap<>();

    private final Store store;
    private final Thread thread = Thread.currentThread();
    private boolean closed;

    private Realm(Store store) {
        this.store = store;
    }

    public static synchronized void init(Context context) {
        applicationContext = context;
    }

    /**
     * Each call returns a new instance on the shared store, while real Realm hands back one
     * reference-counted instance per thread and configuration.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        Store store;
        synchronized (STORES) {
            store = STORES.computeIfAbsent(configuration.name, name -> new Store());
        }
        Realm realm = new Realm(store);
        synchronized (store) {
            store.open.add(realm);
        }
        return realm;
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    public void beginTransaction() {
        checkOpen();
        synchronized (store) {
            if (store.writer == Thread.currentThread()) {
                throw new IllegalStateException("The Realm is already in a write transaction.");
            }
            while (store.writer != null) {
                try {
                    store.wait();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            store.writer = Thread.currentThread();
            store.savedTables = new HashMap<>();
            store.savedValues = new IdentityHashMap<>();
            for (Map.Entry<Class<?>, List<RealmModel>> table : store.tables.entrySet()) {
                store.savedTables.put(table.getKey(), new ArrayList<>(table.getValue()));
                for (RealmModel object : table.getValue()) {
                    store.savedValues.put(object, detached(object));
                }
            }
        }
    }

    public void commitTransaction() {
        checkOpen();
        synchronized (store) {
            store.checkWrite();
            store.endWrite();
        }
    }

    public void cancelTransaction() {
        checkOpen();
        synchronized (store) {
            store.checkWrite();
            store.rollback();
        }
    }

    public boolean isInTransaction() {
        checkOpen();
        synchronized (store) {
            return store.writer == Thread.currentThread();
        }
    }

    public <E extends RealmModel> E copyToRealm(E object) {
        checkOpen();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        synchronized (store) {
            store.checkWrite();
            if (store.contains(object)) {
                return object;
            }
            Field key = primaryKey(object.getClass());
            if (key != null && store.find(object.getClass(), key, get(key, object)) != null) {
                throw new IllegalArgumentException("Primary key value already exists: " + get(key, object));
            }
            return store.insert(object);
        }
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkOpen();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        Field key = primaryKey(object.getClass());
        if (key == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        }
        synchronized (store) {
            store.checkWrite();
            if (store.contains(object)) {
                return object;
            }
            E existing = (E) store.find(object.getClass(), key, get(key, object));
            if (existing == null) {
                return store.insert(object);
            }
            copyFields(object, existing);
            return existing;
        }
    }

    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        checkOpen();
        if (realmObject == null) {
            throw new IllegalArgumentException("Null objects cannot be copied from Realm.");
        }
        synchronized (store) {
            if (!store.contains(realmObject)) {
                throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
            }
            // The copy is shallow: linked objects in it are still the stored ones, unlike real
            // copyFromRealm, which copies linked objects too.
            return detached(realmObject);
        }
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> realmObjects) {
        List<E> copies = new ArrayList<>();
        for (E object : realmObjects) {
            copies.add(copyFromRealm(object));
        }
        return copies;
    }

    /** Closing the last open instance of this thread rolls back its unfinished transaction. */
    @Override
    public void close() {
        synchronized (store) {
            if (closed) {
                return;
            }
            closed = true;
            store.open.remove(this);
            if (store.writer == thread && store.open.stream().noneMatch(r -> r.thread == thread)) {
                store.rollback();
            }
        }
    }

    /**
     * Only closing is checked here; real Realm also throws when an instance is used from a thread
     * other than the one that opened it.
     */
    void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    List<RealmModel> objects(Class<?> clazz) {
        synchronized (store) {
            return new ArrayList<>(store.table(clazz));
        }
    }

    /** The persisted fields: non-static, non-transient fields of the model class and its superclasses. */
    static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    static Field field(Class<?> clazz, String name) {
        for (Field f : fields(clazz)) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + clazz.getSimpleName() + "'.");
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field f : fields(clazz)) {
            if (f.isAnnotationPresent(PrimaryKey.class)) {
                return f;
            }
        }
        return null;
    }

    private static void copyFields(Object from, Object to) {
        try {
            for (Field f : fields(from.getClass())) {
                f.set(to, f.get(from));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <E> E detached(E object) {
        try {
            java.lang.reflect.Constructor<?> constructor = object.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            E copy = (E) constructor.newInstance();
            copyFields(object, copy);
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("The model class needs a no-argument constructor: " + object.getClass(), e);
        }
    }

    /** The contents of one Realm file, shared by all instances opened on that name. */
    static final class Store {
        final Map<Class<?>, List<RealmModel>> tables = new HashMap<>();
        final List<Realm> open = new ArrayList<>();
        Thread writer;
        Map<Class<?>, List<RealmModel>> savedTables;
        Map<RealmModel, RealmModel> savedValues;

        List<RealmModel> table(Class<?> clazz) {
            return tables.computeIfAbsent(clazz, c -> new ArrayList<>());
        }

        void checkWrite() {
            if (writer != Thread.currentThread()) {
                throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
            }
        }

        boolean contains(Object object) {
            return table(object.getClass()).stream().anyMatch(o -> o == object);
        }

        RealmModel find(Class<?> clazz, Field key, Object value) {
            for (RealmModel o : table(clazz)) {
                if (java.util.Objects.equals(get(key, o), value)) {
                    return o;
                }
            }
            return null;
        }

        <E extends RealmModel> E insert(E object) {
            // The stored copy is shallow: linked model objects and lists stay shared and are not
            // added to their own tables, whereas real copyToRealm copies the whole object graph.
            E managed = detached(object);
            if (managed instanceof RealmObject) {
                ((RealmObject) managed).store = this;
            }
            table(object.getClass()).add(managed);
            // Callers get the stored object itself, so writes to its fields change the table at
            // once with no transaction check from this class. Real Realm throws on such writes
            // outside a transaction.
            return managed;
        }

        synchronized void delete(RealmModel object) {
            checkWrite();
            if (!table(object.getClass()).removeIf(o -> o == object)) {
                throw new IllegalStateException("Object is no longer valid to operate on. Was it deleted?");
            }
        }

        void rollback() {
            tables.clear();
            tables.putAll(savedTables);
            for (Map.Entry<RealmModel, RealmModel> saved : savedValues.entrySet()) {
                copyFields(saved.getValue(), saved.getKey());
            }
            endWrite();
        }

        void endWrite() {
            writer = null;
            savedTables = null;
            savedValues = null;
            notifyAll();
        }
    }
}
