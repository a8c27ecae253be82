/*
 * Decodes an AP-REP from its DER bytes and encodes one back in the same layout. Decoding checks
 * the outer [APPLICATION 15] tag, the protocol version and the message type before taking the
 * encrypted part. Only enc-part is kept: the version and type are checked on input and written as
 * constants on output.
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
 * The reply of the client/server authentication exchange (RFC 4120 section 5.5.2):
 * <pre>
 * AP-REP ::= [APPLICATION 15] SEQUENCE {
 *         pvno            [0] INTEGER (5),
 *         msg-type        [1] INTEGER (15),
 *         enc-part        [2] EncryptedData -- EncAPRepPart
 * }
 * </pre>
 */
public class APRep {

    private final EncryptedData encPart;

    public APRep(byte[] encoding) throws IOException, KrbException {
        DerValue value = new DerValue(encoding);
        // Only a constructed application tag 15 is accepted, so any other message fails here
        // before its body is read.
        if (value.getTag() != DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 15)) {
            throw new Asn1Exception(906); // ASN1_BAD_ID
        }
        DerInputStream in = value.getData().getSequenceData();
        // The checks run in field order, so a wrong version is reported before a wrong message
        // type is even looked at.
        if (in.getExplicit(0, false).getInteger() != 5) {
            throw new KrbApErrException(39); // KRB_AP_ERR_BADVERSION
        }
        if (in.getExplicit(1, false).getInteger() != 15) {
            throw new KrbApErrException(40); // KRB_AP_ERR_MSG_TYPE
        }
        this.encPart = new EncryptedData(in.getExplicit(2, false));
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        DerOutputStream temp = new DerOutputStream();
        temp.putInteger(5);
        out.putExplicit(0, temp);
        temp.putInteger(15);
        out.putExplicit(1, temp);
        out.putExplicit(2, encPart.asn1Encode());
        // The fields go into a SEQUENCE first and that whole encoding into the application tag,
        // mirroring the two steps of decoding.
        byte[] sequence = new DerValue(DerValue.tag_Sequence, out.toByteArray()).toByteArray();
        return new DerValue(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 15), sequence).toByteArray();
    }
}
