/*
 * One enum instance lazily loads the id stored under "device_id". When the stored value is empty,
 * it creates a random UUID and saves it. After that, the id is served from memory.
 */
package utils;

import com.tapsdk.tapad.ContextHolder;

import java.util.UUID;

import app.storage.ContextKeyValueStorage;
import app.storage.KeyValueStorage;

/**
 * This install's device id: a random UUID made on first use and kept in the SDK's storage.
 */
public enum DeviceIdProvider {
    INSTANCE;

    private volatile String deviceId;

    /**
     * Synchronized so that concurrent first calls create at most one UUID.
     * ContextHolder.appContext is read only on the first call.
     */
    public synchronized String getDeviceId() {
        if (deviceId == null) {
            KeyValueStorage storage = new ContextKeyValueStorage(ContextHolder.appContext);
            String stored = storage.get("device_id");
            if (stored.isEmpty()) {
                stored = UUID.randomUUID().toString();
                storage.put("device_id", stored);
            }
            deviceId = stored;
        }
        return deviceId;
    }
}
