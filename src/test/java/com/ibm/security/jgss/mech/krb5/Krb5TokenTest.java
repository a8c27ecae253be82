/*
 * Tests the static GSS framing and byte-order helpers of Krb5Token and the header-field
 * translation of Krb5Context. The anonymous subclass only gives access to the instance method
 * wrapToken. Its two abstract methods return null and are never called.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.jgss.TokenHeader;

import java.io.ByteArrayInputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.Test;

class Krb5TokenTest {

    private static final Krb5Token TOKEN = new Krb5Token() {
        byte[] buildToken() {
            return null;
        }

        Krb5Token derive() {
            return null;
        }
    };

    @Test
    void framesAndUnframesMechanismTokens() throws Exception {
        byte[] mech = { 1, 0, 5, 6, 7 };
        byte[] framed = TOKEN.wrapToken(mech);
        // APPLICATION 0, length, OID 1.2.840.113554.1.2.2, then the mechanism token
        assertEquals(0x60, framed[0]);
        // 2 bytes of tag and length, 11 for the OID (tag, length, nine content bytes) and the 5
        // mechanism bytes: 18 in all.
        assertEquals(2 + 11 + mech.length, framed.length);
        byte[] padded = new byte[framed.length + 3];
        System.arraycopy(framed, 0, padded, 2, framed.length);
        // The framed bytes sit at offset 2 of a larger buffer with one spare byte after them;
        // unwrapToken reads only the given range.
        assertArrayEquals(mech, Krb5Token.unwrapToken(padded, 2, framed.length));
        assertArrayEquals(mech, Krb5Token.readToken(new ByteArrayInputStream(framed)));

        // A header with another OID is refused as DEFECTIVE_TOKEN by both the array and the stream
        // reader.
        byte[] spnego = new TokenHeader(new Oid("1.3.6.1.5.5.2"), mech).asn1Encode();
        assertEquals(GSSException.DEFECTIVE_TOKEN, assertThrows(GSSException.class,
                () -> Krb5Token.unwrapToken(spnego, 0, spnego.length)).getMajor());
        assertEquals(GSSException.DEFECTIVE_TOKEN, assertThrows(GSSException.class,
                () -> Krb5Token.readToken(new ByteArrayInputStream(spnego))).getMajor());
        // A header that claims 9 content bytes inside a 2-byte buffer is reported as FAILURE, not
        // DEFECTIVE_TOKEN.
        assertEquals(GSSException.FAILURE, assertThrows(GSSException.class,
                () -> Krb5Token.unwrapToken(new byte[] { 0x60, 9 }, 0, 2)).getMajor());
    }

    @Test
    void byteOrderHelpers() {
        // Both helpers write little-endian; intToBytes keeps only the low n bytes, so 0x01020304
        // with n = 2 gives 04 03.
        assertArrayEquals(new byte[] { 4, 3, 2, 1 }, Krb5Token.intToFourBytes(0x01020304));
        assertArrayEquals(new byte[] { 4, 3 }, Krb5Token.intToBytes(0x01020304, 2));
        // A length over 4 is capped at four bytes, and a length of zero returns null.
        assertEquals(4, Krb5Token.intToBytes(-1, 9).length);
        assertNull(Krb5Token.intToBytes(1, 0));
        byte[] buf = new byte[6];
        // writeIntAt puts four little-endian bytes at the offset: 0x80000001 becomes 01 00 00 80
        // at indices 1 to 4.
        Krb5Token.writeIntAt(0x80000001, buf, 1);
        assertArrayEquals(new byte[] { 0, 1, 0, 0, (byte) 0x80, 0 }, buf);
        // Only the first four bytes are read, little-endian; the fifth is ignored.
        assertEquals(0x04030201, Krb5Token.readIntLittleEndian(new byte[] { 1, 2, 3, 4, 5 }));
        assertEquals(0x0201, Krb5Token.readIntOfLength(new byte[] { 1, 2, 3 }, 2));
        // A negative length reads as 0 rather than throwing.
        assertEquals(0, Krb5Token.readIntOfLength(buf, -1));
        // Only the first four bytes are overwritten; bytes 4 and 5 keep 80 and 00 from writeIntAt.
        Krb5Token.writeIntBigEndian(0xfffe0102, buf);
        assertArrayEquals(new byte[] { -1, -2, 1, 2, (byte) 0x80, 0 }, buf);
        assertEquals(0xfffe0102, Krb5Token.readIntBigEndian(buf));
        // The big-endian helpers need at least four bytes: three bytes, or a null buffer for
        // writing, give IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> Krb5Token.readIntBigEndian(new byte[3]));
        assertThrows(IllegalArgumentException.class, () -> Krb5Token.writeIntBigEndian(1, null));
    }

    @Test
    void contextTranslatesHeaderFields() {
        // RFC 1964: DES3-KD signs with SGN_ALG 04 00 and seals with SEAL_ALG 02 00; RC4 (RFC 4757) 11 00 / 10 00
        Krb5Context des3 = new Krb5Context(5, 8);
        assertEquals(8, des3.getType());
        assertArrayEquals(new byte[] { 4, 0 }, des3.getAlgorithmBytes());
        assertArrayEquals(new byte[] { 2, 0 }, des3.getSealAlgorithmBytes());
        assertArrayEquals(new byte[] { 0x11, 0 }, new Krb5Context(4, 7).getAlgorithmBytes());
        assertEquals(5, Krb5Context.readSignAlgorithm(new byte[] { 4, 0 }));
        // 04 00 reads back as sign code 5 and 10 00 as seal code 7, the codes given to the
        // constructors above.
        assertEquals(7, Krb5Context.readSealAlgorithm(new byte[] { 0x10, 0 }));
        assertEquals(9, Krb5Context.readSealAlgorithm(new Krb5Context(2, 9).getSealAlgorithmBytes()));
        // An unknown SEAL_ALG reads as -1 rather than throwing.
        assertEquals(-1, Krb5Context.readSealAlgorithm(new byte[] { 3, 0 }));
        // Unlike Krb5Token's version, this readIntBigEndian accepts two bytes and reads them as
        // one big-endian value.
        assertEquals(0x1100, Krb5Context.readIntBigEndian(new byte[] { 0x11, 0 }));
    }
}
