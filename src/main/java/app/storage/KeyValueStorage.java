/*
 * Implemented by ContextKeyValueStorage over a preference file.
 */
package app.storage;

/**
 * String values by key; a missing key reads as "".
 */
public interface KeyValueStorage {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
