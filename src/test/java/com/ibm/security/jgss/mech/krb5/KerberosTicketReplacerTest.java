/*
 * Checks that KerberosTicketReplacer, run through AccessController.doPrivileged, swaps a fresh
 * ticket into a Subject's private credentials in place of an older ticket for the same server.
 * Tickets for other servers and tickets that end later are left alone. Once the Subject is
 * read-only, nothing is changed.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.AccessController;
import java.util.Date;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;

import org.junit.jupiter.api.Test;

class KerberosTicketReplacerTest {

    /**
     * Builds a ticket for alice with a 16-byte zero key of etype 17 and every time at the epoch
     * except the end time, so only the server and the end time differ between tickets.
     */
    private static KerberosTicket ticket(String server, long end) {
        return new KerberosTicket(new byte[] { 1 }, new KerberosPrincipal("alice@JGSS.TEST"),
                new KerberosPrincipal(server), new byte[16], 17, null, new Date(0), new Date(0),
                new Date(end), null, null);
    }

    @Test
    @SuppressWarnings("removal")
    void replacesTheOlderTicketOfTheSameServer() {
        KerberosTicket older = ticket("host/localhost@JGSS.TEST", 1000);
        KerberosTicket other = ticket("krbtgt/JGSS.TEST@JGSS.TEST", 1000);
        KerberosTicket fresh = ticket("host/localhost@JGSS.TEST", 2000);
        // later ends after fresh, so it must survive; only older, same server with an earlier end,
        // is replaced.
        KerberosTicket later = ticket("host/localhost@JGSS.TEST", 3000);
        Subject subject = new Subject();
        subject.getPrivateCredentials().add(older);
        subject.getPrivateCredentials().add(other);
        subject.getPrivateCredentials().add(later);

        AccessController.doPrivileged(new KerberosTicketReplacer(null, subject, fresh));

        Set<Object> held = subject.getPrivateCredentials();
        // held is the Subject's own credential set, so it shows the change: older is removed and
        // destroyed, while other (another server) and later stay.
        assertEquals(Set.of(other, later, fresh), held);
        assertTrue(older.isDestroyed());
        assertFalse(other.isDestroyed() || later.isDestroyed());

        // a read-only subject keeps its tickets
        subject.setReadOnly();
        // This ticket ends after fresh, yet on a read-only subject the set stays as it was and
        // nothing is destroyed.
        AccessController.doPrivileged(new KerberosTicketReplacer(null, subject, ticket("host/localhost@JGSS.TEST", 4000)));
        assertEquals(Set.of(other, later, fresh), held);
        assertFalse(fresh.isDestroyed());
    }
}
