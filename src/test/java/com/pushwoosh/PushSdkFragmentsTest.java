/*
 * Pins down expected input and output pairs for the one-letter classes of com.pushwoosh.y0 and for
 * the name lookup of com.pushwoosh.z0.b. Most checks pass a value to one a overload, hand the
 * returned array to another a overload, and compare the result with the starting value. The rest
 * compare against fixed byte arrays whose first element acts as a tag. Each test builds fresh
 * instances, so no state carries from one check to the next.
 */
package com.pushwoosh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import com.pushwoosh.y0.a;
import com.pushwoosh.y0.b;
import com.pushwoosh.y0.c;
import com.pushwoosh.y0.d;
import com.pushwoosh.y0.e;
import com.pushwoosh.y0.h;
import com.pushwoosh.y0.j;
import com.pushwoosh.y0.k;
import com.pushwoosh.y0.l;

public class PushSdkFragmentsTest {

    @Test
    public void writtenValuesReadBack() {
        a booleans = new a();
        assertTrue(booleans.a(booleans.a(true)));
        assertFalse(booleans.a(booleans.a(false)));
        assertTrue(booleans.a(booleans.a(true)[0]));

        h longs = new h();
        // The inputs cover zero, both signs, both extremes and a value whose eight bytes all
        // differ, so a lost sign or a swapped byte order would show up.
        for (long value : new long[] {0L, 1L, -1L, Long.MIN_VALUE, Long.MAX_VALUE, 0x0102030405060708L}) {
            assertEquals(value, longs.a(longs.a(value)));
        }
        // The expected array is nine bytes long: the tag -4, then the eight bytes of 1, with the
        // lowest byte last.
        assertArrayEquals(new byte[] {-4, 0, 0, 0, 0, 0, 0, 0, 1}, longs.a(1L));

        k strings = new k();
        assertEquals("token \u0639\u0631\u0628\u0649", strings.a(strings.a("token \u0639\u0631\u0628\u0649")));
        // An empty string must also come back unchanged.
        assertEquals("", strings.a(strings.a("")));

        l sets = new l();
        Set<String> tags = new HashSet<>(Arrays.asList("news", "", "\u0639\u0631\u0628\u0649"));
        assertEquals(tags, sets.a(sets.a(tags)));
        assertEquals(Collections.emptySet(), sets.a(sets.a(Collections.<String>emptySet())));
        // Bytes produced by k are expected to be refused with ClassCastException when they are
        // given to l.
        assertThrows(ClassCastException.class, () -> sets.a(new k().a("x")));
        // The set that is read back is expected to reject additions.
        assertThrows(UnsupportedOperationException.class, () -> sets.a(sets.a(tags)).add("more"));
    }

    @Test
    public void taggedNumbersAndBytesAreReadAfterTheirTag() {
        assertArrayEquals(new byte[] {5, 6}, new b().a(new byte[] {-12, 5, 6}));
        // A lone tag byte is expected to yield an empty array rather than a failure.
        assertArrayEquals(new byte[0], new b().a(new byte[] {-12}));
        assertEquals((byte) -3, new c().a(new byte[] {-8, -3}));
        assertEquals((char) 0x1234, new d().a(new byte[] {-10, 0x12, 0x34}));
        // The bytes -1, -2 must give 0xFFFE as a char, with no sign extension. The same bytes give
        // -2 as a short below.
        assertEquals((char) 0xFFFE, new d().a(new byte[] {-10, -1, -2}));
        assertEquals((short) -2, new j().a(new byte[] {-9, -1, -2}));
        byte[] bits = h.class.cast(new h()).a(Double.doubleToLongBits(-2.5));
        // The array from h for the bits of -2.5 gets -5 in place of its tag before it is handed to
        // e.
        bits[0] = -5;
        assertEquals(-2.5, new e().a(bits), 0.0);
        assertTrue(new e().a((byte) -5) && new j().a((byte) -9) && new d().a((byte) -10)
                && new c().a((byte) -8) && new b().a((byte) -12) && new k().a((byte) -2) && new l().a((byte) -1));
        // h is expected to refuse the tag that e accepts.
        assertFalse(new h().a((byte) -5));
    }

    /** A Persistable type for the registry. */
    interface Stored extends com.pushwoosh.z0.a {
    }

    @Test
    public void aRegisteredKeyResolvesAndAnUnknownOneFailsFast() {
        com.pushwoosh.z0.b registry = new com.pushwoosh.z0.b().registerPersistable("stored", Stored.class);
        assertSame(Stored.class, registry.a("stored"));
        // An unregistered name must fail at once, and the message must quote that name.
        UnsupportedClassVersionError unknown = assertThrows(UnsupportedClassVersionError.class, () -> registry.a("other"));
        assertTrue(unknown.getMessage().contains("'other'"));
    }
}
