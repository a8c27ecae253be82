/*
 * Fills a new array of the requested size from one SecureRandom shared by all callers; a size of
 * zero gives an empty array, and a negative size throws.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Makes the random confounders put before the plain text of an encryption.
 */
public final class ConfounderGenerator {

    private static final SecureRandom random = new SecureRandom();

    private ConfounderGenerator() {
    }

    public static byte[] generate(int size) {
        byte[] bytes = new byte[size];
        random.nextBytes(bytes);
        return bytes;
    }
}
