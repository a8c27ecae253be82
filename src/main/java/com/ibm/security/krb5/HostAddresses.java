/*
 * Holds the host address list of a ticket. The list is built from an array, decoded from a DER
 * SEQUENCE OF HostAddress, or gathered from the local host's names, and can be encoded back to
 * DER. The array is copied on the way in and on the way out, so callers cannot change the stored
 * list.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The addresses of a ticket (RFC 4120 section 5.2.5): HostAddresses ::= SEQUENCE OF HostAddress.
 */
public class HostAddresses {

    private final HostAddress[] addresses;

    public HostAddresses(HostAddress[] addresses) {
        this.addresses = addresses.clone();
    }

    /** Decodes the HostAddresses that come next in the stream. */
    public HostAddresses(DerInputStream der) throws IOException {
        DerInputStream in = der.getSequenceData();
        List<HostAddress> list = new ArrayList<>();
        // Reads HostAddress entries until the content of the sequence is used up; an empty
        // sequence gives an empty array.
        while (in.available() > 0) {
            list.add(new HostAddress(in));
        }
        this.addresses = list.toArray(new HostAddress[0]);
    }

    /** Returns the addresses of the local host. */
    public static HostAddresses getLocalAddresses() throws IOException {
        // Resolves the local host name to every address it maps to, so a host with several
        // addresses gets one entry for each; a failed lookup throws an IOException.
        InetAddress[] hosts = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
        HostAddress[] addresses = new HostAddress[hosts.length];
        for (int i = 0; i < hosts.length; i++) {
            addresses[i] = new HostAddress(hosts[i]);
        }
        return new HostAddresses(addresses);
    }

    public HostAddress[] getAddresses() {
        return addresses.clone();
    }

    public byte[] asn1Encode() {
        DerOutputStream out = new DerOutputStream();
        for (HostAddress address : addresses) {
            // Entries are written in array order inside one SEQUENCE.
            out.writeBytes(address.asn1Encode());
        }
        return new DerValue(DerValue.tag_Sequence, out.toByteArray()).toByteArray();
    }
}
