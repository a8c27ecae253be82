/*
 * Tests the file credentials cache against a running test KDC whose folder comes from the kdc.dir
 * system property. One test reads a cache file already in that folder. One stores freshly obtained
 * credentials, has the system klist list them, then reads the file back and destroys it. One runs
 * CacheExample in a child JVM with KRB5CCNAME set. Every test needs the krb5.conf of that folder,
 * which the @BeforeAll hook installs before any test runs. Child processes go through run, which
 * fails the test on a nonzero exit and shows their output.
 */
package com.ibm.security.krb5.internal.ccache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KrbAsReqBuilder;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Cache files against the test KDC of src/test/kdc/kdc.sh (folder: system property kdc.dir). */
class FileCredentialsCacheTest {

    /**
     * Falls back to /tmp/krb5-test-kdc when kdc.dir is unset; alice.ccache and krb5.conf are read
     * from this folder.
     */
    static final String DIR = System.getProperty("kdc.dir", "/tmp/krb5-test-kdc");
    static final String CONF = DIR + "/krb5.conf";

    /**
     * JUnit injects a fresh folder for each test and removes it afterwards, so cache files written
     * here never meet between tests.
     */
    @TempDir
    Path tmp;

    @BeforeAll
    static void useTheTestKdc() {
        // Set once before any test, so the Kerberos classes find the JGSS.TEST realm's
        // configuration; the child processes get the same file through KRB5_CONFIG or a -D option.
        System.setProperty("java.security.krb5.conf", CONF);
    }

    static PrincipalName name(String name) throws Exception {
        return new PrincipalName(name + "@JGSS.TEST");
    }

    static String run(ProcessBuilder command) throws Exception {
        // Merging stderr into stdout lets one readAllBytes drain everything the child prints
        // before waitFor, so a chatty child cannot stall on a full pipe; the text then serves as
        // the failure message.
        Process p = command.redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    @Test
    void kinitCacheOpens() throws Exception {
        // Opened with a null principal; the test expects the file's own default principal, alice,
        // from getPrincipal.
        FileCredentialsCache cache = FileCredentialsCache.open(null, DIR + "/alice.ccache");
        PrincipalName tgs = name("krbtgt/JGSS.TEST");
        assertEquals(name("alice"), cache.getPrincipal());
        Credentials tgt = cache.getTgt().toCredentials();
        assertEquals(name("alice"), tgt.getClient());
        assertEquals(tgs, tgt.getServer());
        assertEquals(18, tgt.getSessionKey().getEType());
        assertTrue(tgt.getFlags()[9]); // initial, as klist -f shows
        // fast_avail is a configuration entry kept in the cache beside the credentials; its data
        // is the text yes.
        assertEquals("yes", new String(cache.getConfigEntry("fast_avail").getData(), StandardCharsets.UTF_8));
        // An empty key matches no entry and gives null, not an exception.
        assertNull(cache.getConfigEntry(""));

        // assertSame shows both lookups hand back the cached object itself.
        assertSame(cache.getTgt(), cache.findCredentialByName(tgs));
        // Default LoginOptions ask for no flags, so the non-forwardable TGT still matches.
        assertSame(cache.getTgt(), cache.findCredential(new LoginOptions(), tgs));
        LoginOptions forwardable = new LoginOptions();
        forwardable.set(1, true);
        assertNull(cache.findCredential(forwardable, tgs)); // the TGT is not forwardable
        // No entry exists for the host service in this cache, so the lookup gives null.
        assertNull(cache.findCredentialByName(name("host/localhost")));
    }

    @Test
    void storedCacheIsListedByKlistAndDestroyed() throws Exception {
        PrincipalName alice = name("alice");
        String file = tmp.resolve("cc").toString();
        // The file does not exist yet in the fresh folder; the credentials are added in memory and
        // reach the disk at write.
        FileCredentialsCache cache = FileCredentialsCache.loadFrom(alice, file);
        Credential tgt = new KrbAsReqBuilder(alice, "alice-pw".toCharArray()).action().getCCreds();
        KrbAsReqBuilder builder = new KrbAsReqBuilder(alice, "alice-pw".toCharArray());
        builder.setTarget(name("host/localhost"));
        // The loopback address goes into the ticket's caddr, which klist -a prints and which is
        // compared after reading the file back.
        builder.setAddresses(new HostAddresses(new HostAddress[] { new HostAddress(InetAddress.getLoopbackAddress()) }));
        Credential host = builder.action().getCCreds();
        Credential newer = new KrbAsReqBuilder(alice, "alice-pw".toCharArray()).action().getCCreds();
        cache.addCredential(tgt);
        cache.addCredential(host);
        cache.addCredential(newer); // replaces tgt: its end time is not earlier
        // Two entries remain: newer took tgt's place for the same server, and host is kept.
        assertEquals(2, cache.getCredentials().length);
        assertSame(newer, cache.getTgt());
        cache.write();

        ProcessBuilder klist = new ProcessBuilder("klist", "-a", "-n", "-c", file);
        klist.environment().put("KRB5_CONFIG", CONF);
        String out = run(klist);
        // Each line is rebuilt as auth time, end time and server, two spaces apart, in this
        // pattern and the JVM's default time zone, and must appear in klist's output exactly.
        SimpleDateFormat time = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
        assertTrue(out.contains("Default principal: alice@JGSS.TEST"), out);
        for (Credential c : new Credential[] { newer, host }) {
            Credentials creds = c.toCredentials();
            String line = time.format(new Date(creds.getAuthTime().getTime())) + "  "
                    + time.format(new Date(creds.getEndTime().getTime())) + "  " + creds.getServer();
            assertTrue(out.contains(line), line + " in\n" + out);
        }
        assertTrue(out.contains("Addresses: 127.0.0.1"), out);

        FileCredentialsCache read = FileCredentialsCache.open(alice, file);
        // Comparing the encoded addresses checks that caddr comes back from the file unchanged.
        assertArrayEquals(host.caddr.asn1Encode(), read.findCredentialByName(name("host/localhost")).caddr.asn1Encode());
        // After destroy the file is gone, and open on the missing file gives null rather than
        // throwing.
        read.destroy();
        assertFalse(new File(file).exists());
        assertNull(FileCredentialsCache.open(alice, file));
    }

    @Test
    void defaultCacheFollowsKrb5ccname() throws Exception {
        File file = tmp.resolve("env.cc").toFile();
        // A child JVM is needed because a running JVM cannot change its own environment; the class
        // path names the build output folders relative to the working directory, and the child
        // gets sun.security.util exported to unnamed modules.
        ProcessBuilder example = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-exports", "java.base/sun.security.util=ALL-UNNAMED", "-Djava.security.krb5.conf=" + CONF,
                "-cp", "target/classes:target/test-classes", CacheExample.class.getName(), "alice@JGSS.TEST",
                "alice-pw");
        // The FILE: prefix names a file cache; the child is expected to report the very path it
        // stored to.
        example.environment().put("KRB5CCNAME", "FILE:" + file);
        assertTrue(run(example).contains("stored in " + file));
        // Opening the file with a null principal confirms that alice's TGT landed at the
        // KRB5CCNAME path.
        assertEquals(name("alice"), FileCredentialsCache.open(null, file.getPath()).getTgt().getClientName());
    }
}
