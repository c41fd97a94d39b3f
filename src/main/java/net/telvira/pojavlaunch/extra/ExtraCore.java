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
        /** Returning true removes the listener. */
        boolean onValueSet(String key, Object value);
    }

    private ExtraCore() {}

    /** A null value removes the key and tells no listener. */
    public static void setValue(String key, Object value) {
        if (value == null) {
            VALUES.remove(key);
            return;
        }
        VALUES.put(key, value);
        List<ExtraListener> listeners = LISTENERS.get(key);
        if (listeners == null) return;
        for (ExtraListener listener : listeners) {
            if (listener.onValueSet(key, value)) listeners.remove(listener);
        }
    }

    public static Object getValue(String key) {
        return VALUES.get(key);
    }

    public static void addExtraListener(String key, ExtraListener listener) {
        LISTENERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public static void removeExtraListener(String key, ExtraListener listener) {
        List<ExtraListener> listeners = LISTENERS.get(key);
        if (listeners != null) listeners.remove(listener);
    }
}
