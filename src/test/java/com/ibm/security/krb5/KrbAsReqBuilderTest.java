/*
 * Runs real AS exchanges against a KDC whose files live in the kdc.dir folder. The @BeforeAll step
 * points java.security.krb5.conf at that folder's krb5.conf, and the TCP test swaps in a temporary
 * profile and must call useTheTestKdc again to restore it. KrbAsReqBuilder is used with a password
 * or a keytab; action() performs the exchange, and getCreds/getCCreds then return the result.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.PAData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.security.auth.kerberos.KeyTab;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The AS exchange against the test KDC of src/test/kdc/kdc.sh (folder: system property kdc.dir). */
class KrbAsReqBuilderTest {

    /**
     * Defaults to /tmp/krb5-test-kdc when the kdc.dir property is unset.
     */
    static final String DIR = System.getProperty("kdc.dir", "/tmp/krb5-test-kdc");

    @BeforeAll
    static void useTheTestKdc() {
        System.setProperty("java.security.krb5.conf", DIR + "/krb5.conf");
    }

    static Credentials tgt(String name, String password) throws Exception {
        // Builds the principal in realm JGSS.TEST and returns the TGT from one AS exchange with
        // the password.
        return new KrbAsReqBuilder(new PrincipalName(name + "@JGSS.TEST"), password.toCharArray()).action().getCreds();
    }

    @Test
    void userWithoutPreauthGetsTgt() throws Exception {
        KrbAsReqBuilder builder = new KrbAsReqBuilder(new PrincipalName("alice@JGSS.TEST"), "alice-pw".toCharArray());
        // Credentials exist only after action(); asking earlier is an IllegalStateException.
        assertThrows(IllegalStateException.class, builder::getCreds);
        Credentials creds = builder.action().getCreds();
        assertEquals("alice@JGSS.TEST", creds.getClient().toString());
        assertEquals("krbtgt/JGSS.TEST@JGSS.TEST", creds.getServer().toString());
        assertEquals(18, creds.getSessionKey().getEType());
        // as in kinit's cache: initial and enc-pa-rep (klist -f shows "I"), 24 hours (the KDC's max_life)
        boolean[] flags = new boolean[32];
        flags[9] = flags[15] = true;
        assertArrayEquals(flags, creds.getFlags());
        // Times are in milliseconds: 24 × 3600 × 1000 = 86400000.
        assertEquals(86400000, creds.getEndTime().getTime() - creds.getAuthTime().getTime());
        assertNull(creds.getRenewTill());
        // The cache form from getCCreds must convert back to credentials with the same server.
        assertEquals(creds.getServer(), builder.getCCreds().toCredentials().getServer());
    }

    @Test
    void preauthUserIsAskedForItThenGetsTgt() throws Exception {
        PrincipalName bob = new PrincipalName("bob@JGSS.TEST");
        // A bare request with no padata, offering etypes 18 then 17, so the KDC answers with an
        // error instead of a reply.
        KrbAsReq request = new KrbAsReq(null, null, bob, null, null, null, null, new int[] { 18, 17 }, null);
        KrbException e = assertThrows(KrbException.class,
                () -> new KrbAsRep(new KdcComm("JGSS.TEST").send(request.encode())));
        // 25 is KDC_ERR_PREAUTH_REQUIRED; the error's padata tells the client how to build the
        // keys.
        assertEquals(25, e.returnCode());
        assertEquals(18, PAData.getPreferredEType(e.getError().getPA(), 0));
        // The salt is the realm followed by the name components.
        assertEquals("JGSS.TESTbob", PAData.getSaltAndParams(18, e.getError().getPA()).salt);

        boolean[] flags = tgt("bob", "bob-pw").getFlags();
        assertTrue(flags[9] && flags[10]); // initial, pre-authent
    }

    @Test
    void wrongPasswordEndsInTheKdcError() {
        KrbException e = assertThrows(KrbException.class, () -> tgt("bob", "wrong"));
        assertEquals(24, e.returnCode()); // KDC_ERR_PREAUTH_FAILED
        assertEquals(24, e.getError().getErrorCode());
    }

    @Test
    void serviceGetsCredentialsFromItsKeytabAndATicketForAService() throws Exception {
        PrincipalName host = new PrincipalName("host/localhost@JGSS.TEST");
        // The service authenticates with its keytab keys instead of a password.
        Credentials creds = new KrbAsReqBuilder(host, KeyTab.getInstance(new File(DIR, "service.keytab")))
                .action().getCreds();
        assertEquals(host, creds.getClient());

        KrbAsReqBuilder builder = new KrbAsReqBuilder(new PrincipalName("alice@JGSS.TEST"), "alice-pw".toCharArray());
        // Asks for a ticket to the host service directly instead of krbtgt.
        builder.setTarget(host);
        HostAddresses addresses =
                new HostAddresses(new HostAddress[] { new HostAddress(InetAddress.getLoopbackAddress()) });
        builder.setAddresses(addresses);
        creds = builder.action().getCreds();
        assertEquals(host, creds.getServer());
        // Addresses are compared by their DER encoding.
        assertArrayEquals(addresses.asn1Encode(), creds.getClientAddresses().asn1Encode());
    }

    @Test
    void tcpWhenTheRequestIsLargerThanUdpPreferenceLimit() throws Exception {
        File conf = File.createTempFile("krb5", ".conf");
        // A limit of 1 byte makes every request larger than the limit, so the client must use TCP.
        Files.writeString(conf.toPath(), Files.readString(Path.of(DIR, "krb5.conf"))
                .replace("[libdefaults]", "[libdefaults]\n    udp_preference_limit = 1"));
        System.setProperty("java.security.krb5.conf", conf.getPath());
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        // The KDC category logs the transport and address used, which the assertions below search
        // for.
        new Krb5Debug().set(Krb5Debug.KDC);
        try {
            assertEquals("krbtgt/JGSS.TEST@JGSS.TEST", tgt("alice", "alice-pw").getServer().toString());
        } finally {
            new Krb5Debug().unset(Krb5Debug.KDC);
            System.setOut(out);
            // Points the property back at the test KDC's profile before the temporary file is
            // deleted.
            useTheTestKdc();
            conf.delete();
        }
        assertTrue(buffer.toString().contains("TCP /127.0.0.1:"));
        assertFalse(buffer.toString().contains("UDP"));
    }

    @Test
    void keysOfThePasswordAreTheKeytabKeys() throws Exception {
        PrincipalName host = new PrincipalName("host/localhost@JGSS.TEST");
        // getKeys(false) derives keys from the password without contacting the KDC.
        EncryptionKey[] keys = new KrbAsReqBuilder(host, "host-pw".toCharArray()).getKeys(false);
        EncryptionKey[] keytab =
                Krb5Util.keysFromJavaxKeyTab(KeyTab.getInstance(new File(DIR, "service.keytab")), host);
        assertEquals(2, keys.length);
        for (EncryptionKey key : keys) {
            assertArrayEquals(EncryptionKey.findKey(key.getEType(), keytab).getBytes(), key.getBytes());
        }
        // The two derived keys must be of different etypes, each matching the keytab key of that
        // etype.
        assertFalse(keys[0].getEType() == keys[1].getEType());
    }
}
