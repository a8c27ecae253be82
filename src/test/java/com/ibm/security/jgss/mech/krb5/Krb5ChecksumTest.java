/*
 * Checks Krb5Checksum's sequence-number handling for AES keys of etypes 17 and 18. The direction
 * fill bytes are written by the sender and checked by the receiver. A DES3 key of etype 16 makes
 * both building and decoding report FAILURE.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.krb5.EncryptionKey;

import org.ietf.jgss.GSSException;
import org.junit.jupiter.api.Test;

class Krb5ChecksumTest {

    private final Krb5Checksum checksum = new Krb5Checksum();
    private final byte[] data = new byte[8];

    @Test
    void aesSequenceNumbersCarryTheSendersFillBytes() throws Exception {
        for (EncryptionKey key : new EncryptionKey[] {
                new EncryptionKey(17, new byte[16]), new EncryptionKey(18, new byte[32]) }) {
            // 261 is 0x0105, written little-endian into the first four bytes as 05 01 00 00; the
            // initiator's four fill bytes are zero.
            assertArrayEquals(new byte[] { 5, 1, 0, 0, 0, 0, 0, 0 }, checksum.encodeSeqNumber(261, true, key));
            byte[] fromInitiator = checksum.makeChecksum(261, true, data, key);
            byte[] fromAcceptor = checksum.makeChecksum(261, false, data, key);
            assertArrayEquals(new byte[] { 5, 1, 0, 0, 0, 0, 0, 0 }, fromInitiator);
            // The acceptor's fill bytes are all 0xFF, so a token's last four bytes show which side
            // sent it.
            assertArrayEquals(new byte[] { 5, 1, 0, 0, -1, -1, -1, -1 }, fromAcceptor);
            // the receiver expects the fill bytes of its peer
            assertEquals(261, checksum.decodeSeqNumber(fromInitiator, false, data, key));
            assertEquals(261, checksum.decodeSeqNumber(fromAcceptor, true, data, key));
            // Decoding with the sender's own direction expects the other side's fill bytes, so
            // each token is rejected on the side that made it.
            assertThrows(GSSException.class, () -> checksum.decodeSeqNumber(fromInitiator, true, data, key));
            assertThrows(GSSException.class, () -> checksum.decodeSeqNumber(fromAcceptor, false, data, key));
        }
    }

    @Test
    void des3ReachesTheBlankCipherNames() {
        // Des3EType holds its cipher names as blank strings: it stops there
        EncryptionKey des3 = new EncryptionKey(16, new byte[24]);
        // The major code is FAILURE, not a token error, for both making a checksum and decoding a
        // sequence number.
        assertEquals(GSSException.FAILURE, assertThrows(GSSException.class,
                () -> checksum.makeChecksum(1, true, data, des3)).getMajor());
        assertEquals(GSSException.FAILURE, assertThrows(GSSException.class,
                () -> checksum.decodeSeqNumber(new byte[8], true, data, des3)).getMajor());
    }
}
