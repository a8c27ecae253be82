/*
 * Stand-in for com.ibm.security.util.DerInputStream of the maker's runtime, which no registry serves:
 * reads DER values (X.690) one after the other from bytes, checking the tag of each.
 */
package com.ibm.security.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class DerInputStream {

    private final ByteArrayInputStream in;

    public DerInputStream(byte[] data) {
        in = new ByteArrayInputStream(data);
    }

    /** Returns the number of bytes not yet read. */
    public int available() {
        return in.available();
    }

    /** Returns the tag of the next value without reading it, or -1 at the end. */
    public int peekByte() {
        in.mark(1);
        int b = in.read();
        in.reset();
        return b;
    }

    public DerValue getDerValue() throws IOException {
        return new DerValue(in);
    }

    private byte[] get(byte tag) throws IOException {
        DerValue value = getDerValue();
        if (value.getTag() != tag) {
            throw new IOException("DER tag " + tag + " expected, found " + value.getTag());
        }
        return value.getDataBytes();
    }

    /** Reads a SEQUENCE and returns a stream over the values in it. */
    public DerInputStream getSequenceData() throws IOException {
        return new DerInputStream(get(DerValue.tag_Sequence));
    }

    /**
     * Reads an explicit context-specific tag [number] (X.690 8.14) and returns a stream over the value in it.
     * When the next value has another tag, reads nothing: returns null for an optional field, else throws.
     */
    public DerInputStream getExplicit(int number, boolean optional) throws IOException {
        if (peekByte() == (0xA0 | number)) {
            return getDerValue().getData();
        }
        if (optional) {
            return null;
        }
        throw new IOException("DER field [" + number + "] expected");
    }

    /** Reads a SEQUENCE and returns the values in it. */
    public DerValue[] getSequence(int expected) throws IOException {
        DerInputStream items = new DerInputStream(get(DerValue.tag_Sequence));
        List<DerValue> values = new ArrayList<>(expected);
        while (items.available() > 0) {
            values.add(items.getDerValue());
        }
        return values.toArray(new DerValue[0]);
    }

    public BigInteger getBigInteger() throws IOException {
        return number(get(DerValue.tag_Integer));
    }

    public int getInteger() throws IOException {
        BigInteger value = getBigInteger();
        if (value.bitLength() > 31) {
            throw new IOException("INTEGER out of range: " + value);
        }
        return value.intValue();
    }

    public BigInteger getEnumerated() throws IOException {
        return number(get(DerValue.tag_Enumerated));
    }

    private static BigInteger number(byte[] contents) throws IOException {
        if (contents.length == 0) {
            throw new IOException("Empty INTEGER");
        }
        return new BigInteger(contents);
    }

    public ObjectIdentifier getOID() throws IOException {
        return new ObjectIdentifier(get(DerValue.tag_ObjectId));
    }

    public byte[] getOctetString() throws IOException {
        return get(DerValue.tag_OctetString);
    }

    public String getGeneralString() throws IOException {
        return new String(get(DerValue.tag_GeneralString), StandardCharsets.UTF_8);
    }

    public String getGeneralizedTime() throws IOException {
        return new String(get(DerValue.tag_GeneralizedTime), StandardCharsets.US_ASCII);
    }

    /** Reads a BIT STRING and returns its bits, the first bit in the high bit of the first byte. */
    public byte[] getBitString() throws IOException {
        byte[] contents = get(DerValue.tag_BitString);
        if (contents.length == 0) {
            throw new IOException("BIT STRING without its unused-bits octet");
        }
        byte[] bits = new byte[contents.length - 1];
        System.arraycopy(contents, 1, bits, 0, bits.length);
        return bits;
    }
}
