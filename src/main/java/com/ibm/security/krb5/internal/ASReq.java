/*
 * Encodes an AS-REQ from optional pre-authentication data and a request body, numbering its fields
 * from [1] as KDC-REQ does. getBody exposes the body, and with it the nonce.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The request of the authentication service exchange (RFC 4120 section 5.4.1):
 * <pre>
 * AS-REQ ::= [APPLICATION 10] KDC-REQ
 * KDC-REQ ::= SEQUENCE {
 *         -- NOTE: first tag is [1], not [0]
 *         pvno            [1] INTEGER (5) ,
 *         msg-type        [2] INTEGER (10 -- AS --),
 *         padata          [3] SEQUENCE OF PA-DATA OPTIONAL,
 *         req-body        [4] KDC-REQ-BODY
 * }
 * </pre>
 */
public class ASReq {

    private final PAData[] pa;

    private final KDCReqBody body;

    public ASReq(PAData[] pa, KDCReqBody body) {
        this.pa = pa;
        this.body = body;
    }

    public KDCReqBody getBody() {
        return body;
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        DerOutputStream temp = new DerOutputStream();
        temp.putInteger(5);
        out.putExplicit(1, temp);
        temp.putInteger(10);
        out.putExplicit(2, temp);
        // A null array leaves padata out entirely, while an empty array writes an empty SEQUENCE
        // under [3].
        if (pa != null) {
            for (PAData data : pa) {
                // Each PA-DATA encoding is appended in array order, and the concatenation becomes
                // the contents of the SEQUENCE OF.
                temp.writeBytes(data.asn1Encode());
            }
            out.putExplicit(3, new DerValue(DerValue.tag_Sequence, temp.toByteArray()).toByteArray());
        }
        out.putExplicit(4, body.asn1Encode());
        byte[] sequence = new DerValue(DerValue.tag_Sequence, out.toByteArray()).toByteArray();
        // The KDC-REQ SEQUENCE is wrapped in the constructed application tag 10 that marks it as
        // an AS-REQ.
        return new DerValue(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 10), sequence).toByteArray();
    }
}
