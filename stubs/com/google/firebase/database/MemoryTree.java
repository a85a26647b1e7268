// Local in-memory stand-in for the Firebase Realtime Database used by this project's tests and start (not the real SDK).
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * The process-wide tree and its listeners. Nodes are TreeMaps (children) or String/Boolean/Long/
 * Double leaves; a write copies the maps along its path instead of changing them, so any stored
 * node can be handed out as an immutable snapshot. Every callback is posted to the main thread.
 */
final class MemoryTree {
    private static final Object LOCK = new Object();
    private static Object root; // null = empty database
    private static final List<Reg> regs = new ArrayList<>();

    /** One listener registration; compared by identity. */
    static final class Reg {
        final Query q;
        final ValueEventListener v;
        final ChildEventListener c;
        final boolean once;

        Reg(Query q, ValueEventListener v, ChildEventListener c, boolean once) {
            this.q = q;
            this.v = v;
            this.c = c;
            this.once = once;
        }
    }

    private MemoryTree() {
    }

    static List<String> split(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) out.add(s);
        return out;
    }

    @SuppressWarnings("unchecked")
    static List<String> keys(Map<?, ?> m) {
        return new ArrayList<>((Collection<String>) m.keySet());
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    // ---------------------------------------------------------------- listeners

    static void register(Reg r) {
        synchronized (LOCK) {
            regs.add(r);
            Object now = view(r.q, root);
            // Nothing here ever calls onCancelled. The Firebase SDK calls it when the server
            // refuses a read, for example through security rules.
            deliver(r, r.v != null ? Collections.singletonList(valueCall(r, now)) : childCalls(r, null, now));
        }
    }

    static void unregister(List<String> path, Object listener) {
        synchronized (LOCK) {
            regs.removeIf(r -> (r.v == listener || r.c == listener) && r.q.path.equals(path));
        }
    }

    /** Posts the calls; each runs only while the registration is still there. */
    private static void deliver(Reg r, List<Runnable> calls) {
        if (calls.isEmpty()) return;
        post(() -> {
            for (Runnable call : calls) {
                synchronized (LOCK) {
                    if (!regs.contains(r)) return;
                    if (r.once) regs.remove(r);
                }
                call.run();
            }
        });
    }

    private static Runnable valueCall(Reg r, Object value) {
        DataSnapshot s = snapshot(r.q, value);
        return () -> r.v.onDataChange(s);
    }

    /** Child events turning the children of old into those of now (removed, then added/changed). */
    private static List<Runnable> childCalls(Reg r, Object old, Object now) {
        Map<?, ?> a = old instanceof Map ? (Map<?, ?>) old : Collections.emptyMap();
        Map<?, ?> b = now instanceof Map ? (Map<?, ?>) now : Collections.emptyMap();
        List<Runnable> calls = new ArrayList<>();
        for (String k : keys(a)) {
            if (!b.containsKey(k)) {
                DataSnapshot s = new DataSnapshot(k, a.get(k), null);
                calls.add(() -> r.c.onChildRemoved(s));
            }
        }
        String prev = null;
        for (String k : order(r.q, b)) {
            Object ov = a.get(k), nv = b.get(k);
            DataSnapshot s = new DataSnapshot(k, nv, null);
            String p = prev;
            if (ov == null) calls.add(() -> r.c.onChildAdded(s, p));
            else if (!ov.equals(nv)) calls.add(() -> r.c.onChildChanged(s, p));
            prev = k;
        }
        return calls;
    }

    // ---------------------------------------------------------------- reading

    private static Object at(Object node, List<String> path) {
        for (String s : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(s);
        }
        return node;
    }

    /** The node at the query's path with its equalTo filter applied. */
    private static Object view(Query q, Object rootNode) {
        Object node = at(rootNode, q.path);
        if (q.equalTo == null || !(node instanceof Map)) return q.equalTo == null ? node : null;
        TreeMap<String, Object> out = new TreeMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
            Object v = q.orderBy == null ? e.getKey() : at(e.getValue(), split(q.orderBy));
            if (q.equalTo.equals(v)) out.put((String) e.getKey(), e.getValue());
        }
        return out.isEmpty() ? null : out;
    }

    private static DataSnapshot snapshot(Query q, Object value) {
        String key = q.path.isEmpty() ? null : q.path.get(q.path.size() - 1);
        return new DataSnapshot(key, value, value instanceof Map ? order(q, (Map<?, ?>) value) : null);
    }

    /** Child keys in key order, or by the orderByChild value (null, false, true, numbers, strings, maps). */
    private static List<String> order(Query q, Map<?, ?> m) {
        List<String> ks = keys(m);
        if (q.orderBy != null) {
            List<String> p = split(q.orderBy);
            ks.sort((x, y) -> compare(at(m.get(x), p), at(m.get(y), p))); // stable: ties stay in key order
        }
        return ks;
    }

    private static int rank(Object o) {
        return o == null ? 0 : o instanceof Boolean ? 1 : o instanceof Number ? 2 : o instanceof String ? 3 : 4;
    }

    private static int compare(Object a, Object b) {
        int r = Integer.compare(rank(a), rank(b));
        if (r != 0) return r;
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    // ---------------------------------------------------------------- writing

    /** Applies path -> value pairs (relative to ref) as one change, then posts events and completion. */
    static Task<Void> write(DatabaseReference ref, Map<String, Object> changes,
                            DatabaseReference.CompletionListener listener) {
        List<Map.Entry<List<String>, Object>> parts = new ArrayList<>();
        for (Map.Entry<String, Object> e : changes.entrySet()) {
            List<String> p = new ArrayList<>(ref.path);
            p.addAll(split(e.getKey()));
            parts.add(new java.util.AbstractMap.SimpleEntry<>(p, toData(e.getValue())));
        }
        TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        synchronized (LOCK) {
            Object old = root;
            for (Map.Entry<List<String>, Object> e : parts) root = put(root, e.getKey(), 0, e.getValue());
            for (Reg r : regs) {
                if (r.once) continue;
                Object a = view(r.q, old), b = view(r.q, root);
                if (Objects.equals(a, b)) continue;
                deliver(r, r.v != null ? Collections.singletonList(valueCall(r, b)) : childCalls(r, a, b));
            }
            // Completion is always posted with a null error, right after the change is applied in
            // memory. The Firebase SDK completes the task only once the server has accepted the
            // write, and it can report a DatabaseError such as a permission denial.
            post(() -> {
                done.setResult(null);
                if (listener != null) listener.onComplete(null, ref);
            });
        }
        return done.getTask();
    }

    /** A copy of node with value placed at path[i..]; empty maps collapse to null (removed). */
    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        TreeMap<String, Object> m = node instanceof Map ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<>();
        String k = path.get(i);
        Object child = put(m.get(k), path, i + 1, value);
        if (child == null) m.remove(k);
        else m.put(k, child);
        return m.isEmpty() ? null : m;
    }

    /** Java value -> stored node: Long/Double/String/Boolean leaves, maps and beans as TreeMaps. */
    private static Object toData(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean) return o;
        if (o instanceof Double || o instanceof Float) return ((Number) o).doubleValue();
        if (o instanceof Number) return ((Number) o).longValue();
        if (o instanceof Character || o instanceof Enum) return o.toString();
        TreeMap<String, Object> m = new TreeMap<>();
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) putData(m, String.valueOf(e.getKey()), e.getValue());
        } else {
            try {
                for (Method g : o.getClass().getMethods()) {
                    String n = g.getName();
                    if (Modifier.isStatic(g.getModifiers()) || g.getParameterCount() != 0 || n.equals("getClass")) continue;
                    if (n.startsWith("get") && n.length() > 3 && g.getReturnType() != void.class) n = n.substring(3);
                    else if (n.startsWith("is") && n.length() > 2
                            && (g.getReturnType() == boolean.class || g.getReturnType() == Boolean.class)) n = n.substring(2);
                    else continue;
                    putData(m, Character.toLowerCase(n.charAt(0)) + n.substring(1), g.invoke(o));
                }
                for (Field f : o.getClass().getFields()) {
                    if (!Modifier.isStatic(f.getModifiers())) putData(m, f.getName(), f.get(o));
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot store " + o.getClass().getName(), e);
            }
        }
        return m.isEmpty() ? null : m;
    }

    private static void putData(Map<String, Object> m, String key, Object value) {
        Object d = toData(value);
        if (d != null) m.put(key, d);
    }

    // ---------------------------------------------------------------- converting on read

    @SuppressWarnings("unchecked")
    static <T> T read(Object v, Class<T> c) {
        return (T) convert(v, c);
    }

    private static Object convert(Object v, Class<?> c) {
        if (v == null) return null;
        if (c == Object.class || Map.class.isAssignableFrom(c)) return plain(v);
        if (c == String.class) {
            if (v instanceof Map) throw mismatch(v, c);
            // Any non-map leaf becomes its text here, so a stored Long or Boolean reads back as a
            // String. The Firebase SDK fails with a DatabaseException when a number or boolean is
            // read as a String.
            return v.toString();
        }
        if (c == Boolean.class || c == boolean.class) {
            if (v instanceof Boolean) return v;
            throw mismatch(v, c);
        }
        if (c.isPrimitive() || Number.class.isAssignableFrom(c)) {
            if (!(v instanceof Number)) throw mismatch(v, c);
            Number n = (Number) v;
            // intValue() silently wraps a stored long that lies outside the int range. The
            // Firebase SDK throws instead of wrapping.
            if (c == int.class || c == Integer.class) return n.intValue();
            if (c == long.class || c == Long.class) return n.longValue();
            if (c == double.class || c == Double.class) return n.doubleValue();
            if (c == float.class || c == Float.class) return n.floatValue();
            if (c == short.class || c == Short.class) return n.shortValue();
            if (c == byte.class || c == Byte.class) return n.byteValue();
            return n;
        }
        if (!(v instanceof Map)) throw mismatch(v, c);
        try { // a bean: public no-arg constructor, then setX(..) or public field x for each child
            Object bean = c.getConstructor().newInstance();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                String k = (String) e.getKey();
                Method set = setter(c, "set" + Character.toUpperCase(k.charAt(0)) + k.substring(1));
                if (set != null) {
                    set.invoke(bean, convert(e.getValue(), set.getParameterTypes()[0]));
                    continue;
                }
                try {
                    Field f = c.getField(k);
                    if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()))
                        f.set(bean, convert(e.getValue(), f.getType()));
                } catch (NoSuchFieldException ignored) {
                    // no property for this child: skipped
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot read " + c.getName() + " from " + v, e);
        }
    }

    private static Method setter(Class<?> c, String name) {
        for (Method m : c.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == 1 && !Modifier.isStatic(m.getModifiers())) return m;
        }
        return null;
    }

    /** A mutable deep copy (TreeMaps), for getValue(Object/Map). */
    private static Object plain(Object v) {
        if (!(v instanceof Map)) return v;
        Map<String, Object> out = new TreeMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) out.put((String) e.getKey(), plain(e.getValue()));
        return out;
    }

    private static IllegalArgumentException mismatch(Object v, Class<?> c) {
        // Conversion failures here are IllegalArgumentException. The Firebase SDK reports them as
        // DatabaseException, so app code that catches only that type will not catch these.
        return new IllegalArgumentException("Cannot convert " + v + " to " + c.getName());
    }
}
