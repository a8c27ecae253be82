/*
 * Computes one derived RC4-HMAC key per call from a key, a tweak value T and data, using two
 * nested HMAC-MD5 steps, with no state kept between calls.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.CryptoUtils;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;

/**
 * Derives a key of the RC4-HMAC tokens (RFC 4757 section 7): HMAC(HMAC(key, T), data), with T
 * as four bytes little-endian. Kseq is derived from the checksum of the token with T 0, Kcrypt
 * from the sequence number with T 0 under the key XOR 0xF0.
 */
class Krb5KeyDerivation {

    private final EncryptionKey key;
    private final byte[] data;
    private final int t;

    Krb5KeyDerivation(EncryptionKey key, byte[] data, int t) {
        this.key = key;
        this.data = data;
        this.t = t;
    }

    byte[] deriveKey() throws GeneralSecurityException {
        // The inner HMAC uses the base key over T; its result becomes the key of the outer HMAC
        // over the data.
        return hmac(hmac(key.getBytes(), CryptoUtils.toBytes(t)), data);
    }

    /** HMAC-MD5 of the data under the key, the HMAC of RFC 4757. */
    private static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
        // Each call gets its own Mac, so concurrent derivations never share one.
        return CryptoUtils.hmac(Mac.getInstance("HmacMD5"), key, data);
    }
}
