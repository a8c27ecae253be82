/*
 * Turns an InetAddress or a decoded DER structure into an address type plus raw address bytes. It
 * encodes them back as a SEQUENCE of the [0] type and [1] octets, and equality and hashing use
 * both parts.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * A host address (RFC 4120 section 5.2.5):
 * <pre>
 * HostAddress ::= SEQUENCE  {
 *         addr-type       [0] Int32,
 *         address         [1] OCTET STRING
 * }
 * </pre>
 * of type 2 (IPv4) or 24 (IPv6).
 */
public class HostAddress {

    public final int addrType;

    public final byte[] address;

    public HostAddress(InetAddress host) {
        // Any address that is not an Inet6Address counts as IPv4, type 2; getAddress gives 4 bytes
        // for IPv4 and 16 for IPv6.
        this.addrType = host instanceof Inet6Address ? 24 : 2;
        this.address = host.getAddress();
    }

    /** Decodes the HostAddress that comes next in the stream. */
    public HostAddress(DerInputStream der) throws IOException {
        DerInputStream in = der.getSequenceData();
        // The decoded type is kept as read, so types other than 2 and 24 pass through unchanged.
        this.addrType = in.getExplicit(0, false).getInteger();
        this.address = in.getExplicit(1, false).getOctetString();
    }

    public byte[] asn1Encode() {
        DerOutputStream out = new DerOutputStream();
        DerOutputStream temp = new DerOutputStream();
        temp.putInteger(addrType);
        out.putExplicit(0, temp);
        temp.putOctetString(address);
        out.putExplicit(1, temp);
        return new DerValue(DerValue.tag_Sequence, out.toByteArray()).toByteArray();
    }

    @Override
    public boolean equals(Object other) {
        // Compares byte contents, so two separately decoded copies of one address are equal.
        return other instanceof HostAddress && addrType == ((HostAddress) other).addrType
                && Arrays.equals(address, ((HostAddress) other).address);
    }

    @Override
    public int hashCode() {
        return addrType * 31 + Arrays.hashCode(address);
    }
}
