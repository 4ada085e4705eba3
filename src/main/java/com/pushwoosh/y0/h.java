/*
 * Encodes a long as a -4 tag followed by eight big-endian bytes, and decodes the same layout back,
 * so decoding an encoded value returns it unchanged.
 */
package com.pushwoosh.y0;

/** Serializes long values as the -4 type tag followed by eight big-endian bytes. */
public final class h {

    public long a(final byte[] data) {
        return a(data, 0);
    }

    public long a(final byte[] data, final int startIndex) {
        // Each byte is masked with 255L before shifting so negative bytes do not sign-extend. For
        // example, the bytes after the tag 00 00 00 00 00 00 00 01 give 1.
        return
            ((data[startIndex + 1] & 255L) << 56)
            + ((data[startIndex + 2] & 255L) << 48)
            + ((data[startIndex + 3] & 255L) << 40)
            + ((data[startIndex + 4] & 255L) << 32)
            + ((data[startIndex + 5] & 255L) << 24)
            + ((data[startIndex + 6] & 255L) << 16)
            + ((data[startIndex + 7] & 255L) << 8)
            + ((data[startIndex + 8] & 255L) << 0)
        ;
    }

    public boolean a(final byte tag) {
        return tag == -4;
    }

    public byte[] a(final long value) {
        // Each cast keeps the low eight bits of the shifted value, so 1 encodes as -4 followed by
        // seven zeros and a 1.
        return new byte[] {
            -4,
            (byte) (value >>> 56),
            (byte) (value >>> 48),
            (byte) (value >>> 40),
            (byte) (value >>> 32),
            (byte) (value >>> 24),
            (byte) (value >>> 16),
            (byte) (value >>> 8),
            (byte) (value)
        };
    }
}
