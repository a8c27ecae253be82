/*
 * Holds one set of Kerberos credentials as decoded from a KDC reply, with a getter for each field
 * and an optional linked proxy. Every field except the proxy is final and set once. Objects and
 * arrays are stored and returned as given, so a caller that changes the flags array changes what
 * this object reports. setProxy returns this object, so the call can be chained after
 * construction.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;

/**
 * Kerberos credentials: a ticket, its session key, and what the KDC told of
 * them in the encrypted part of its reply (RFC 4120 section 5.4.2).
 */
public class Credentials {

    private final Ticket ticket;
    private final PrincipalName client;
    private final PrincipalName server;
    private final EncryptionKey sessionKey;
    private final boolean[] flags;
    private final KerberosTime authTime;
    private final KerberosTime startTime;
    private final KerberosTime endTime;
    private final KerberosTime renewTill;
    private final HostAddresses cAddr;

    // The credentials of a client for the owner of the cache that these came from.
    private Credentials proxy;

    public Credentials(Ticket ticket, PrincipalName client, PrincipalName server, EncryptionKey sessionKey,
            boolean[] flags, KerberosTime authTime, KerberosTime startTime, KerberosTime endTime,
            KerberosTime renewTill, HostAddresses cAddr) {
        this.ticket = ticket;
        this.client = client;
        this.server = server;
        this.sessionKey = sessionKey;
        this.flags = flags;
        this.authTime = authTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.renewTill = renewTill;
        this.cAddr = cAddr;
    }

    public Ticket getTicket() {
        return ticket;
    }

    public PrincipalName getClient() {
        return client;
    }

    public PrincipalName getServer() {
        return server;
    }

    public EncryptionKey getSessionKey() {
        return sessionKey;
    }

    /** Returns the ticket flags (RFC 4120 section 5.3), flag 0 first. */
    public boolean[] getFlags() {
        // Index i is bit i of the TicketFlags bit string as KrbAsRep unpacks it, starting from the
        // most significant bit of the first byte; for example, index 1 is forwardable.
        return flags;
    }

    public KerberosTime getAuthTime() {
        return authTime;
    }

    /** Returns the start time, or null when the ticket is valid from its authentication time. */
    public KerberosTime getStartTime() {
        return startTime;
    }

    public KerberosTime getEndTime() {
        return endTime;
    }

    public KerberosTime getRenewTill() {
        // Null when the reply had no renew-till field.
        return renewTill;
    }

    public HostAddresses getClientAddresses() {
        // Null when the reply had no caddr field.
        return cAddr;
    }

    /** Attaches the credentials of a client for the owner of these, and returns these. */
    public Credentials setProxy(Credentials proxy) {
        // Replaces any proxy set before.
        this.proxy = proxy;
        return this;
    }
}
