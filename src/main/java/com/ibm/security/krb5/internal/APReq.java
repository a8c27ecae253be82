/*
 * Builds or decodes an AP-REQ, which carries the options, a ticket and an encrypted authenticator.
 * Decoding checks the [APPLICATION 14] tag, version 5 and message type 14 before reading the three
 * parts in tag order. Encoding writes the same fields and wraps them first in a SEQUENCE and then
 * in the application tag. Each part encodes itself; this class only places those encodings under
 * tags [2] to [4].
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The request of the client/server authentication exchange (RFC 4120 section 5.5.1):
 * <pre>
 * AP-REQ ::= [APPLICATION 14] SEQUENCE {
 *         pvno            [0] INTEGER (5),
 *         msg-type        [1] INTEGER (14),
 *         ap-options      [2] APOptions,
 *         ticket          [3] Ticket,
 *         authenticator   [4] EncryptedData -- Authenticator
 * }
 * </pre>
 */
public class APReq {

    private final APOptions apOptions;

    private final Ticket ticket;

    private final EncryptedData authenticator;

    /**
     * Stores the parts as given; asn1Encode calls each of them, so none may be null when encoding.
     */
    public APReq(APOptions apOptions, Ticket ticket, EncryptedData authenticator) {
        this.apOptions = apOptions;
        this.ticket = ticket;
        this.authenticator = authenticator;
    }

    public APReq(byte[] encoding) throws IOException, KrbException {
        DerValue value = new DerValue(encoding);
        // Only a constructed application 14 tag is accepted, so an AP-REP (application 15) or any
        // other message fails here with code 906.
        if (value.getTag() != DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 14)) {
            throw new Asn1Exception(906); // ASN1_BAD_ID
        }
        DerInputStream in = value.getData().getSequenceData();
        if (in.getExplicit(0, false).getInteger() != 5) {
            throw new KrbApErrException(39); // KRB_AP_ERR_BADVERSION
        }
        if (in.getExplicit(1, false).getInteger() != 14) {
            throw new KrbApErrException(40); // KRB_AP_ERR_MSG_TYPE
        }
        // APOptions normalizes the bits to four bytes, so a short options field is read with the
        // missing bits clear.
        this.apOptions = new APOptions(in.getExplicit(2, false).getBitString());
        this.ticket = new Ticket(in.getExplicit(3, false));
        this.authenticator = new EncryptedData(in.getExplicit(4, false));
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        DerOutputStream temp = new DerOutputStream();
        temp.putInteger(5);
        out.putExplicit(0, temp);
        temp.putInteger(14);
        out.putExplicit(1, temp);
        out.putExplicit(2, apOptions.asn1Encode());
        out.putExplicit(3, ticket.asn1Encode());
        out.putExplicit(4, authenticator.asn1Encode());
        byte[] sequence = new DerValue(DerValue.tag_Sequence, out.toByteArray()).toByteArray();
        // Same two-step wrapping as decoding expects: SEQUENCE first, then the application 14 tag
        // around it.
        return new DerValue(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 14), sequence).toByteArray();
    }
}
