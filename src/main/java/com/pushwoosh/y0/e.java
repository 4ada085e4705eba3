/*
 * Decodes the eight big-endian bytes after a -5 tag into a double by rebuilding its IEEE 754 bit
 * pattern and handing it to Double.longBitsToDouble.
 */
package com.pushwoosh.y0;

/** Reads big-endian double values stored after the -5 type tag. */
public final class e {

    public double a(final byte[] data) {
        return a(data, 0);
    }

    public double a(final byte[] data, final int startIndex) {
        // The first byte is left unmasked because its sign-extended high bits shift out past bit
        // 63. The other bytes are masked with 255 so they do not sign-extend.
        final long accum = ((long) data[startIndex + 1] << 56)
            + ((long) (data[startIndex + 2] & 255) << 48)
            + ((long) (data[startIndex + 3] & 255) << 40)
            + ((long) (data[startIndex + 4] & 255) << 32)
            + ((long) (data[startIndex + 5] & 255) << 24)
            + ((data[startIndex + 6] & 255) << 16)
            + ((data[startIndex + 7] & 255) << 8)
            + ((data[startIndex + 8] & 255) << 0);
        return Double.longBitsToDouble(accum);
    }

    public boolean a(final byte tag) {
        return tag == -5;
    }
}
