/*
 * Collects the fields of an AP-REQ authenticator and encodes them as [APPLICATION 2]. It only
 * encodes; the result is what a caller would encrypt into the AP-REQ's authenticator field. The
 * client realm is not stored on its own but taken from the client name. Optional fields are
 * written only when non-null, and the required ones always.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;

/**
 * The authenticator of an AP-REQ (RFC 4120 section 5.5.1):
 * <pre>
 * Authenticator ::= [APPLICATION 2] SEQUENCE  {
 *         authenticator-vno       [0] INTEGER (5),
 *         crealm                  [1] Realm,
 *         cname                   [2] PrincipalName,
 *         cksum                   [3] Checksum OPTIONAL,
 *         cusec                   [4] Microseconds,
 *         ctime                   [5] KerberosTime,
 *         subkey                  [6] EncryptionKey OPTIONAL,
 *         seq-number              [7] UInt32 OPTIONAL,
 *         authorization-data      [8] AuthorizationData OPTIONAL
 * }
 * </pre>
 */
public class Authenticator {

    private final PrincipalName cname;
    private final Checksum cksum;
    private final int cusec;
    private final KerberosTime ctime;
    private final EncryptionKey subKey;
    private final Integer seqNumber;
    private final byte[] authorizationData;

    /** The authorization data, when given, is the DER encoding of an AuthorizationData. */
    public Authenticator(PrincipalName cname, Checksum cksum, int cusec, KerberosTime ctime, EncryptionKey subKey,
            Integer seqNumber, byte[] authorizationData) {
        this.cname = cname;
        this.cksum = cksum;
        this.cusec = cusec;
        this.ctime = ctime;
        this.subKey = subKey;
        this.seqNumber = seqNumber;
        this.authorizationData = authorizationData;
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        DerOutputStream temp = new DerOutputStream();
        temp.putInteger(5);
        out.putExplicit(0, temp);
        // crealm comes from cname, so cname must carry a realm; a name parsed without "@" has a
        // null realm, and encoding would throw a NullPointerException here.
        out.putExplicit(1, cname.getRealm().asn1Encode());
        out.putExplicit(2, cname.asn1Encode());
        if (cksum != null) {
            out.putExplicit(3, cksum.asn1Encode());
        }
        // cusec is written as given; no range check is made here.
        temp.putInteger(cusec);
        out.putExplicit(4, temp);
        out.putExplicit(5, ctime.asn1Encode());
        if (subKey != null) {
            out.putExplicit(6, subKey.asn1Encode());
        }
        if (seqNumber != null) {
            // Masking with 0xffffffffL reads the int as unsigned, so a sequence number of -1 is
            // sent as 4294967295 rather than as a negative INTEGER.
            temp.putInteger(BigInteger.valueOf(seqNumber & 0xffffffffL));
            out.putExplicit(7, temp);
        }
        if (authorizationData != null) {
            // The bytes are placed under [8] as they are, so they must already be a complete DER
            // AuthorizationData.
            out.putExplicit(8, authorizationData);
        }
        byte[] sequence = new DerValue(DerValue.tag_Sequence, out.toByteArray()).toByteArray();
        return new DerValue(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 2), sequence).toByteArray();
    }
}
