package com.pushwoosh.y0;

/** Reads big-endian short values stored after the -9 type tag. */
public final class j {

    public short a(final byte[] data) {
        return a(data, 0);
    }

    public short a(final byte[] data, final int startIndex) {
        // Without the short cast the sign-extended high byte would leak in; bytes 0xFF, 0xFE give
        // -2.
        return (short) (((data[startIndex + 1] << 8) + (data[startIndex + 2] & 0xFF)));
    }

    public boolean a(final byte tag) {
        return tag == -9;
    }
}
