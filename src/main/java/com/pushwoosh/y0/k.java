/*
 * Writes a string as a -2 tag plus its bytes in the platform default charset, and reads such bytes
 * back with the same charset.
 */
package com.pushwoosh.y0;

/** Serializes strings as the -2 type tag followed by the string's bytes. */
public final class k {

    public String a(final byte[] data) {
        return a(data, 0, data.length - 1);
    }

    /**
     * length counts bytes, not characters, and reading begins one past startIndex so the tag is
     * skipped.
     */
    public String a(final byte[] data, final int startIndex, final int length) {
        return new String(data, startIndex + 1, length);
    }

    public boolean a(final byte tag) {
        return tag == -2;
    }

    public byte[] a(final String value) {
        byte[] content = value.getBytes();
        byte[] result = new byte[content.length + 1];
        result[0] = -2;

        System.arraycopy(content, 0, result, 1, content.length);

        return result;
    }
}
