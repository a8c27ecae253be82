/*
 * Checks Des3EType in two layers: argument checks that throw before any cipher work, and
 * operations that get past those checks and then fail with a KrbCryptoException.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * Des3EType holds its cipher and MAC names as blank strings: every operation
 * that reaches them ends in a KrbCryptoException.
 */
class Des3ETypeTest {

    private final Des3EType des3 = new Des3EType();
    /**
     * 24 bytes is the key length the checks accept; argumentsAreChecked shows 16 is refused.
     */
    private final byte[] key = new byte[24];
    /**
     * 40 bytes passes decrypt's length check, which refuses 19, so
     * operationsStopAtTheBlankCipherName reaches the cipher itself.
     */
    private final byte[] data = new byte[40];

    @Test
    void argumentsAreChecked() {
        assertThrows(IllegalArgumentException.class, () -> des3.encrypt(null, key, 3));
        assertThrows(IllegalArgumentException.class, () -> des3.decrypt(data, null, 3));
        assertThrows(IllegalArgumentException.class, () -> des3.encrypt(data, new byte[16], 3));
        assertThrows(IllegalArgumentException.class, () -> des3.encrypt(data, key, new byte[16], 3));
        // shorter than its HMAC
        assertThrows(IllegalArgumentException.class, () -> des3.decrypt(new byte[19], key, 3));
        // only the forms with a key usage number are supported
        assertThrows(UnsupportedOperationException.class, () -> des3.encrypt(data, key));
    }

    @Test
    void operationsStopAtTheBlankCipherName() {
        assertThrows(KrbCryptoException.class, () -> des3.encrypt(data, key, 3));
        assertThrows(KrbCryptoException.class, () -> des3.decrypt(data, key, 3));
        assertThrows(KrbCryptoException.class,
                () -> Des3EType.stringToKey("password", "ATHENA.MIT.EDUraeburn"));
        // Through KerberosEType, etype 16 with null parameters ends in the same
        // KrbCryptoException.
        assertThrows(KrbCryptoException.class,
                () -> KerberosEType.stringToKey("password".toCharArray(), "ATHENA.MIT.EDUraeburn", null, 16));
    }
}
