/*
 * Round-trips values through KerberosOutputStream and KerberosInputStream over a byte array, and
 * checks that a negative length, or one that runs past the data, is refused with an IOException.
 */
package com.ibm.security.krb5.internal.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class KerberosStreamTest {

    @Test
    void writtenValuesReadBack() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        KerberosOutputStream out = new KerberosOutputStream(bytes);
        out.writeShort(0x0504);
        // -2 checks that the sign survives the four-byte round trip.
        out.writeInt(-2);
        // Only the low byte of 0x1ff is written, so read returns 0xff unsigned.
        out.writeByte(0x1ff);
        out.writeString("ATHENA.MIT.EDU");
        out.writeString(null);
        // The count 2 followed by the two bytes forms the length-prefixed block that
        // readLengthPrefixedBytes reads back.
        out.writeInt(2);
        out.write(new byte[] {7, 8});
        // Written big-endian this is 00 01 02 03, so reading one byte and then three splits it
        // into 0 and 0x010203.
        out.writeInt(0x010203);
        out.flush();

        KerberosInputStream in = new KerberosInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(0x0504, in.readStoredShort());
        // readStoredShort also keeps its value in lastValue.
        assertEquals(0x0504, in.lastValue);
        assertEquals(-2, in.readInt());
        assertEquals(0xff, in.read());
        assertEquals("ATHENA.MIT.EDU", in.readString());
        assertNull(in.readString());
        assertArrayEquals(new byte[] {7, 8}, in.readLengthPrefixedBytes());
        // an int of three bytes after the first, big-endian
        assertEquals(0, in.readIntOfLength(1));
        assertEquals(0x010203, in.readIntOfLength(3));
    }

    @Test
    void badLengthsAreRefused() {
        // a negative length, and one longer than the bytes that follow
        byte[] negative = {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xfe, 1};
        byte[] tooLong = {0, 0, 0, 5, 1, 2};
        // The four bytes ff ff ff fe read as the signed int -2.
        assertThrows(IOException.class,
                () -> new KerberosInputStream(new ByteArrayInputStream(negative)).readLengthPrefixedBytes());
        // readString refuses the length 5 with only two bytes behind it, just as
        // readLengthPrefixedBytes refuses the negative one.
        assertThrows(IOException.class,
                () -> new KerberosInputStream(new ByteArrayInputStream(tooLong)).readString());
    }
}
