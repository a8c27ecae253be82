/*
 * Holds the fields of a KDC request body and encodes them in ASN.1 tag order, leaving out optional
 * fields that are null. The realm field is derived from the client name rather than stored. The
 * nonce is kept so getNonce can return it after the request is built. Encoding delegates each
 * nested structure to its own asn1Encode and only assembles the tagged SEQUENCE.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;

/**
 * The body of a KDC request (RFC 4120 section 5.4.1); the realm is the client's, as in an AS-REQ:
 * <pre>
 * KDC-REQ-BODY ::= SEQUENCE {
 *         kdc-options             [0] KDCOptions,
 *         cname                   [1] PrincipalName OPTIONAL,
 *         realm                   [2] Realm,
 *         sname                   [3] PrincipalName OPTIONAL,
 *         from                    [4] KerberosTime OPTIONAL,
 *         till                    [5] KerberosTime,
 *         rtime                   [6] KerberosTime OPTIONAL,
 *         nonce                   [7] UInt32,
 *         etype                   [8] SEQUENCE OF Int32,
 *         addresses               [9] HostAddresses OPTIONAL,
 *         enc-authorization-data  [10] EncryptedData OPTIONAL,
 *         additional-tickets      [11] SEQUENCE OF Ticket OPTIONAL
 * }
 * </pre>
 */
public class KDCReqBody {

    private final KDCOptions options;
    private final PrincipalName cname;
    private final PrincipalName sname;
    private final KerberosTime from;
    private final KerberosTime till;
    private final KerberosTime rtime;
    private final int nonce;
    private final int[] eTypes;
    private final HostAddresses addresses;
    private final EncryptedData encAuthorizationData;
    private final Ticket[] additionalTickets;

    public KDCReqBody(KDCOptions options, PrincipalName cname, PrincipalName sname, KerberosTime from,
            KerberosTime till, KerberosTime rtime, int nonce, int[] eTypes, HostAddresses addresses,
            EncryptedData encAuthorizationData, Ticket[] additionalTickets) {
        this.options = options;
        this.cname = cname;
        this.sname = sname;
        this.from = from;
        this.till = till;
        this.rtime = rtime;
        this.nonce = nonce;
        // The encryption types are copied, so later changes to the caller's array do not alter the
        // request; the other arrays and objects are stored as given.
        this.eTypes = eTypes.clone();
        this.addresses = addresses;
        this.encAuthorizationData = encAuthorizationData;
        this.additionalTickets = additionalTickets;
    }

    public int getNonce() {
        return nonce;
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        out.putExplicit(0, options.asn1Encode());
        // cname is always written and also supplies the realm under [2], so it must be non-null
        // and carry a realm.
        out.putExplicit(1, cname.asn1Encode());
        out.putExplicit(2, cname.getRealm().asn1Encode());
        if (sname != null) {
            out.putExplicit(3, sname.asn1Encode());
        }
        if (from != null) {
            out.putExplicit(4, from.asn1Encode());
        }
        out.putExplicit(5, till.asn1Encode());
        if (rtime != null) {
            out.putExplicit(6, rtime.asn1Encode());
        }
        DerOutputStream temp = new DerOutputStream();
        // The nonce is written as an unsigned 32-bit value, so -2 becomes 4294967294.
        temp.putInteger(BigInteger.valueOf(nonce & 0xffffffffL));
        out.putExplicit(7, temp);
        // The types keep array order, which is the client's order of preference. An empty array
        // writes an empty SEQUENCE.
        for (int eType : eTypes) {
            temp.putInteger(eType);
        }
        out.putExplicit(8, new DerValue(DerValue.tag_Sequence, temp.toByteArray()).toByteArray());
        // Clears the buffer before it is reused for the additional tickets.
        temp.reset();
        if (addresses != null) {
            out.putExplicit(9, addresses.asn1Encode());
        }
        if (encAuthorizationData != null) {
            out.putExplicit(10, encAuthorizationData.asn1Encode());
        }
        if (additionalTickets != null) {
            for (Ticket ticket : additionalTickets) {
                // Each ticket's encoding is appended in array order and wrapped as one SEQUENCE; a
                // null array omits [11].
                temp.writeBytes(ticket.asn1Encode());
            }
            out.putExplicit(11, new DerValue(DerValue.tag_Sequence, temp.toByteArray()).toByteArray());
        }
        return new DerValue(DerValue.tag_Sequence, out.toByteArray()).toByteArray();
    }
}
