/*
 * Represents a Kerberos key: its type, its bytes and an optional version number. A key is built
 * from raw bytes, decoded from DER, or derived from a password by string-to-key. Keys built from
 * bytes, and their clones, hold their own copy of the bytes, so destroy clears only that copy.
 * getBytes returns the stored array, which encryption routines read directly. findKey picks a key
 * of a given type from a list, as KrbAsRep does with keytab keys.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.crypto.KerberosEType;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Arrays;

/**
 * A Kerberos key (RFC 4120 section 5.2.9):
 * <pre>
 * EncryptionKey ::= SEQUENCE {
 *         keytype         [0] Int32,
 *         keyvalue        [1] OCTET STRING
 * }
 * </pre>
 * with the version number of the key when it is known.
 */
public class EncryptionKey implements Cloneable {

    private final int keyType;

    private final byte[] keyValue;

    private final Integer kvno;

    public EncryptionKey(int keyType, byte[] keyValue) {
        // This constructor takes the type first and forwards to the one that takes the bytes
        // first, with no version number.
        this(keyValue, keyType, null);
    }

    public EncryptionKey(byte[] keyValue, int keyType, Integer kvno) {
        this.keyType = keyType;
        this.keyValue = keyValue.clone();
        this.kvno = kvno;
    }

    /** Decodes the EncryptionKey that comes next in the stream. */
    public EncryptionKey(DerInputStream der) throws IOException {
        DerInputStream in = der.getSequenceData();
        this.keyType = in.getExplicit(0, false).getInteger();
        this.keyValue = in.getExplicit(1, false).getOctetString();
        // The DER form has no version number, so a decoded key has none.
        this.kvno = null;
    }

    /**
     * Makes the key of a principal from its password (RFC 3961 string-to-key), with the salt and
     * parameters the KDC gave, else the principal's default salt.
     */
    public static EncryptionKey acquireSecretKey(PrincipalName principal, char[] password, int etype,
            PAData.SaltAndParams snp) throws KrbException {
        // Uses the KDC's salt only when it supplied one; a null snp or a null salt falls back to
        // principal.getSalt(). The string-to-key parameters still come from snp even when its salt
        // was absent.
        String salt = snp != null && snp.salt != null ? snp.salt : principal.getSalt();
        return acquireSecretKey(password, salt, etype, snp != null ? snp.params : null);
    }

    /** Makes a key from a password, a salt and the string-to-key parameters (null for the defaults). */
    public static EncryptionKey acquireSecretKey(char[] password, String salt, int etype, byte[] s2kparams)
            throws KrbException {
        return new EncryptionKey(etype, KerberosEType.stringToKey(password, salt, s2kparams, etype));
    }

    /** Returns the first key of the given type, or null. */
    public static EncryptionKey findKey(int etype, EncryptionKey[] keys) {
        // Returns the first match in array order, so later keys of the same type are ignored; a
        // null array throws NullPointerException.
        for (EncryptionKey key : keys) {
            if (key.keyType == etype) {
                return key;
            }
        }
        return null;
    }

    public int getEType() {
        return keyType;
    }

    /**
     * Returns the same value as getEType.
     */
    public int getKeyType() {
        return keyType;
    }

    public Integer getKeyVersionNumber() {
        return kvno;
    }

    public byte[] getBytes() {
        return keyValue;
    }

    @Override
    public Object clone() {
        // The constructor clones the bytes, so destroying this key or its clone leaves the other
        // intact.
        return new EncryptionKey(keyValue, keyType, kvno);
    }

    /** Overwrites the key bytes. */
    public void destroy() {
        // Afterwards the key bytes are all zero, but the object still reports its type and
        // version.
        Arrays.fill(keyValue, (byte) 0);
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        DerOutputStream temp = new DerOutputStream();
        temp.putInteger(keyType);
        out.putExplicit(0, temp);
        temp.putOctetString(keyValue);
        out.putExplicit(1, temp);
        return new DerValue(DerValue.tag_Sequence, out.toByteArray()).toByteArray();
    }
}
