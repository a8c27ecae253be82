package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;

/**
 * A credential of a credential cache, as MIT's cache files hold it: the
 * client and service, the session key, the times, the ticket flags, the
 * client addresses and the ticket.
 */
public class Credential {

    PrincipalName clientName;
    PrincipalName serviceName;
    EncryptionKey key;
    KerberosTime authTime;
    KerberosTime startTime;
    KerberosTime endTime;
    KerberosTime renewTill;
    boolean[] flags;
    HostAddresses caddr;
    Ticket ticket;

    public Credential(PrincipalName clientName, PrincipalName serviceName, EncryptionKey key,
            KerberosTime authTime, KerberosTime startTime, KerberosTime endTime, KerberosTime renewTill,
            boolean[] flags, HostAddresses caddr, Ticket ticket) {
        this.clientName = clientName;
        this.serviceName = serviceName;
        this.key = key;
        this.authTime = authTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.renewTill = renewTill;
        this.flags = flags;
        this.caddr = caddr;
        this.ticket = ticket;
    }

    /** Returns the credentials this credential holds. */
    public Credentials toCredentials() {
        return new Credentials(ticket, clientName, serviceName, key, flags, authTime, startTime, endTime,
                renewTill, caddr);
    }
}
