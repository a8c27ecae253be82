/*
 * Writes the records CCacheInputStream reads, field for field in the same order. The version
 * passed to KerberosOutputStream chooses the 0x0503 or 0x0504 layout. A file is written with
 * writeHeader once, then writeCredential or writeConfigEntry for each record.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.util.KerberosOutputStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a credential cache file of MIT's format, version 0x0503 (the default) or 0x0504, big-endian.
 */
public class CCacheOutputStream extends KerberosOutputStream {

    public CCacheOutputStream(OutputStream stream) {
        super(stream);
    }

    public CCacheOutputStream(OutputStream stream, int version) {
        super(stream, version);
    }

    /** Writes the head of the file: the version, the header of 0x0504 (no tags) and the default principal. */
    public void writeHeader(PrincipalName principal) throws IOException {
        writeShort(version);
        // A 0x0504 header length of 0 means an empty tag list, which the reader's skip passes
        // over.
        if (version == 0x0504)
            writeShort(0);
        writeName(principal);
    }

    /** Writes the head of the file, as writeHeader does. */
    public void writePrincipal(PrincipalName principal) throws IOException {
        writeHeader(principal);
    }

    /** Writes a credential; it has no authorization data. */
    public void writeCredential(Credential cred) throws IOException, Asn1Exception {
        writeName(cred.clientName);
        writeName(cred.serviceName);
        writeShort(cred.key.getEType());
        // Version 0x0503 repeats the enctype, as the reader expects.
        if (version == 0x0503)
            writeShort(cred.key.getEType());
        writeData(cred.key.getBytes());
        writeTime(cred.authTime);
        writeTime(cred.startTime);
        writeTime(cred.endTime);
        writeTime(cred.renewTill);
        writeByte(cred.isEncInSKey ? 1 : 0);
        int bits = 0;
        // flags[i] goes to bit 0x80000000 >>> i, so flags[0] is the top bit; flags past index 31
        // are not written.
        for (int i = 0; i < 32 && i < cred.flags.bits.length; i++)
            if (cred.flags.bits[i])
                bits |= 0x80000000 >>> i;
        writeInt(bits);
        HostAddress[] addresses = cred.caddr == null ? new HostAddress[0] : cred.caddr.getAddresses();
        writeInt(addresses.length);
        for (HostAddress address : addresses) {
            // Writes addrType and address as stored; the reader discards the type.
            writeShort(address.addrType);
            writeData(address.address);
        }
        // The authorization data count is always zero.
        writeInt(0);
        writeData(cred.ticket.asn1Encode());
        // A missing second ticket is written as zero-length data, which the reader takes as no
        // second ticket.
        writeData(cred.secondTicket == null ? new byte[0] : cred.secondTicket.asn1Encode());
    }

    /** Writes a configuration entry as MIT does: a credential of the client for krb5_ccache_conf_data. */
    public void writeConfigEntry(PrincipalName client, CacheConfigEntry entry) throws IOException {
        writeName(client);
        writeInt(1); // NT-PRINCIPAL
        // The server name has 2 or 3 components in realm X-CACHECONF:, the shape the reader turns
        // back into a CacheConfigEntry.
        writeInt(entry.principal == null ? 2 : 3);
        writeString("X-CACHECONF:");
        writeString("krb5_ccache_conf_data");
        writeString(entry.getName());
        if (entry.principal != null)
            writeString(entry.principal);
        // The rest is an empty credential: enctype 0 (twice for 0x0503), an empty key, four zero
        // times, no flags, addresses or authorization data, the entry's data as the ticket and an
        // empty second ticket.
        writeShort(0);
        if (version == 0x0503)
            writeShort(0);
        writeInt(0);
        for (int i = 0; i < 4; i++)
            writeInt(0);
        writeByte(0);
        writeInt(0);
        writeInt(0);
        writeInt(0);
        writeData(entry.getData());
        writeInt(0);
    }

    private void writeName(PrincipalName name) throws IOException {
        String[] names = name.getNameStrings();
        // Same order as readPrincipal: type, component count, realm, components.
        writeInt(name.getNameType());
        writeInt(names.length);
        writeString(name.getRealmString());
        for (String component : names)
            writeString(component);
    }

    private void writeTime(KerberosTime time) throws IOException {
        // Milliseconds are truncated to seconds, and null becomes 0, which the reader maps back to
        // null. The cast keeps the low 32 bits, so 3000000000 s is written as a negative int and
        // still read back as 3000000000, because the reader treats it as unsigned.
        writeInt(time == null ? 0 : (int) (time.getTime() / 1000));
    }

    private void writeData(byte[] data) throws IOException {
        // An int length, then the bytes, which is the layout the reader's readData takes apart.
        writeInt(data.length);
        write(data);
    }
}
