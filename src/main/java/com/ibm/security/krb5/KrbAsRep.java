/*
 * Turns a KDC's AS reply into credentials in two steps. The constructor decodes the outer KDC-REP;
 * it throws the KDC's error when the message is a KRB-ERROR, checks the version and message type,
 * and keeps the pre-authentication data, client name, ticket and encrypted part. One of the
 * decrypt methods must then be called with the client's password or keytab; it finds the key,
 * decrypts the inner part, checks it and builds the credentials. Before that, getCreds returns
 * null and getCCreds throws NullPointerException.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.ccache.Credential;
import com.ibm.security.krb5.internal.crypto.Des3EType;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.kerberos.KeyTab;

/**
 * The reply of the authentication service exchange (RFC 4120 section 5.4.2):
 * <pre>
 * AS-REP ::= [APPLICATION 11] KDC-REP
 * KDC-REP ::= SEQUENCE {
 *         pvno            [0] INTEGER (5),
 *         msg-type        [1] INTEGER (11 -- AS --),
 *         padata          [2] SEQUENCE OF PA-DATA OPTIONAL,
 *         crealm          [3] Realm,
 *         cname           [4] PrincipalName,
 *         ticket          [5] Ticket,
 *         enc-part        [6] EncryptedData -- EncASRepPart
 * }
 * </pre>
 * decrypted with the client's key into its credentials.
 */
public class KrbAsRep {

    private final PAData[] pa;
    private final PrincipalName cname;
    private final Ticket ticket;
    private final EncryptedData encPart;

    private Credentials creds;

    /**
     * Parses a reply of the KDC.
     *
     * @exception KrbException the KDC's error code with its KRB-ERROR, when it sent one
     */
    public KrbAsRep(byte[] reply) throws KrbException, IOException {
        DerValue value = new DerValue(reply);
        // A constructed [APPLICATION 30] tag marks a KRB-ERROR; the thrown exception carries its
        // code and the decoded error.
        if (value.getTag() == DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 30)) {
            KRBError error = new KRBError(reply);
            throw new KrbException(error.getErrorCode(), error);
        }
        // Any tag other than [APPLICATION 11] means the message is not an AS-REP.
        if (value.getTag() != DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 11)) {
            throw new KrbApErrException(40); // KRB_AP_ERR_MSG_TYPE
        }
        DerInputStream in = value.getData().getSequenceData();
        if (in.getExplicit(0, false).getInteger() != 5) {
            throw new KrbApErrException(39); // KRB_AP_ERR_BADVERSION
        }
        if (in.getExplicit(1, false).getInteger() != 11) {
            throw new KrbApErrException(40);
        }
        // padata is optional: pa stays null when the field is absent and becomes an empty array
        // when the field is present but empty, so callers can tell the two apart.
        DerInputStream field = in.getExplicit(2, true);
        List<PAData> list = new ArrayList<>();
        DerInputStream data = field == null ? null : field.getSequenceData();
        while (data != null && data.available() > 0) {
            list.add(new PAData(data));
        }
        pa = field == null ? null : list.toArray(new PAData[0]);
        Realm crealm = new Realm(in.getExplicit(3, false).getGeneralString());
        // The client name takes its realm from crealm, which is why crealm is decoded first.
        cname = new PrincipalName(in.getExplicit(4, false), crealm);
        ticket = new Ticket(in.getExplicit(5, false));
        encPart = new EncryptedData(in.getExplicit(6, false));
    }

    /**
     * Decrypts the reply with the key of the password for its encryption
     * type, made with the salt and parameters of the reply's ETYPE-INFO2
     * when it has one, else with the client's default salt.
     */
    public void decrypt(char[] password, KrbAsReq req, PrincipalName client) throws KrbException, IOException {
        int eType = encPart.getEType();
        // The key is derived for the reply's own encryption type, and that same type is passed to
        // getSaltAndParams.
        decrypt(EncryptionKey.acquireSecretKey(client, password, eType, PAData.getSaltAndParams(eType, pa)),
                req, client);
    }

    /** Decrypts the reply with the client's key of its encryption type in the keytab. */
    public void decrypt(KeyTab keyTab, KrbAsReq req, PrincipalName client) throws KrbException, IOException {
        // Only a key whose type equals the reply's encryption type is used; a keytab with no such
        // key fails.
        EncryptionKey key = EncryptionKey.findKey(encPart.getEType(), Krb5Util.keysFromJavaxKeyTab(keyTab, client));
        if (key == null) {
            throw new KrbApErrException(45); // KRB_AP_ERR_NOKEY
        }
        decrypt(key, req, client);
    }

    /**
     * Decrypts the EncASRepPart with key usage 3 and checks its nonce against
     * the request's and the client against the reply's:
     * <pre>
     * EncASRepPart ::= [APPLICATION 25] EncKDCRepPart  -- MIT sends [APPLICATION 26]
     * EncKDCRepPart ::= SEQUENCE {
     *         key             [0] EncryptionKey,
     *         last-req        [1] LastReq,
     *         nonce           [2] UInt32,
     *         key-expiration  [3] KerberosTime OPTIONAL,
     *         flags           [4] TicketFlags,
     *         authtime        [5] KerberosTime,
     *         starttime       [6] KerberosTime OPTIONAL,
     *         endtime         [7] KerberosTime,
     *         renew-till      [8] KerberosTime OPTIONAL,
     *         srealm          [9] Realm,
     *         sname           [10] PrincipalName,
     *         caddr           [11] HostAddresses OPTIONAL
     * }
     * </pre>
     */
    private void decrypt(EncryptionKey key, KrbAsReq req, PrincipalName client) throws KrbException, IOException {
        // Decrypts with the usage constant Des3EType.KD_AS_REP_ENCPART, then accepts either tag 25
        // or tag 26 for the decrypted part.
        DerValue value = new DerValue(new ByteArrayInputStream(encPart.decrypt(key, Des3EType.KD_AS_REP_ENCPART)));
        if (value.getTag() != DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 25)
                && value.getTag() != DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 26)) {
            throw new Asn1Exception(906); // ASN1_BAD_ID
        }
        DerInputStream in = value.getData().getSequenceData();
        EncryptionKey sessionKey = new EncryptionKey(in.getExplicit(0, false));
        // last-req is required but not used, so it is read only to move past it.
        in.getExplicit(1, false);
        // The nonce is a UInt32 narrowed with intValue before it is compared with the request's
        // nonce. A different nonce, or a client other than cname, means the reply does not answer
        // this request.
        if (in.getExplicit(2, false).getBigInteger().intValue() != req.getAsReq().getBody().getNonce()
                || !client.equals(cname)) {
            throw new KrbApErrException(41); // KRB_AP_ERR_MODIFIED
        }
        // key-expiration is optional and is skipped.
        in.getExplicit(3, true);
        byte[] bits = in.getExplicit(4, false).getBitString();
        // Each bit of the TicketFlags bit string becomes one boolean, most significant bit first.
        // For example, a first byte of 0x40 sets only flags[1], and 4 bytes give 32 flags.
        boolean[] flags = new boolean[bits.length * 8];
        for (int i = 0; i < flags.length; i++) {
            flags[i] = (bits[i / 8] & (0x80 >>> (i % 8))) != 0;
        }
        KerberosTime authTime = new KerberosTime(in.getExplicit(5, false).getGeneralizedTime());
        DerInputStream field = in.getExplicit(6, true);
        // An absent starttime stays null, which Credentials reads as valid from authtime.
        KerberosTime startTime = field == null ? null : new KerberosTime(field.getGeneralizedTime());
        KerberosTime endTime = new KerberosTime(in.getExplicit(7, false).getGeneralizedTime());
        field = in.getExplicit(8, true);
        KerberosTime renewTill = field == null ? null : new KerberosTime(field.getGeneralizedTime());
        Realm srealm = new Realm(in.getExplicit(9, false).getGeneralString());
        PrincipalName sname = new PrincipalName(in.getExplicit(10, false), srealm);
        field = in.getExplicit(11, true);
        // Null when the decrypted part has no caddr field.
        HostAddresses caddr = field == null ? null : new HostAddresses(field);
        // The ticket and client name come from the outer reply; everything else comes from the
        // decrypted part.
        creds = new Credentials(ticket, cname, sname, sessionKey, flags, authTime, startTime, endTime, renewTill,
                caddr);
    }

    /** Returns the credentials of the decrypted reply. */
    public Credentials getCreds() {
        return creds;
    }

    /** Returns the credentials of the decrypted reply as a credential of a cache. */
    public Credential getCCreds() {
        // Builds the cache form from creds, so it needs an earlier call to decrypt. The client is
        // the reply's cname, which decrypt has checked against the caller's client.
        return new Credential(cname, creds.getServer(), creds.getSessionKey(), creds.getAuthTime(),
                creds.getStartTime(), creds.getEndTime(), creds.getRenewTill(), creds.getFlags(),
                creds.getClientAddresses(), ticket);
    }

    /** Returns the pre-authentication data of the reply, or null. */
    public PAData[] getPA() {
        // Null when the reply had no padata field, which is not the same as an empty array.
        return pa;
    }
}
