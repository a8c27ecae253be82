/*
 * Decodes a KRB-ERROR message into its fields, encodes it back and compares errors by value. The
 * constructor checks tag, version and message type as KRBCred does, then reads the required and
 * optional fields in tag order. Last, it tries to read the e-data as METHOD-DATA so that getPA can
 * hand pre-authentication data to the caller. asn1Encode writes back only the optional fields that
 * were present, and equals and hashCode use the same set of fields.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * An error message (RFC 4120 section 5.9.1):
 * <pre>
 * KRB-ERROR ::= [APPLICATION 30] SEQUENCE {
 *         pvno            [0] INTEGER (5),
 *         msg-type        [1] INTEGER (30),
 *         ctime           [2] KerberosTime OPTIONAL,
 *         cusec           [3] Microseconds OPTIONAL,
 *         stime           [4] KerberosTime,
 *         susec           [5] Microseconds,
 *         error-code      [6] Int32,
 *         crealm          [7] Realm OPTIONAL,
 *         cname           [8] PrincipalName OPTIONAL,
 *         realm           [9] Realm -- service realm --,
 *         sname           [10] PrincipalName -- service name --,
 *         e-text          [11] KerberosString OPTIONAL,
 *         e-data          [12] OCTET STRING OPTIONAL
 * }
 * </pre>
 * The e-data of a pre-authentication error is METHOD-DATA ::= SEQUENCE OF PA-DATA.
 */
public class KRBError {

    private final KerberosTime ctime;
    /**
     * Optional fields are nullable references: cusec is an Integer so that an absent [3] can be
     * told apart from 0, while the required susec stays an int.
     */
    private final Integer cusec;
    private final KerberosTime stime;
    private final int susec;
    private final int errorCode;
    private final Realm crealm;
    private final PrincipalName cname;
    private final PrincipalName sname;
    private final String eText;
    private final byte[] eData;
    /**
     * Not final because it is assigned only inside the try; it stays null when there is no e-data
     * or the e-data is not METHOD-DATA.
     */
    private PAData[] pa;

    public KRBError(byte[] encoding) throws IOException, KrbException {
        DerValue value = new DerValue(encoding);
        if (value.getTag() != DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 30)) {
            throw new Asn1Exception(906); // ASN1_BAD_ID
        }
        DerInputStream in = value.getData().getSequenceData();
        if (in.getExplicit(0, false).getInteger() != 5) {
            throw new KrbApErrException(39); // KRB_AP_ERR_BADVERSION
        }
        if (in.getExplicit(1, false).getInteger() != 30) {
            throw new KrbApErrException(40); // KRB_AP_ERR_MSG_TYPE
        }
        // Fields are read in ascending tag order; an optional field that is absent comes back as
        // null, and its member stays null.
        DerInputStream field = in.getExplicit(2, true);
        ctime = field == null ? null : new KerberosTime(field.getGeneralizedTime());
        field = in.getExplicit(3, true);
        cusec = field == null ? null : field.getInteger();
        stime = new KerberosTime(in.getExplicit(4, false).getGeneralizedTime());
        susec = in.getExplicit(5, false).getInteger();
        errorCode = in.getExplicit(6, false).getInteger();
        field = in.getExplicit(7, true);
        crealm = field == null ? null : new Realm(field.getGeneralString());
        field = in.getExplicit(8, true);
        // cname takes crealm as its realm, which is null when [7] was absent.
        cname = field == null ? null : new PrincipalName(field, crealm);
        // The service realm is not kept in a field of its own; it travels in sname, and asn1Encode
        // writes it back from sname.getRealm().
        Realm realm = new Realm(in.getExplicit(9, false).getGeneralString());
        sname = new PrincipalName(in.getExplicit(10, false), realm);
        field = in.getExplicit(11, true);
        eText = field == null ? null : field.getGeneralString();
        field = in.getExplicit(12, true);
        eData = field == null ? null : field.getOctetString();
        if (eData != null) {
            try {
                // An IOException anywhere in this parse leaves pa null, even after some items were
                // read, because pa is assigned only after the loop; eData keeps the raw bytes
                // either way.
                DerInputStream methodData = new DerInputStream(eData).getSequenceData();
                List<PAData> list = new ArrayList<>();
                while (methodData.available() > 0) {
                    list.add(new PAData(methodData));
                }
                pa = list.toArray(new PAData[0]);
            } catch (IOException e) {
                // the e-data of this error is not METHOD-DATA
            }
        }
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** Returns the pre-authentication data of the e-data, or null. */
    public PAData[] getPA() {
        return pa;
    }

    /**
     * Writes fields in the same tag order the constructor reads them and skips absent optional
     * ones. pa is not written, since eData already holds its bytes.
     */
    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        DerOutputStream temp = new DerOutputStream();
        temp.putInteger(5);
        out.putExplicit(0, temp);
        temp.putInteger(30);
        out.putExplicit(1, temp);
        if (ctime != null) {
            out.putExplicit(2, ctime.asn1Encode());
        }
        if (cusec != null) {
            temp.putInteger(cusec);
            out.putExplicit(3, temp);
        }
        out.putExplicit(4, stime.asn1Encode());
        temp.putInteger(susec);
        out.putExplicit(5, temp);
        temp.putInteger(errorCode);
        out.putExplicit(6, temp);
        if (crealm != null) {
            out.putExplicit(7, crealm.asn1Encode());
        }
        if (cname != null) {
            out.putExplicit(8, cname.asn1Encode());
        }
        out.putExplicit(9, sname.getRealm().asn1Encode());
        out.putExplicit(10, sname.asn1Encode());
        if (eText != null) {
            temp.putGeneralString(eText);
            out.putExplicit(11, temp);
        }
        if (eData != null) {
            temp.putOctetString(eData);
            out.putExplicit(12, temp);
        }
        byte[] sequence = new DerValue(DerValue.tag_Sequence, out.toByteArray()).toByteArray();
        return new DerValue(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 30), sequence).toByteArray();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof KRBError)) {
            return false;
        }
        KRBError other = (KRBError) obj;
        // pa is left out because it is derived from eData; eData is compared by content with
        // Arrays.equals.
        return errorCode == other.errorCode && susec == other.susec && Objects.equals(ctime, other.ctime)
                && Objects.equals(cusec, other.cusec) && stime.equals(other.stime)
                && Objects.equals(crealm, other.crealm) && Objects.equals(cname, other.cname)
                && sname.equals(other.sname) && Objects.equals(eText, other.eText)
                && Arrays.equals(eData, other.eData);
    }

    @Override
    public int hashCode() {
        // Uses the fields that equals compares. eData is hashed by content through
        // Arrays.hashCode, since Objects.hash would use the array's identity hash.
        return Objects.hash(ctime, cusec, stime, susec, errorCode, crealm, cname, sname, eText) * 31
                + Arrays.hashCode(eData);
    }
}
