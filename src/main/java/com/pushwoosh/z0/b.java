/*
 * Registry that maps string keys to classes implementing the persistable interface.
 * registerPersistable returns this so registrations can be chained, and a looks a class up by its
 * key.
 */
package com.pushwoosh.z0;

import java.util.HashMap;
import java.util.Map;

/** Maps registry keys to persistable types. */
public final class b {

    private final Map<String, Class<? extends a>> persistableTypes = new HashMap<String, Class<? extends a>>();

    public b registerPersistable(final String registryKey, final Class<? extends a> type) {
        // Registering a key again replaces the earlier class.
        this.persistableTypes.put(registryKey, type);
        return this;
    }

    public Class<? extends a> a(final String registryKey) {
        // Unknown keys throw UnsupportedClassVersionError instead of returning null.
        if (!this.persistableTypes.containsKey(registryKey)) {
            throw new UnsupportedClassVersionError(String.format("Cannot find Persistable type for '%s' key. Please, add it through 'registerPersistable' builder method.", registryKey));
        }

        return this.persistableTypes.get(registryKey);
    }
}
