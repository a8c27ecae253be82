/*
 * Tests KrbChecksumToken, which checksums an 8-byte header prefix followed by the 8-byte sequence
 * number with the checksum type tied to the key's etype. A key usage is passed through to that
 * checksum. Other etypes and sequence lengths are refused.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;

import org.ietf.jgss.GSSException;
import org.junit.jupiter.api.Test;

class KrbChecksumTokenTest {

    private final byte[] seq = { 0, 0, 0, 0, 0, 0, 0, 9 };
    private final byte[] prefix = { 4, 4, 1, -1, -1, -1, -1, -1 };

    @Test
    void checksumsTheHeaderAndSequenceNumberWithTheKeysChecksumType() throws Exception {
        // The checksummed input is the 8 prefix bytes and then the 8 sequence bytes, 16 in all.
        byte[] chained = new byte[16];
        System.arraycopy(prefix, 0, chained, 0, 8);
        System.arraycopy(seq, 0, chained, 8, 8);
        // Each row gives the etype, its key length and the checksum type expected for it: 15 for
        // etype 17 and 16 for etype 18.
        int[][] etypeAndChecksum = { { 17, 16, 15 }, { 18, 32, 16 } };
        for (int[] e : etypeAndChecksum) {
            EncryptionKey key = new EncryptionKey(e[0], new byte[e[1]]);
            byte[] mic = new KrbChecksumToken(seq, prefix, key, true, 25).computeChecksum();
            // The result is 12 bytes and equals a Checksum of the same type over the same 16 bytes
            // with the same key and usage 25.
            assertEquals(12, mic.length);
            assertArrayEquals(new Checksum(e[2], chained, key, 25).getBytes(), mic);

            // withChecksum computes and keeps the checksum with usage 23; verifyChecksum compares
            // a given value with it, so one flipped bit fails.
            KrbChecksumToken withChecksum = new KrbChecksumToken(seq, prefix, key, 23).withChecksum();
            byte[] other = withChecksum.getChecksum().clone();
            assertTrue(withChecksum.verifyChecksum(other));
            other[0] ^= 1;
            assertFalse(withChecksum.verifyChecksum(other));
        }
    }

    @Test
    void refusesOtherEtypesAndSequenceLengths() throws Exception {
        KrbChecksumToken des3 = new KrbChecksumToken(seq, prefix, new EncryptionKey(16, new byte[24]));
        // For the DES3 key, computing reports BAD_QOP while verifying reports UNAVAILABLE.
        assertEquals(GSSException.BAD_QOP, assertThrows(GSSException.class, des3::computeChecksum).getMajor());
        assertEquals(GSSException.UNAVAILABLE,
                assertThrows(GSSException.class, () -> des3.verifyChecksum(seq)).getMajor());
        // A 7-byte sequence number is rejected in the constructor with BAD_STATUS.
        assertEquals(GSSException.BAD_STATUS, assertThrows(GSSException.class,
                () -> new KrbChecksumToken(new byte[7], prefix, new EncryptionKey(17, new byte[16]))).getMajor());
    }
}
