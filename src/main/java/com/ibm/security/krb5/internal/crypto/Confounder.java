/*
 * Hands requests straight to ConfounderGenerator, so both classes draw from its one shared
 * SecureRandom.
 */
package com.ibm.security.krb5.internal.crypto;

/**
 * Makes the random confounders of the RC4-HMAC tokens (RFC 4757).
 */
public final class Confounder {

    private Confounder() {
    }

    public static byte[] bytes(int size) {
        return ConfounderGenerator.generate(size);
    }
}
