/*
 * Changes only the low bit of each of eight bytes, in place.
 */
package com.ibm.security.krb5.internal.crypto;

/**
 * Sets the parity bits of a DES key: the low bit of each byte makes the count
 * of its set bits odd.
 */
public final class DesKeyParity {

    private DesKeyParity() {
    }

    /** Sets the parity of the eight key bytes that start at off. */
    public static void setParity(byte[] key, int off) {
        // key must hold at least off + 8 bytes.
        for (int i = off; i < off + 8; i++) {
            int b = key[i] & 0xfe;
            // For example, 0x06 has two bits set, so it becomes 0x07; 0x03 drops its low bit to
            // leave one set bit, giving 0x02.
            key[i] = (byte) ((Integer.bitCount(b) % 2 == 0) ? b | 1 : b);
        }
    }
}
