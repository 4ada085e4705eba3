package com.pushwoosh.y0;

/** Reads single byte values stored after the -8 type tag. */
public final class c {

    public byte a(final byte[] data) {
        return a(data, 0);
    }

    public byte a(final byte[] data, final int startIndex) {
        // The byte at startIndex is the -8 tag; the stored value follows it.
        return data[startIndex + 1];
    }

    public boolean a(final byte tag) {
        return tag == -8;
    }
}
