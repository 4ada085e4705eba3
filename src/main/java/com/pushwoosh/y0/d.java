package com.pushwoosh.y0;

/** Reads big-endian char values stored after the -10 type tag. */
public final class d {

    public char a(final byte[] data) {
        return a(data, 0);
    }

    public char a(final byte[] data, final int startIndex) {
        // Only the low byte is masked; the high byte's sign bits are cut off by the char cast, so
        // bytes 0x12, 0x34 give 0x1234.
        return (char) (((data[startIndex + 1] << 8) + (data[startIndex + 2] & 0xFF)));
    }

    public boolean a(final byte tag) {
        return tag == -10;
    }
}
