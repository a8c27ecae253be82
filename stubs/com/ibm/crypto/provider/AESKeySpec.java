/*
 * Stand-in for com.ibm.crypto.provider.AESKeySpec of the maker's JCE provider, which no registry serves:
 * the bytes of an AES key (16, 24 or 32 of them) as a KeySpec.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

public class AESKeySpec implements KeySpec {

    private final byte[] key;

    public AESKeySpec(byte[] key) throws InvalidKeyException {
        if (key == null || (key.length != 16 && key.length != 24 && key.length != 32)) {
            throw new InvalidKeyException("AES key must be 16, 24 or 32 bytes");
        }
        this.key = key.clone();
    }
}
