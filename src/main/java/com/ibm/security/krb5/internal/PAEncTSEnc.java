/*
 * Encodes a PA-ENC-TIMESTAMP body from the time the object was created. patimestamp is written in
 * whole seconds, and pausec carries the milliseconds as microseconds. Encoding the same object
 * twice gives the same timestamp.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The encrypted timestamp of PA-ENC-TIMESTAMP (RFC 4120 section 5.2.7.2), made at the current time:
 * <pre>
 * PA-ENC-TS-ENC ::= SEQUENCE {
 *         patimestamp     [0] KerberosTime -- client's time --,
 *         pausec          [1] Microseconds OPTIONAL
 * }
 * </pre>
 */
public class PAEncTSEnc {

    private final KerberosTime time = KerberosTime.now();

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        out.putExplicit(0, time.asn1Encode());
        DerOutputStream temp = new DerOutputStream();
        temp.putInteger(time.getMicroSeconds());
        out.putExplicit(1, temp);
        return new DerValue(DerValue.tag_Sequence, out.toByteArray()).toByteArray();
    }
}
