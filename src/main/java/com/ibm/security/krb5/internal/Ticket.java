/*
 * Decodes one Ticket from a DER stream, checking its application tag and version, and encodes it
 * back. The realm is not stored on its own: it is attached to the service name when decoding and
 * taken from sname again when encoding. The encrypted part is kept as EncryptedData and not opened
 * here.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A ticket (RFC 4120 section 5.3), carried as the KDC issued it:
 * <pre>
 * Ticket ::= [APPLICATION 1] SEQUENCE {
 *         tkt-vno         [0] INTEGER (5),
 *         realm           [1] Realm,
 *         sname           [2] PrincipalName,
 *         enc-part        [3] EncryptedData -- EncTicketPart
 * }
 * </pre>
 */
public class Ticket {

    private final PrincipalName sname;

    private final EncryptedData encPart;

    /** Decodes the Ticket that comes next in the stream. */
    public Ticket(DerInputStream der) throws IOException, KrbException {
        // Reads exactly one DER value, so tickets can follow one another in a stream, as in
        // KRB-CRED. A wrong tag gives Asn1Exception 906, and a version other than 5 gives
        // KrbApErrException 39.
        DerValue value = der.getDerValue();
        if (value.getTag() != DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 1)) {
            throw new Asn1Exception(906); // ASN1_BAD_ID
        }
        DerInputStream in = value.getData().getSequenceData();
        if (in.getExplicit(0, false).getInteger() != 5) {
            throw new KrbApErrException(39); // KRB_AP_ERR_BADVERSION
        }
        Realm realm = new Realm(in.getExplicit(1, false).getGeneralString());
        this.sname = new PrincipalName(in.getExplicit(2, false), realm);
        this.encPart = new EncryptedData(in.getExplicit(3, false));
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        DerOutputStream temp = new DerOutputStream();
        temp.putInteger(5);
        out.putExplicit(0, temp);
        // Field [1] comes from the realm the constructor attached to sname, so decoding and
        // encoding round-trip without a separate realm field.
        out.putExplicit(1, sname.getRealm().asn1Encode());
        out.putExplicit(2, sname.asn1Encode());
        out.putExplicit(3, encPart.asn1Encode());
        byte[] sequence = new DerValue(DerValue.tag_Sequence, out.toByteArray()).toByteArray();
        return new DerValue(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 1), sequence).toByteArray();
    }
}
