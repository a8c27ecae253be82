/*
 * Runs Krb5Token2 against a live KDC: a service ticket for alice to host/localhost is fetched
 * once, and every test shares it through the static creds field. AP-REQ, AP-REP and KRB-ERROR
 * tokens are built in mode 1 and derived back in mode 2, and each test checks the resulting state
 * and parsed message. message assembles minimal RFC 4120 messages. authenticatorChecksum decrypts
 * an AP-REQ's authenticator to reach the GSS checksum bytes that Krb5Token2.parse reads.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbAsReqBuilder;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APRep;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.util.Arrays;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class Krb5Token2Test {

    /**
     * The KDC directory comes from the kdc.dir system property; its krb5.conf is the configuration
     * for every request in this class.
     */
    private static final String KDC = System.getProperty("kdc.dir", "/tmp/krb5-test-kdc");
    private static Credentials creds;

    @BeforeAll
    static void serviceTicket() throws Exception {
        // Set before the AS request is built, so that the request uses this configuration.
        System.setProperty("java.security.krb5.conf", KDC + "/krb5.conf");
        KrbAsReqBuilder builder = new KrbAsReqBuilder(new PrincipalName("alice@JGSS.TEST"), "alice-pw".toCharArray());
        builder.setTarget(new PrincipalName("host/localhost@JGSS.TEST"));
        // setTarget asks the AS exchange for a ticket to host/localhost itself, so creds holds
        // that service ticket and its session key.
        creds = builder.action().getCreds();
    }

    /** An RFC 4120 message: [APPLICATION type] SEQUENCE { pvno 5, msg-type type, fields from [2] on }. */
    private static byte[] message(int type, byte[]... fields) {
        // For KRB-CRED (22) the extra fields land at [2] tickets and [3] enc-part; for AP-REP (15)
        // the one field lands at [2] enc-part.
        DerOutputStream out = new DerOutputStream();
        DerOutputStream temp = new DerOutputStream();
        temp.putInteger(5);
        out.putExplicit(0, temp);
        temp.putInteger(type);
        out.putExplicit(1, temp);
        for (int i = 0; i < fields.length; i++) {
            out.putExplicit(2 + i, fields[i]);
        }
        // The sequence is wrapped in a constructed APPLICATION tag numbered by the message type,
        // so the type appears both in the outer tag and in field [1].
        return new DerValue(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) type),
                new DerValue(DerValue.tag_Sequence, out.toByteArray()).toByteArray()).toByteArray();
    }

    /** The checksum (type 0x8003) of the AP-REQ's authenticator, decrypted with the session key. */
    private static byte[] authenticatorChecksum(byte[] apReq) throws Exception {
        // Skips pvno, msg-type, ap-options and ticket, the four AP-REQ fields before the
        // authenticator at [4].
        DerInputStream req = new DerValue(apReq).getData().getSequenceData();
        for (int i = 0; i < 4; i++) {
            req.getDerValue();
        }
        // Key usage 11 is the one for an AP-REQ authenticator, so the plaintext is the encoded
        // Authenticator.
        byte[] plain = new EncryptedData(req.getExplicit(4, false)).decrypt(creds.getSessionKey(), 11);
        DerInputStream auth = new DerValue(plain).getData().getSequenceData();
        // Skips authenticator-vno, crealm and cname so that cksum [3] is next.
        for (int i = 0; i < 3; i++) {
            auth.getDerValue();
        }
        DerInputStream cksum = auth.getExplicit(3, false).getSequenceData();
        assertEquals(0x8003, cksum.getExplicit(0, false).getInteger());
        return cksum.getExplicit(1, false).getOctetString();
    }

    @Test
    void apReqCarriesFlagsAndDelegation() throws Exception {
        EncryptionKey key = creds.getSessionKey();
        // A KRB-CRED carrying the service ticket and an enc-part sealed with key usage 14 over an
        // empty SEQUENCE (30 00); it is passed as the credentials to delegate.
        KRBCred krbCred = new KRBCred(message(22,
                new DerValue(DerValue.tag_Sequence, creds.getTicket().asn1Encode()).toByteArray(),
                new EncryptedData(key, new byte[] { 0x30, 0 }, 14).asn1Encode()));
        int flags = 1 | 2 | 16 | 32; // deleg, mutual, conf, integ
        // APOptions byte 0x20, sequence number 7 and no channel bindings; the zero digest checked
        // below comes from those null bindings.
        byte[] token = new Krb5Token2(1, new APOptions(new byte[] { 0x20 }), creds, 7, null, flags,
                krbCred, null).buildToken();
        // A built AP-REQ token is the two-byte AP-REQ id followed by the AP-REQ's DER encoding.
        assertArrayEquals(Krb5Token2.TOK_ID_AP_REQ, Arrays.copyOf(token, 2));
        byte[] body = Arrays.copyOfRange(token, 2, token.length);

        // derive reads the id and returns a token in STATE_REQ that holds the parsed AP-REQ.
        Krb5Token2 accepted = (Krb5Token2) new Krb5Token2(2, token, 0, token.length).derive();
        assertEquals(Krb5Token2.STATE_REQ, accepted.getState());
        assertArrayEquals(body, accepted.getApReq().asn1Encode());

        byte[] checksum = authenticatorChecksum(body);
        // parse reads the flags, the 16-byte binding digest (all zero here) and, because the deleg
        // flag is set, the KRB-CRED.
        accepted.parse(checksum);
        assertEquals(flags, accepted.getFlags());
        assertArrayEquals(new byte[16], accepted.getChecksum());
        assertArrayEquals(krbCred.asn1Encode(), accepted.getCredentials().asn1Encode());

        // The first 24 bytes, binding length, digest and flags, parse on their own, without the
        // delegation part.
        accepted.parse(Arrays.copyOf(checksum, 24));
        // Byte 0 is the low byte of the little-endian binding length, 16 in a well-formed
        // checksum; 20 makes parse report DEFECTIVE_TOKEN.
        checksum[0] = 20;
        assertEquals(GSSException.DEFECTIVE_TOKEN,
                assertThrows(GSSException.class, () -> accepted.parse(checksum)).getMajor());
        // bindings reach the masked digest name of KrbChannelBinding
        KrbChannelBinding bindings = new KrbChannelBinding(new ChannelBinding(new byte[] { 1 }));
        assertEquals(GSSException.FAILURE, assertThrows(GSSException.class, () -> new Krb5Token2(1,
                new APOptions(), creds, 7, bindings, flags, null, null).buildToken()).getMajor());
    }

    @Test
    void apRepAndKrbErrorDeriveToTheirStates() throws Exception {
        // A minimal AP-REP whose only field, [2] enc-part, seals an empty SEQUENCE with key usage
        // 12.
        byte[] apRep = message(15, new EncryptedData(creds.getSessionKey(), new byte[] { 0x30, 0 }, 12).asn1Encode());
        byte[] token = new Krb5Token2(1, new APRep(apRep)).buildToken();
        Krb5Token2 derived = (Krb5Token2) new Krb5Token2(2, token, 0, token.length).derive();
        assertEquals(Krb5Token2.STATE_REP, derived.getState());
        assertArrayEquals(apRep, derived.getApRep().asn1Encode());

        // An AS request for a principal the KDC does not know fails, and the KrbException carries
        // the KDC's KRB-ERROR for the token.
        KrbAsReqBuilder unknown = new KrbAsReqBuilder(new PrincipalName("nobody@JGSS.TEST"), "pw".toCharArray());
        KRBError error = assertThrows(KrbException.class, unknown::action).getError();
        token = new Krb5Token2(1, error).buildToken();
        derived = (Krb5Token2) new Krb5Token2(2, token, 0, token.length).derive();
        assertEquals(Krb5Token2.STATE_ERROR, derived.getState());
        assertEquals(6, derived.getKrbError().getErrorCode()); // KDC_ERR_C_PRINCIPAL_UNKNOWN

        // Overwriting the first byte of the token id leaves an id that derive does not know,
        // reported as DEFECTIVE_TOKEN.
        token[0] = 9;
        Krb5Token2 unknownId = new Krb5Token2(2, token, 0, token.length);
        assertEquals(GSSException.DEFECTIVE_TOKEN, assertThrows(GSSException.class, unknownId::derive).getMajor());
    }
}
