/*
 * Keeps one static map of values and one of listener lists, both keyed by name; setValue stores
 * the value, then calls that key's listeners in turn on the calling thread. A listener added later
 * does not hear earlier values, and ConcurrentHashMap rejects a null key or value.
 */
package net.telvira.pojavlaunch.extra;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Process-wide values by key, with listeners told on the setting thread when a value is set. */
public final class ExtraCore {
    private static final Map<String, Object> VALUES = new ConcurrentHashMap<>();
    private static final Map<String, List<ExtraListener>> LISTENERS = new ConcurrentHashMap<>();

    public interface ExtraListener {
        void onValueSet(String key, Object value);
    }

    private ExtraCore() {}

    public static void setValue(String key, Object value) {
        VALUES.put(key, value);
        List<ExtraListener> listeners = LISTENERS.get(key);
        if (listeners == null) return;
        for (ExtraListener listener : listeners) listener.onValueSet(key, value);
    }

    public static Object getValue(String key) {
        return VALUES.get(key);
    }

    public static void addExtraListener(String key, ExtraListener listener) {
        // Copy-on-write lists let a listener remove itself while it is being called; adding the
        // same listener twice makes it fire twice.
        LISTENERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public static void removeExtraListener(String key, ExtraListener listener) {
        List<ExtraListener> listeners = LISTENERS.get(key);
        if (listeners != null) listeners.remove(listener);
    }
}
