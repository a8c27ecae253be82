/*
 * Holds the four bytes of AP-REQ option bits and encodes them as a DER BIT STRING.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;

import java.util.Arrays;

/**
 * The options of an AP-REQ (RFC 4120 section 5.5.1), a KerberosFlags BIT STRING of 32 bits:
 * bit 1 use-session-key, bit 2 mutual-required.
 */
public class APOptions {

    private final byte[] bits;

    /** No option set. */
    public APOptions() {
        this(new byte[4]);
    }

    /** The options of the bits of a decoded BIT STRING. */
    public APOptions(byte[] bits) {
        // copyOf fixes the length at 4: shorter input is padded with zero bytes, meaning options
        // not set, and longer input is cut.
        this.bits = Arrays.copyOf(bits, 4);
    }

    public byte[] asn1Encode() {
        DerOutputStream out = new DerOutputStream();
        out.putBitString(bits);
        return out.toByteArray();
    }
}
