/*
 * Acts as the factory and shared contract of the etypes: getInstance and stringToKey pick the
 * class by etype number, and getETypes turns a krb5.conf setting into the etypes to use,
 * optionally narrowed to those the caller has keys for. Subclasses supply the sizes and the
 * cipher. decryptedData returns what the instance kept from its last decrypt, so callers read it
 * right after decrypt on the same instance.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.util.Arrays;

/**
 * An encryption type of RFC 3961: its sizes and checksum, encryption and
 * decryption with a key usage number. An instance keeps the plain text of its
 * last decryption (decryptedData). The etypes of this library are 16
 * (des3-cbc-hmac-sha1-kd), 17 and 18 (aes128/aes256-cts-hmac-sha1-96).
 */
public abstract class KerberosEType {

    /** The supported etypes in order of preference. */
    private static final int[] DEFAULT_ETYPES = {18, 17};

    /**
     * Returns a new instance of an etype.
     *
     * @exception KrbException KDC_ERR_ETYPE_NOSUPP for an unknown etype
     */
    public static KerberosEType getInstance(int eType) throws KrbException {
        // Each call makes a new instance, because an instance keeps the plain text of its own last
        // decryption.
        switch (eType) {
            case 16:
                return new Des3EType();
            case 17:
            case 18:
                return new AesEType(eType);
            default:
                throw new KrbException(14);
        }
    }

    /**
     * Makes the key of an etype from a password (RFC 3961 string-to-key) with
     * a salt and the string-to-key parameters of the KDC, or null for the defaults.
     */
    public static byte[] stringToKey(char[] password, String salt, byte[] s2kparams, int eType)
        throws KrbException {
        if (eType == 16) {
            // DES3 takes the password as a String and ignores s2kparams.
            return Des3EType.stringToKey(new String(password), salt);
        }
        if (eType == 17 || eType == 18) {
            // A throwaway AES instance whose key size, 16 or 32, sets the PBKDF2 output length.
            return new AesEType(eType).stringToKey(password, salt, s2kparams);
        }
        throw new KrbException(14);
    }

    /** Returns the etypes that the setting configName of krb5.conf names, else the default ones. */
    public static int[] getETypes(String configName) {
        return getETypes(configName, null);
    }

    /**
     * Returns the etypes that the setting configName of krb5.conf names, else
     * the default ones, keeping only those of the keys when keys are given.
     */
    public static int[] getETypes(String configName, EncryptionKey[] keys) {
        // DEFAULT_ETYPES is passed as the fallback for an absent setting.
        int[] eTypes = Config.getInstance().getEncTypes(configName, DEFAULT_ETYPES);
        if (keys == null) {
            // The result is cloned so a caller that changes it cannot change the array getEncTypes
            // returned, which may be DEFAULT_ETYPES itself.
            return eTypes.clone();
        }
        int count = 0;
        // Etypes keep the configured order, and those with no key are dropped: {18, 17} with only
        // an etype 17 key gives {17}, and no matching key gives an empty array.
        int[] kept = new int[eTypes.length];
        for (int eType : eTypes) {
            if (EncryptionKey.findKey(eType, keys) != null) {
                kept[count++] = eType;
            }
        }
        return Arrays.copyOf(kept, count);
    }

    public abstract int eType();

    public abstract byte[] decryptedData(byte[] edata);

    public abstract int confounderSize();

    public abstract int minimumPadSize();

    public abstract int blockSize();

    /**
     * This is the keyless checksum, which AesEType rejects because its checksums need a key.
     */
    public abstract byte[] calculateChecksum(byte[] data, int usage) throws KrbCryptoException;

    /**
     * The keyed checksum of the etype's checksum type (checksumType) under a
     * key and a key usage number; an etype without one does not override this.
     */
    public byte[] calculateChecksum(byte[] data, byte[] key, int usage) throws KrbCryptoException {
        // The default throws, so only an etype with a keyed checksum overrides this, as AesEType
        // does.
        I18NException.throwUnsupportedOperationException("krb5.crypto.checksum.unsupported");
        return null;
    }

    public abstract int checksumSize();

    public abstract int checksumType();

    public abstract int keyType();

    public abstract int keySize();

    public abstract byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws KrbCryptoException;

    public abstract void decrypt(byte[] data, byte[] key, byte[] iv)
        throws KrbApErrException, KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException;

    public abstract void decrypt(byte[] data, byte[] key) throws KrbApErrException, KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, int usage) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, byte[] iv, int usage) throws KrbCryptoException;

    public abstract void decrypt(byte[] data, byte[] key, int usage)
        throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] data, byte[] key, byte[] iv, int usage)
        throws KrbApErrException, KrbCryptoException;
}
