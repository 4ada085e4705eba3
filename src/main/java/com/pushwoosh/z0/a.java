package com.pushwoosh.z0;

import java.io.Serializable;

/**
 * An object that can be saved to and restored from persistent storage.
 */
public interface a extends Serializable {

    /**
     * Fills the object's state with data retrieved from the given store.
     * @param store to retrieve data from
     */
    void a(com.pushwoosh.a1.a store);

    /**
     * Returns a copy of this object.
     */
    a a();
}
