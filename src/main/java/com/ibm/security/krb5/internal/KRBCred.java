/*
 * Decodes and re-encodes a KRB-CRED message. The constructor checks the tag, version and message
 * type before it reads the tickets and the encrypted part. asn1Encode writes the same fields back
 * in tag order.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A message forwarding credentials (RFC 4120 section 5.8.1):
 * <pre>
 * KRB-CRED ::= [APPLICATION 22] SEQUENCE {
 *         pvno            [0] INTEGER (5),
 *         msg-type        [1] INTEGER (22),
 *         tickets         [2] SEQUENCE OF Ticket,
 *         enc-part        [3] EncryptedData -- EncKrbCredPart
 * }
 * </pre>
 */
public class KRBCred {

    private final Ticket[] tickets;

    private final EncryptedData encPart;

    /**
     * A wrong outer tag fails with Asn1Exception 906, a version other than 5 with
     * KrbApErrException 39, and a message type other than 22 with 40.
     */
    public KRBCred(byte[] encoding) throws IOException, KrbException {
        DerValue value = new DerValue(encoding);
        if (value.getTag() != DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 22)) {
            throw new Asn1Exception(906); // ASN1_BAD_ID
        }
        DerInputStream in = value.getData().getSequenceData();
        if (in.getExplicit(0, false).getInteger() != 5) {
            throw new KrbApErrException(39); // KRB_AP_ERR_BADVERSION
        }
        if (in.getExplicit(1, false).getInteger() != 22) {
            throw new KrbApErrException(40); // KRB_AP_ERR_MSG_TYPE
        }
        DerInputStream items = in.getExplicit(2, false).getSequenceData();
        List<Ticket> list = new ArrayList<>();
        // Each Ticket constructor consumes one DER value, so tickets are read until the SEQUENCE
        // OF is used up; an empty sequence gives an empty array, not null.
        while (items.available() > 0) {
            list.add(new Ticket(items));
        }
        this.tickets = list.toArray(new Ticket[0]);
        this.encPart = new EncryptedData(in.getExplicit(3, false));
    }

    /**
     * Builds the encoding inside out: the explicit fields, then the SEQUENCE, then the
     * [APPLICATION 22] tag. The ticket encodings are concatenated into one SEQUENCE before their
     * [2] tag.
     */
    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        DerOutputStream temp = new DerOutputStream();
        temp.putInteger(5);
        out.putExplicit(0, temp);
        temp.putInteger(22);
        out.putExplicit(1, temp);
        for (Ticket ticket : tickets) {
            temp.writeBytes(ticket.asn1Encode());
        }
        out.putExplicit(2, new DerValue(DerValue.tag_Sequence, temp.toByteArray()).toByteArray());
        out.putExplicit(3, encPart.asn1Encode());
        byte[] sequence = new DerValue(DerValue.tag_Sequence, out.toByteArray()).toByteArray();
        return new DerValue(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 22), sequence).toByteArray();
    }
}
