/*
 * Holds an EncryptedData value. It is either produced by encrypting plain text with a key's
 * encryption type and version number, or decoded from DER. It can later be decrypted with a key
 * and usage number, or encoded again. The algorithm always comes from the stored eType through
 * KerberosEType, so the key passed to decrypt must be of that type. The key version is optional
 * and is written only when known.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.crypto.KerberosEType;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Encrypted data (RFC 4120 section 5.2.9):
 * <pre>
 * EncryptedData ::= SEQUENCE {
 *         etype   [0] Int32 -- EncryptionType --,
 *         kvno    [1] UInt32 OPTIONAL,
 *         cipher  [2] OCTET STRING -- ciphertext
 * }
 * </pre>
 * encrypted and decrypted through the encryption type of the key, with the key usage number of RFC 4120.
 */
public class EncryptedData {

    private final int eType;

    private final Integer kvno;

    private final byte[] cipher;

    /** Encrypts the plain text with the key. */
    public EncryptedData(EncryptionKey key, byte[] plain, int usage) throws KrbException {
        this(key, plain, null, usage);
    }

    /** Encrypts the plain text with the key, starting from the initial vector (null for none). */
    public EncryptedData(EncryptionKey key, byte[] plain, byte[] iv, int usage) throws KrbException {
        this.eType = key.getEType();
        // The key's version number may be null, in which case asn1Encode leaves out field [1].
        this.kvno = key.getKeyVersionNumber();
        this.cipher = KerberosEType.getInstance(eType).encrypt(plain, key.getBytes(), iv, usage);
    }

    /** Decodes the EncryptedData that comes next in the stream. */
    public EncryptedData(DerInputStream der) throws IOException {
        DerInputStream in = der.getSequenceData();
        this.eType = in.getExplicit(0, false).getInteger();
        DerInputStream field = in.getExplicit(1, true);
        // kvno is a UInt32, so it is read as a BigInteger and narrowed to int; a value above
        // 2^31-1 becomes negative here, so 4294967295 becomes -1.
        this.kvno = field == null ? null : field.getBigInteger().intValue();
        this.cipher = in.getExplicit(2, false).getOctetString();
    }

    /** Decrypts with the key and returns the plain text. */
    public byte[] decrypt(EncryptionKey key, int usage) throws KrbException {
        KerberosEType etype = KerberosEType.getInstance(eType);
        etype.decrypt(cipher, key.getBytes(), usage);
        return etype.decryptedData(cipher);
    }

    public int getEType() {
        return eType;
    }

    /** Returns the cipher text. */
    public byte[] getBytes() {
        // Returns the stored array, not a copy.
        return cipher;
    }

    /** Tells whether the encryption type is one of DES (des-cbc-crc, des-cbc-md4, des-cbc-md5). */
    public static boolean isDesEncType(int eType) {
        return eType == 1 || eType == 2 || eType == 3;
    }

    /** Tells whether the encryption type is RC4-HMAC (RFC 4757). */
    public static boolean isRc4HMacEncType(int eType) {
        return eType == 23;
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        DerOutputStream temp = new DerOutputStream();
        temp.putInteger(eType);
        out.putExplicit(0, temp);
        if (kvno != null) {
            // Masking with 0xffffffffL turns a negative int back into its unsigned value, for
            // example -1 into 4294967295, so a version decoded from above 2^31-1 is encoded as the
            // positive number it was.
            temp.putInteger(BigInteger.valueOf(kvno & 0xffffffffL));
            out.putExplicit(1, temp);
        }
        temp.putOctetString(cipher);
        out.putExplicit(2, temp);
        return new DerValue(DerValue.tag_Sequence, out.toByteArray()).toByteArray();
    }
}
