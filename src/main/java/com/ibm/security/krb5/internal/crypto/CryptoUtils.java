/*
 * Gathers the stateless helpers the RC4-HMAC code builds on: little-endian integers, HMAC with a
 * caller-chosen Mac, and one-shot RC4.
 */
package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The primitives of the RC4-HMAC tokens (RFC 4757).
 */
public final class CryptoUtils {

    /** The constant of the signing key: Ksign = HMAC(Kss, "signaturekey" with its NUL byte). */
    public static final byte[] kc = "signaturekey\0".getBytes(StandardCharsets.US_ASCII);

    private CryptoUtils() {
    }

    /** A key usage number or other T of RFC 4757 as four bytes, little-endian. */
    public static byte[] toBytes(int value) {
        // For example, 258 gives 02 01 00 00, the reverse of the big-endian usage bytes that
        // AesEType builds.
        return new byte[] {(byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24)};
    }

    /** HMAC of the data under the key, with the algorithm of the given Mac. */
    public static byte[] hmac(Mac hmac, byte[] key, byte[] data) throws GeneralSecurityException {
        // init resets the passed Mac with the new key, so one instance can serve calls with
        // different keys.
        hmac.init(new SecretKeySpec(key, hmac.getAlgorithm()));
        return hmac.doFinal(data);
    }

    /** RC4 of length bytes of the data from offset; encryption and decryption are the same. */
    public static byte[] crypt(byte[] key, byte[] data, int offset, int length, boolean encrypt)
            throws GeneralSecurityException {
        // A new cipher on each call restarts the RC4 key stream, so no call continues the stream
        // of an earlier one.
        Cipher cipher = Cipher.getInstance("ARCFOUR");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
        return cipher.doFinal(data, offset, length);
    }
}
