/*
 * Copies the bytes that follow the -12 tag into a new array, so the tag byte is never part of the
 * returned payload.
 */
package com.pushwoosh.y0;

/** Reads raw byte payloads stored after the -12 type tag. */
public final class b {

    public boolean a(final byte tag) {
        return tag == -12;
    }

    public byte[] a(final byte[] data) {
        return a(data, 0, data.length - 1);
    }

    public byte[] a(final byte[] data, final int startIndex, final int length) {
        byte[] payload = new byte[length];
        System.arraycopy(data, startIndex + 1, payload, 0, length);
        return payload;
    }
}
