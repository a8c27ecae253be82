/*
 * Draws KDC request nonces from one shared SecureRandom.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * The random nonce of a KDC request.
 */
public final class Nonce {

    private static final SecureRandom random = new SecureRandom();

    private Nonce() {
    }

    /** A random positive int. */
    public static int value() {
        // nextInt gives 0 to MAX_VALUE - 1, so adding one yields 1 to Integer.MAX_VALUE, never
        // zero or negative.
        return random.nextInt(Integer.MAX_VALUE) + 1;
    }
}
