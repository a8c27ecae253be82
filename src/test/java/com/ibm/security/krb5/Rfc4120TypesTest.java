/*
 * Checks Kerberos protocol types against RFC 4120 encodings: an AS-REQ must encode to exact DER
 * bytes, a KRB-ERROR must re-encode byte for byte and yield its salt and etype hints,
 * PrincipalName must parse and salt, and EncryptedData and Checksum must enforce key usage and
 * etype.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.krb5.internal.ASReq;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.util.DerInputStream;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class Rfc4120TypesTest {

    @Test
    void asReqEncodesAsRfc4120() throws Exception {
        KDCOptions options = new KDCOptions();
        options.set(1, true); // forwardable
        PrincipalName client = new PrincipalName("alice@EXAMPLE.COM");
        // KerberosTime(0L) is the epoch, so till encodes as 19700101000000Z.
        KDCReqBody body = new KDCReqBody(options, client, PrincipalName.tgsService("EXAMPLE.COM", "EXAMPLE.COM"),
                null, new KerberosTime(0L), null, 0x80000001, new int[] { 18, 17 }, null, null, null);
        byte[] der = new ASReq(new PAData[] { new PAData(2, new byte[] { 1, 2 }) }, body).asn1Encode();
        assertEquals("6a8196308193a103020105a20302010aa30f300d300ba103020102a20404020102"  // pvno, msg-type, padata
                + "a4763074a00703050040000000"                                              // kdc-options forwardable
                + "a1123010a003020101a10930071b05616c696365a20d1b0b4558414d504c452e434f4d" // cname, realm
                + "a320301ea003020102a11730151b066b72627467741b0b4558414d504c452e434f4d"   // sname krbtgt/EXAMPLE.COM
                + "a511180f31393730303130313030303030305a"                                 // till
                + "a70702050080000001a8083006020112020111",                                // nonce UInt32, etypes
                HexFormat.of().formatHex(der));
    }

    @Test
    void krbErrorGivesTheKdcSaltAndEtype() throws Exception {
        KRBError error = new KRBError(KrbExceptionTest.PREAUTH_REQUIRED);
        // Parsing then re-encoding must reproduce the input bytes exactly.
        assertArrayEquals(KrbExceptionTest.PREAUTH_REQUIRED, error.asn1Encode());
        PAData[] pa = error.getPA();
        // The first ETYPE-INFO2 entry (18) wins; the second argument is used only when there are
        // no hints, as the null case shows.
        assertEquals(18, PAData.getPreferredEType(pa, 17));
        assertEquals("EXAMPLE.COMalice", PAData.getSaltAndParams(18, pa).salt);
        // Etype 17 is listed without a salt, so its entry exists but its salt is null.
        assertNull(PAData.getSaltAndParams(17, pa).salt);
        // Etype 16 is not listed at all, so there is no entry.
        assertNull(PAData.getSaltAndParams(16, pa));
        assertEquals(16, PAData.getPreferredEType(null, 16));
        // PW-SALT when the KDC gave no ETYPE-INFO2
        assertEquals("salt", PAData.getSaltAndParams(17,
                new PAData[] { new PAData(3, "salt".getBytes(StandardCharsets.UTF_8)) }).salt);
    }

    @Test
    void principalNameParsesAndSalts() throws Exception {
        PrincipalName name = new PrincipalName("a/b@R");
        assertArrayEquals(new String[] { "a", "b" }, name.getNameStrings());
        assertEquals("R", name.getRealmAsString());
        // The salt is the realm then the components: "R" + "a" + "b".
        assertEquals("Rab", name.getSalt());
        assertEquals("a/b@R", name.toString());
        // The DER form carries no realm, so the realm is passed in separately when reading it
        // back.
        assertEquals(name, new PrincipalName(new DerInputStream(name.asn1Encode()), name.getRealm()));
        assertNull(new PrincipalName("a/b").getRealm());
        // A name with an empty realm after @ is refused.
        assertThrows(KrbException.class, () -> new PrincipalName("a@"));
    }

    @Test
    void encryptedDataRoundTripWithAesKey() throws Exception {
        EncryptionKey key = new EncryptionKey(17, HexFormat.of().parseHex("000102030405060708090a0b0c0d0e0f"));
        byte[] plain = "authenticator".getBytes(StandardCharsets.UTF_8);
        // Encrypts under key usage 11; decryption must use the same usage.
        byte[] der = new EncryptedData(key, plain, 11).asn1Encode();
        EncryptedData received = new EncryptedData(new DerInputStream(der));
        assertArrayEquals(plain, received.decrypt(key, 11));
        // Decrypting with another usage (12) fails the integrity check.
        assertEquals(31, assertThrows(KrbApErrException.class, () -> received.decrypt(key, 12)).returnCode());
        // a checksum type of another etype than the key's
        assertEquals(15, assertThrows(KrbException.class,
                () -> new Checksum(16, plain, key, 25)).returnCode());
    }
}
