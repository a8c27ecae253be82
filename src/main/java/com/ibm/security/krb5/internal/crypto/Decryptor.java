/*
 * Picks the etype from the raw key length, decrypts, then keeps the plain text so it outlives the
 * throwaway etype instance.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

/**
 * Decrypts with the etype that the length of a raw key names (24 bytes: DES3,
 * 16 bytes: AES128, 32 bytes: AES256) and keeps the plain text.
 */
public class Decryptor {

    private byte[] decrypted;

    public void decrypt(byte[] data, byte[] key, byte[] iv, int usage) throws KrbException {
        // Any other key length maps to -1, which getInstance rejects with a KrbException.
        KerberosEType eType = KerberosEType.getInstance(key.length == Des3EType.KEY_SIZE ? 16
                : key.length == 16 ? 17 : key.length == 32 ? 18 : -1);
        eType.decrypt(data, key, iv, usage);
        decrypted = eType.decryptedData(data);
    }

    /** The plain text of the last decryption, its confounder removed. */
    public byte[] decryptedData(byte[] data) {
        // The argument is ignored; the value is null until a decrypt succeeds.
        return decrypted;
    }
}
