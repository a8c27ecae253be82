/*
 * Stand-in for com.ibm.security.util.DerValue of the maker's runtime, which no registry serves:
 * one DER-encoded value (X.690), its tag and its contents octets. Tags of the low-tag-number form only,
 * definite lengths only, as Kerberos (RFC 4120 section 5) and SPNEGO use them.
 */
package com.ibm.security.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class DerValue {

    public static final byte tag_Integer = 0x02;
    public static final byte tag_BitString = 0x03;
    public static final byte tag_OctetString = 0x04;
    public static final byte tag_ObjectId = 0x06;
    public static final byte tag_Enumerated = 0x0A;
    public static final byte tag_GeneralizedTime = 0x18;
    public static final byte tag_GeneralString = 0x1B;
    public static final byte tag_Sequence = 0x30;

    public static final byte TAG_APPLICATION = (byte) 0x40;
    public static final byte TAG_CONTEXT = (byte) 0x80;

    private final byte tag;
    private final byte[] contents;

    public DerValue(byte tag, byte[] contents) {
        this.tag = tag;
        this.contents = contents.clone();
    }

    /** Decodes the one value that the bytes hold. */
    public DerValue(byte[] encoding) throws IOException {
        this(new ByteArrayInputStream(encoding), encoding.length);
    }

    /** Reads one value from the stream. */
    public DerValue(InputStream in) throws IOException {
        this(in, -1);
    }

    private DerValue(InputStream in, int total) throws IOException {
        int t = in.read();
        if (t < 0) {
            throw new EOFException("DER value expected");
        }
        if ((t & 0x1f) == 0x1f) {
            throw new IOException("High tag numbers are not supported");
        }
        tag = (byte) t;
        int length = in.read();
        if (length < 0) {
            throw new EOFException("DER length expected");
        }
        if (length > 0x80) {
            int count = length & 0x7f;
            if (count > 3) {
                throw new IOException("DER length too large");
            }
            length = 0;
            for (int i = 0; i < count; i++) {
                int b = in.read();
                if (b < 0) {
                    throw new EOFException("DER length expected");
                }
                length = (length << 8) | b;
            }
        } else if (length == 0x80) {
            throw new IOException("Indefinite length is not DER");
        }
        contents = in.readNBytes(length);
        if (contents.length != length) {
            throw new EOFException("DER value is " + length + " bytes, only " + contents.length + " left");
        }
        if (total >= 0 && in.available() != 0) {
            throw new IOException("Extra bytes after the DER value");
        }
    }

    /** Returns the identifier octet of a tag: its class, constructed or primitive form, and number. */
    public static byte createTag(byte tagClass, boolean constructed, byte number) {
        return (byte) (tagClass | (constructed ? 0x20 : 0) | number);
    }

    public byte getTag() {
        return tag;
    }

    /** Returns a stream over the contents octets: the values inside a constructed one. */
    public DerInputStream getData() {
        return new DerInputStream(contents);
    }

    /** Returns the contents octets. */
    public byte[] getDataBytes() {
        return contents.clone();
    }

    /** Returns the whole encoding: tag, length and contents. */
    public byte[] toByteArray() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int n = contents.length;
        if (n < 0x80) {
            out.write(n);
        } else {
            int count = n > 0xffff ? 3 : n > 0xff ? 2 : 1;
            out.write(0x80 | count);
            for (int i = count - 1; i >= 0; i--) {
                out.write(n >>> (8 * i));
            }
        }
        out.write(contents, 0, n);
        return out.toByteArray();
    }
}
