/*
 * Reads a kinit-written credentials cache through FileCCache streams and checks the TGT, the
 * lookups and a config entry. It then saves to a buffer, reads that back and saves again, and the
 * two saves must be byte-identical. It also checks that null streams and unreadable input are
 * refused.
 */
package com.ibm.security.krb5.internal.ccache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.jupiter.api.Test;

/** The cache that kinit wrote for the test KDC of src/test/kdc/kdc.sh, read from a stream. */
class FileCCacheTest {

    /**
     * The cache file lies in the kdc.dir folder, defaulting to /tmp/krb5-test-kdc.
     */
    static final String CCACHE = System.getProperty("kdc.dir", "/tmp/krb5-test-kdc") + "/alice.ccache";

    @Test
    void readsKinitCacheAndSavesWhatReadsBackEqual() throws Exception {
        PrincipalName alice = new PrincipalName("alice@JGSS.TEST");
        PrincipalName tgs = new PrincipalName("krbtgt/JGSS.TEST@JGSS.TEST");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Reads from the file and writes to the buffer when save() is called.
        FileCCache cache = new FileCCache(alice, new FileInputStream(CCACHE), saved);
        Credential tgt = cache.getTgt();
        assertEquals(alice, cache.getPrincipal());
        assertEquals(tgs, tgt.getServicePrincipal());
        // Lookups by server name and by login options return the stored object itself, not a copy.
        assertSame(tgt, cache.getCredential(tgs));
        assertSame(tgt, cache.findCredential(new LoginOptions(), tgs));
        Credentials creds = cache.getDefaultCredentials();
        assertEquals(alice, creds.getClient());
        assertEquals(tgs, creds.getServer());
        cache.save();

        ByteArrayOutputStream again = new ByteArrayOutputStream();
        // With a null principal, the principal is taken from the stream's contents.
        FileCCache read = new FileCCache(null, new ByteArrayInputStream(saved.toByteArray()), again);
        Credential back = read.getTgt();
        assertEquals(alice, read.getPrincipal());
        assertEquals(tgt.getClientPrincipal(), back.getClientPrincipal());
        assertArrayEquals(tgt.key.getBytes(), back.key.getBytes());
        assertArrayEquals(tgt.flags.bits, back.flags.bits);
        assertArrayEquals(tgt.ticket.asn1Encode(), back.ticket.asn1Encode());
        assertEquals(tgt.authTime, back.authTime);
        assertEquals(tgt.endTime, back.endTime);
        // The fast_avail config entry must survive the save and read.
        assertArrayEquals(cache.getConfigEntry("fast_avail").getData(), read.getConfigEntry("fast_avail").getData());
        read.save();
        // Saving what was read must reproduce the first save exactly.
        assertArrayEquals(saved.toByteArray(), again.toByteArray());
    }

    @Test
    void nullStreamsAndOtherVersionsAreRefused() {
        // Each null stream is rejected, and so is a null output stream given alongside a valid
        // input stream.
        assertThrows(IllegalArgumentException.class, () -> new FileCCache(null, (InputStream) null));
        assertThrows(IllegalArgumentException.class, () -> new FileCCache(null, (OutputStream) null));
        assertThrows(IllegalArgumentException.class,
                () -> new FileCCache(null, new FileInputStream(CCACHE), null));
        // Two bytes the reader does not accept as a cache header end in IOException.
        assertThrows(IOException.class, () -> new FileCCache(null, new ByteArrayInputStream(new byte[] { 5, 2 })));
    }
}
