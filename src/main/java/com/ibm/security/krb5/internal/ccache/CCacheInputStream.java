/*
 * Parses the binary cache file into the objects CCache.load asks for: readVersion, then
 * readPrincipal for the default principal, then readEntry once per record. Primitive reads come
 * from KerberosInputStream, and readText and readData turn its null results into empty values.
 * Each record is read in full before it is classed as a credential or a configuration entry, so
 * the stream is left at the start of the next record.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.util.KerberosInputStream;
import com.ibm.security.util.DerInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

/**
 * Reads a credential cache file of MIT's format, version 0x0503 or 0x0504, big-endian: the version,
 * the header (0x0504), the default principal, then credentials to the end of the file.
 */
public class CCacheInputStream extends KerberosInputStream {

    public CCacheInputStream(InputStream stream) {
        super(stream);
    }

    /** Reads the version of the file and, in version 0x0504, its header (tags the cache does not keep). */
    int readVersion() throws IOException {
        // Version 0x0504 is followed by a header whose length is a short, and its bytes are
        // skipped unread. Any version other than 0x0503 or 0x0504 goes to I18NException with the
        // key krb5.ccache.version.
        int version = readStoredShort();
        if (version == 0x0504)
            skipNBytes(readShort());
        else if (version != 0x0503)
            I18NException.throwIOException("krb5.ccache.version");
        return version;
    }

    /** Reads a principal: name type, count of components, realm, components. */
    PrincipalName readPrincipal() throws IOException, KrbException {
        int type = readInt();
        // The component count comes before the realm in the file, so the array is sized first and
        // filled after the realm; a negative count makes the allocation throw
        // NegativeArraySizeException.
        String[] names = new String[readInt()];
        Realm realm = new Realm(readText());
        for (int i = 0; i < names.length; i++)
            names[i] = readText();
        return new PrincipalName(type, names, realm);
    }

    /**
     * Reads the next credential of the file: a Credential, or a CacheConfigEntry for a credential
     * of the service krb5_ccache_conf_data/name[/principal]@X-CACHECONF: (its ticket is the value).
     * Authorization data is read and not kept.
     */
    Object readEntry() throws IOException, KrbException {
        PrincipalName client = readPrincipal();
        PrincipalName server = readPrincipal();
        int etype = readShort();
        // The second copy is discarded; the first builds the key.
        if (lastValue == 0x0503)
            readShort(); // version 0x0503 stores the enctype twice
        byte[] keyValue = readData();
        KerberosTime authTime = readTime();
        KerberosTime startTime = readTime();
        KerberosTime endTime = readTime();
        KerberosTime renewTill = readTime();
        // isEncInSKey is one byte, and any nonzero value counts as true.
        boolean isEncInSKey = read() != 0;
        int bits = readInt();
        HostAddress[] addresses = new HostAddress[readInt()];
        for (int i = 0; i < addresses.length; i++) {
            readShort(); // the type of an IPv4 (2) or IPv6 (24) address follows from its length
            // InetAddress.getByAddress accepts only 4 or 16 bytes and throws UnknownHostException,
            // an IOException, for other lengths.
            addresses[i] = new HostAddress(InetAddress.getByAddress(readData()));
        }
        // Authorization data is a count followed by a type and data per item; all of it is read
        // only to advance the stream. A count of zero or less reads nothing.
        for (int i = readInt(); i > 0; i--) {
            readShort();
            readData();
        }
        byte[] ticket = readData();
        byte[] secondTicket = readData();

        String[] names = server.getNameStrings();
        // This check runs after the whole record is read, so the stream is at the next record
        // either way. names[1] is the entry name, an optional names[2] its principal, and the
        // ticket bytes its value.
        if (server.getRealmString().equals("X-CACHECONF:") && names[0].equals("krb5_ccache_conf_data"))
            return new CacheConfigEntry(names[1], names.length > 2 ? names[2] : null, ticket);

        // Flag 0 is the most significant bit: bits 0x40000000 sets only flags[1], matching the
        // writer's packing.
        boolean[] flags = new boolean[32];
        for (int i = 0; i < flags.length; i++)
            flags[i] = (bits & (0x80000000 >>> i)) != 0;
        // An empty address list gives null HostAddresses. The ticket bytes are decoded as a
        // Ticket, so a record with bad ticket DER fails here.
        Credential cred = new Credential(client, server, new EncryptionKey(etype, keyValue), authTime, startTime,
                endTime, renewTill, flags, addresses.length == 0 ? null : new HostAddresses(addresses),
                new Ticket(new DerInputStream(ticket)));
        cred.isEncInSKey = isEncInSKey;
        // A zero-length second ticket, which the writer emits when there is none, leaves
        // secondTicket unset.
        if (secondTicket.length > 0)
            cred.secondTicket = new Ticket(new DerInputStream(secondTicket));
        return cred;
    }

    /** Reads a time in seconds; 0 (not set) gives null. */
    private KerberosTime readTime() throws IOException {
        // The 32 bits are taken as unsigned seconds: 0xFFFFFFFF gives 4294967295 s, not -1, before
        // scaling by 1000 to milliseconds.
        long seconds = readInt() & 0xffffffffL;
        return seconds == 0 ? null : new KerberosTime(seconds * 1000);
    }

    private String readText() throws IOException {
        String text = readString();
        // An absent string becomes empty, so realm and components are never null.
        return text == null ? "" : text;
    }

    private byte[] readData() throws IOException {
        byte[] data = readLengthPrefixedBytes();
        // Null data becomes an empty array, so callers can test the length instead of null.
        return data == null ? new byte[0] : data;
    }
}
