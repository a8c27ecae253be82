/*
 * Stand-in for com.ibm.security.util.DerOutputStream of the maker's runtime, which no registry serves:
 * writes DER values (X.690) one after the other.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

public class DerOutputStream extends ByteArrayOutputStream {

    /** Writes a value of the given tag over the given contents octets. */
    public void write(byte tag, byte[] contents) {
        writeBytes(new DerValue(tag, contents).toByteArray());
    }

    /** Writes a value of the given tag over what the other stream holds, e.g. an explicit tag around it. */
    public void write(byte tag, DerOutputStream contents) {
        write(tag, contents.toByteArray());
    }

    /** Writes an explicit context-specific tag [number] (X.690 8.14) around the encoding of a value. */
    public void putExplicit(int number, byte[] encoding) {
        write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) number), encoding);
    }

    /** Writes an explicit context-specific tag [number] around what the other stream holds, then empties that stream. */
    public void putExplicit(int number, DerOutputStream value) {
        putExplicit(number, value.toByteArray());
        value.reset();
    }

    public void putDerValue(DerValue value) {
        writeBytes(value.toByteArray());
    }

    public void putSequence(DerValue[] values) {
        DerOutputStream items = new DerOutputStream();
        for (DerValue value : values) {
            items.putDerValue(value);
        }
        write(DerValue.tag_Sequence, items);
    }

    public void putInteger(BigInteger value) {
        write(DerValue.tag_Integer, value.toByteArray());
    }

    public void putInteger(int value) {
        putInteger(BigInteger.valueOf(value));
    }

    public void putEnumerated(BigInteger value) {
        write(DerValue.tag_Enumerated, value.toByteArray());
    }

    public void putOID(ObjectIdentifier oid) {
        write(DerValue.tag_ObjectId, oid.encode());
    }

    public void putOctetString(byte[] value) {
        write(DerValue.tag_OctetString, value);
    }

    public void putGeneralString(String value) {
        write(DerValue.tag_GeneralString, value.getBytes(StandardCharsets.UTF_8));
    }

    public void putGeneralizedTime(String value) {
        write(DerValue.tag_GeneralizedTime, value.getBytes(StandardCharsets.US_ASCII));
    }

    /** Writes a BIT STRING of whole bytes, the first bit in the high bit of the first byte. */
    public void putBitString(byte[] bits) {
        byte[] contents = new byte[bits.length + 1];
        System.arraycopy(bits, 0, contents, 1, bits.length);
        write(DerValue.tag_BitString, contents);
    }
}
