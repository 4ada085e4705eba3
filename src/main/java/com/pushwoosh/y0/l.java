/*
 * Encodes a set of strings as a -1 tag followed by one entry per string, each a four-byte
 * big-endian byte count and then the string's bytes in the platform default charset. The decoder
 * parses that layout back into an unmodifiable set. The encoder builds every entry first to total
 * the size, then copies the entries into one array.
 */
package com.pushwoosh.y0;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Serializes string sets as the -1 type tag followed by entries,
 * each written as a 4-byte big-endian length and the string's bytes.
 */
public final class l {

    /**
     * Splits the count into four big-endian bytes, so 300 becomes 00 00 01 2C.
     */
    private byte[] encodeLength(final int length) {
        byte[] encodedLength = new byte[4];
        encodedLength[0] = (byte) ((length >>> 24) & 0xFF);
        encodedLength[1] = (byte) ((length >>> 16) & 0xFF);
        encodedLength[2] = (byte) ((length >>> 8) & 0xFF);
        encodedLength[3] = (byte) ((length) & 0xFF);

        return encodedLength;
    }

    /**
     * Byte 0 is not masked, but shifting it by 24 puts its sign into bit 31, which matches how
     * encodeLength split the value.
     */
    private int decodeLength(final byte[] encodedLength) {
        return ((encodedLength[3] & 0xFF) +
            ((encodedLength[2] & 0xFF) << 8) +
            ((encodedLength[1] & 0xFF) << 16) +
            (encodedLength[0] << 24)
        );
    }

    public Set<String> a(final byte[] data) {
        // Any other first byte means the data holds another type, and that is reported as a
        // ClassCastException.
        if (data[0] != -1) {
            throw new ClassCastException(String.format("Set<String> cannot be deserialized in '%s' flag type", data[0]));
        }

        Set<String> result = new HashSet<String>();
        // i always points at the next length prefix, and truncated data throws
        // ArrayIndexOutOfBoundsException. An array holding only the tag yields an empty set.
        for (int i = 1; i < data.length;) {
            byte[] length = new byte[4];
            System.arraycopy(data, i, length, 0, length.length);
            int lengthInt = decodeLength(length);

            byte[] value = new byte[lengthInt];
            for (int j = 0; j < lengthInt; ++j) {
                value[j] = data[i + j + length.length];
            }

            // Entries with the same bytes collapse into one element because the result is a
            // HashSet.
            result.add(new String(value));
            // Skips the four prefix bytes plus the string bytes to reach the next entry.
            i += lengthInt + length.length;
        }

        return Collections.unmodifiableSet(result);
    }

    public boolean a(byte tag) {
        return tag == -1;
    }

    public byte[] a(Set<String> value) {
        int count = value.size();
        byte[][] content = new byte[count][];

        // Starts at 1 to leave room for the tag, so an empty set encodes as the single byte -1.
        int resultSize = 1;
        int i = 0;
        for (String aValue : value) {
            byte[] contentItem = aValue.getBytes();
            byte[] contentItemLength = encodeLength(contentItem.length);

            int contentItemTotalSize = contentItem.length + contentItemLength.length;

            byte[] joinedArray = new byte[contentItemTotalSize];
            System.arraycopy(contentItemLength, 0, joinedArray, 0, contentItemLength.length);
            System.arraycopy(contentItem, 0, joinedArray, contentItemLength.length, contentItem.length);

            content[i++] = joinedArray;
            resultSize += contentItemTotalSize;
        }

        byte[] result = new byte[resultSize];
        result[0] = -1;

        int position = 1;
        for (byte[] aContent : content) {
            System.arraycopy(aContent, 0, result, position, aContent.length);
            position += aContent.length;
        }

        return result;
    }
}
