/*
 * Tests KrbChannelBinding: the little-endian encoding of initiator address, acceptor address and
 * application data, and the call order that computeDigest and verifyBinding depend on. It also
 * checks that equality is by value, including against a plain ChannelBinding.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;
import org.junit.jupiter.api.Test;

class KrbChannelBindingTest {

    @Test
    void encodesAndDigestsBindings() throws Exception {
        InetAddress v4 = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
        InetAddress v6 = InetAddress.getByName("::1");
        KrbChannelBinding full = new KrbChannelBinding(new ChannelBinding(v4, v6, new byte[] { 7, 8 }));
        // Before encode has run, computeDigest reports UNAVAILABLE, so encode must come first.
        assertEquals(GSSException.UNAVAILABLE,
                assertThrows(GSSException.class, full::computeDigest).getMajor());

        // little-endian address type and length, then the address; the same for the data
        byte[] expected = new byte[4 + 4 + 4 + 4 + 4 + 16 + 4 + 2];
        expected[0] = 2;
        expected[4] = 4;
        expected[8] = 127;
        expected[11] = 1;
        expected[12] = 24;
        expected[16] = 16;
        expected[35] = 1;
        expected[36] = 2;
        expected[40] = 7;
        expected[41] = 8;
        assertArrayEquals(expected, full.encode());
        // the digest's algorithm name is a blank string: the digest stops there
        assertEquals(GSSException.FAILURE,
                assertThrows(GSSException.class, full::computeDigest).getMajor());

        KrbChannelBinding empty = new KrbChannelBinding(new ChannelBinding(null));
        // With no addresses and no data, the encoding is five zero four-byte fields: the two
        // types, the two address lengths and the data length.
        assertArrayEquals(new byte[20], empty.encode());
        // The zero digest is 16 zero bytes, the same length as the digest in a checksum.
        assertArrayEquals(new byte[16], KrbChannelBinding.zeroDigest());

        // A null binding matches a zero digest.
        assertTrue(KrbChannelBinding.verifyBinding(null, new byte[16]));
        // A null digest is refused with a GSSException.
        assertThrows(GSSException.class, () -> KrbChannelBinding.verifyBinding(empty, null));
        // verify encodes and digests by itself, and so reaches the same stop
        KrbChannelBinding again = new KrbChannelBinding(new ChannelBinding(v4, v6, new byte[] { 7, 8 }));
        assertEquals(GSSException.FAILURE, assertThrows(GSSException.class,
                () -> KrbChannelBinding.verifyBinding(again, new byte[16])).getMajor());
    }

    @Test
    void equalsComparesAddressesAndData() throws Exception {
        InetAddress a = InetAddress.getByAddress(new byte[] { 10, 0, 0, 1 });
        InetAddress b = InetAddress.getByAddress(new byte[] { 10, 0, 0, 2 });
        KrbChannelBinding one = new KrbChannelBinding(new ChannelBinding(a, b, new byte[] { 1 }));
        // Addresses and data are compared by value, so two separately built bindings with the same
        // contents are equal.
        assertEquals(one, new KrbChannelBinding(new ChannelBinding(a, b, new byte[] { 1 })));
        assertNotEquals(one, new KrbChannelBinding(new ChannelBinding(a, b, new byte[] { 2 })));
        assertNotEquals(one, new KrbChannelBinding(new ChannelBinding(b, b, new byte[] { 1 })));
        // A missing acceptor address is not equal to a present one.
        assertNotEquals(one, new KrbChannelBinding(new ChannelBinding(a, null, new byte[] { 1 })));
        assertEquals(new KrbChannelBinding(new ChannelBinding(null)),
                new KrbChannelBinding(new ChannelBinding(null)));
        // equals also accepts a plain ChannelBinding with the same contents.
        assertEquals(one, new ChannelBinding(a, b, new byte[] { 1 }));
        assertNotEquals(one, "binding");
    }
}
