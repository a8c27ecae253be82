/*
 * Represents a typed checksum value, either held from bytes that were received or computed from
 * data with a key, and encodes it as the DER Checksum sequence. The computing constructor takes
 * its algorithm from the key's encryption type and refuses a requested type that this encryption
 * type does not produce.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.crypto.KerberosEType;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A checksum (RFC 4120 section 5.2.9):
 * <pre>
 * Checksum ::= SEQUENCE {
 *         cksumtype       [0] Int32,
 *         checksum        [1] OCTET STRING
 * }
 * </pre>
 */
public class Checksum {

    private final int type;

    private final byte[] value;

    /** Holds a checksum of the given type. */
    public Checksum(byte[] value, int type) {
        this.type = type;
        // Clones the input so that later changes to the caller's array do not alter the checksum.
        // getBytes, by contrast, returns the stored array itself.
        this.value = value.clone();
    }

    /**
     * Computes the keyed checksum of the data: hmac-sha1-96-aes128 (15) or hmac-sha1-96-aes256 (16)
     * of RFC 3962, with the key of the matching encryption type.
     */
    public Checksum(int type, byte[] data, EncryptionKey key, int usage) throws KrbException {
        KerberosEType etype = KerberosEType.getInstance(key.getEType());
        // The requested type must be the single checksum type of the key's encryption type; for
        // example, asking for 16 with a key whose type computes 15 fails.
        if (etype.checksumType() != type) {
            throw new KrbException(15); // KDC_ERR_SUMTYPE_NOSUPP
        }
        this.type = type;
        this.value = etype.calculateChecksum(data, key.getBytes(), usage);
    }

    public byte[] getBytes() {
        return value;
    }

    public int getType() {
        return type;
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        DerOutputStream temp = new DerOutputStream();
        temp.putInteger(type);
        out.putExplicit(0, temp);
        temp.putOctetString(value);
        out.putExplicit(1, temp);
        // Wraps the two explicitly tagged fields in a SEQUENCE.
        return new DerValue(DerValue.tag_Sequence, out.toByteArray()).toByteArray();
    }
}
