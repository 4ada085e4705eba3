package com.pushwoosh.y0;

/** Serializes boolean values as the -7 type tag followed by 0 or 1. */
public final class a {

    public boolean a(final byte tag) {
        return tag == -7;
    }

    public boolean a(final byte[] data) {
        return a(data, 0);
    }

    public boolean a(final byte[] data, final int startIndex) {
        // The byte at startIndex is the -7 tag, so the value sits one past it; any non-zero byte
        // reads as true.
        return data[startIndex + 1] != 0;
    }

    public byte[] a(final boolean value) {
        return new byte[] {-7, (byte) (value ? 1 : 0)};
    }
}
