/*
 * Replaces, inside a privileged action, a Kerberos ticket in a Subject's private credentials with
 * a newly acquired one. run() walks the credential set under its lock, removes and destroys each
 * ticket that has the same client and server and an end time no later than the new ticket's, then
 * adds the new ticket. A read-only subject is left unchanged.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;

import java.security.PrivilegedAction;
import java.util.Iterator;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;

/**
 * Replaces the old kerberos ticket with an acquired one in a privileged
 * environment.
 */
class KerberosTicketReplacer  implements PrivilegedAction<Subject> {

    final Subject subject;
    final KerberosTicket ticket;
    final Krb5Context context;

    private final static String STR[];
    static {
        String s[] = {
            "^)sY]&ohC<?)TW4",  // 0
	    "zELW)}0/~dup=I~X|s _hM)Y_pBG+_Vhep>L?)", // 1
        };
        // The strings are stored XOR-masked with a five character key.
        char key[] = {43, 125, 1, 14, 79};
        for (int i = 0; i < s.length; i++) {
            char chars[] = s[i].toCharArray();
            // j % 5 cycles the key, so the sixth character is masked with key[0] again.
            for (int j = 0; j < chars.length; j++)
                chars[j] ^= key[j % 5];
            s[i] = new String(chars).intern();
        }
        STR = s;
    }

    KerberosTicketReplacer(Krb5Context context, Subject subject, KerberosTicket ticket) {
        this.context = context;
        this.subject = subject;
        this.ticket = ticket;
    }

    @Override
    public Subject run() {
        Set credentials = subject.getPrivateCredentials();
        KerberosTicket old;
        // Holding the set's lock keeps the iteration and the later add consistent with other code
        // locking the same set.
        synchronized (credentials) {
            Iterator iter = credentials.iterator();
            while (iter.hasNext()) {
                Object credential = iter.next();
                if (credential instanceof KerberosTicket) {
                    old = (KerberosTicket)credential;
                    // An old ticket ending at the same moment as the new one is replaced; one
                    // ending later is kept.
                    if (old.getClient().equals(ticket.getClient())
                        && old.getServer().equals(ticket.getServer())
                        && old.getEndTime().getTime() <= ticket.getEndTime().getTime()) {

                        // A read-only subject keeps its old tickets.
                        if (subject.isReadOnly())
                            continue;
                        // Removing through the iterator avoids a ConcurrentModificationException
                        // during the loop.
                        iter.remove();
                        try {
                            old.destroy();
                         } catch (javax.security.auth.DestroyFailedException e) {
                            Krb5Context.getDebug().out(Debug.OPTS_CAT_CREDENTIAL, STR[0] + e);
                         }
                         Krb5Context.getDebug().out(Debug.OPTS_CAT_CREDENTIAL, STR[1]);
                     }
               }
            }
            // The new ticket is added even when no old ticket matched.
            if (!subject.isReadOnly())
                subject.getPrivateCredentials().add(ticket);
        }
        return null;
    }
}
