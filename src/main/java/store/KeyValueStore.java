/*
 * Contract for reading, writing and removing string entries, one key at a time.
 */
package store;

/**
 * String values by key; a missing key reads as "".
 */
public interface KeyValueStore {
    String getString(String key);

    void putString(String key, String value);

    void remove(String key);
}
