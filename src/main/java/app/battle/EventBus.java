package app.battle;

import java.util.Hashtable;

/**
 * Named wait locks. A script command that starts something lasting registers a key ("talk",
 * "move_screen", "show_map_name", "jumpMap", "role" + actor id) and the game releases it when that
 * thing is over; the map script waits while any key is held.
 */
public final class EventBus {

    // key -> value given at register
    private static Hashtable locks = new Hashtable();

    static void register(String key, String value) {
        // Registering a held key again replaces its value, and one release frees it. Hashtable
        // throws on a null key or value.
        locks.put(key, value);
    }

    static void release(String key) {
        locks.remove(key);
    }

    static boolean isRegistered(String key) {
        return locks.containsKey(key);
    }

    static boolean isBlocked() {
        return !locks.isEmpty();
    }

    static void reset() {
        locks.clear();
    }
}
