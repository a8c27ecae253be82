/*
 * Keeps the 32 KDC option bits in a 4-byte array, most significant bit first, and encodes them as
 * a DER BIT STRING.
 */
package com.ibm.security.krb5;

import com.ibm.security.util.DerOutputStream;

/**
 * The options of a KDC request (RFC 4120 section 5.4.1), a KerberosFlags BIT STRING of 32 bits:
 * bit 1 forwardable, 3 proxiable, 6 postdated, 8 renewable, 27 renewable-ok, ...
 */
public class KDCOptions {

    private final byte[] bits = new byte[4];

    public boolean get(int bit) {
        // Bit n lives in byte n/8 at mask 0x80 >>> (n%8); for example, bit 27 (renewable-ok) is
        // byte 3, mask 0x10. Bits above 31 throw ArrayIndexOutOfBoundsException.
        return (bits[bit / 8] & (0x80 >>> (bit % 8))) != 0;
    }

    public void set(int bit, boolean value) {
        if (value) {
            bits[bit / 8] |= 0x80 >>> (bit % 8);
        } else {
            bits[bit / 8] &= ~(0x80 >>> (bit % 8));
        }
    }

    public byte[] asn1Encode() {
        DerOutputStream out = new DerOutputStream();
        out.putBitString(bits);
        return out.toByteArray();
    }
}
