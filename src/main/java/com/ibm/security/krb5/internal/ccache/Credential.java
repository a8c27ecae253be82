/*
 * Keeps one cached credential in package-visible fields so other classes of the package can read
 * and set them directly. The constructor wraps the flag array in TicketFlags, and toCredentials
 * turns the fields back into the library's Credentials. The getter pairs return the same field
 * under two names.
 */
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
    // the service under FileCCache's name: the same object as serviceName
    PrincipalName serverName;
    EncryptionKey key;
    KerberosTime authTime;
    KerberosTime startTime;
    KerberosTime endTime;
    KerberosTime renewTill;
    TicketFlags flags;
    HostAddresses caddr;
    Ticket ticket;
    // the ticket is encrypted in the session key of the second ticket (user-to-user)
    boolean isEncInSKey;
    Ticket secondTicket;

    public Credential(PrincipalName clientName, PrincipalName serviceName, EncryptionKey key,
            KerberosTime authTime, KerberosTime startTime, KerberosTime endTime, KerberosTime renewTill,
            boolean[] flags, HostAddresses caddr, Ticket ticket) {
        this.clientName = clientName;
        // The chained assignment makes serviceName and serverName the same object, so replacing
        // one field later does not update the other.
        this.serviceName = serverName = serviceName;
        this.key = key;
        this.authTime = authTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.renewTill = renewTill;
        // TicketFlags keeps the array itself, so later changes to the caller's array show up in
        // these flags and in toCredentials.
        this.flags = new TicketFlags(flags);
        this.caddr = caddr;
        this.ticket = ticket;
    }

    /** Returns the credentials this credential holds. */
    public Credentials toCredentials() {
        return new Credentials(ticket, clientName, serviceName, key, flags.bits, authTime, startTime, endTime,
                renewTill, caddr);
    }

    public PrincipalName getClientName() {
        return clientName;
    }

    public PrincipalName getClientPrincipal() {
        return clientName;
    }

    public PrincipalName getServiceName() {
        return serviceName;
    }

    public PrincipalName getServicePrincipal() {
        return serviceName;
    }
}
