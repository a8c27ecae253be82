/*
 * Writes the field layouts that the matching input stream reads: big-endian 16- and 32-bit
 * integers, single bytes, and strings as a 32-bit byte count followed by their bytes. The charset
 * for those bytes is chosen once per class by the static initializer. writeString goes through
 * writeInt and then writeInt32, so every count is written in network byte order. Output stays in
 * the BufferedOutputStream buffer until it is flushed or the buffer fills.
 */
package com.ibm.security.krb5.internal.util;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class KerberosOutputStream extends BufferedOutputStream {
    private static Charset charset = Charset.defaultCharset();
    /**
     * Defaults to 0x0503; the two-argument constructor replaces it.
     */
    protected int version = 0x0503;

    static {
        // Pick the charset used for strings
        String key = xorEncodeString(xorEncodeChars(""));
        try {
        // The charset name depends on a system property and on Krb5PlatformCheck.isSupported(). A
        // name that Charset.forName rejects falls to the catch below.
        if (System.getProperty(key).equals(xorEncodeString(xorEncodeChars("")))) {
            String string = System.getProperty(xorEncodeString(xorEncodeChars("")));
            if (string != null && string.equalsIgnoreCase("")) {
                charset = Charset.forName(xorEncodeString(xorEncodeChars("")));
            } else if (Krb5PlatformCheck.isSupported()) {
                charset = Charset.forName(xorEncodeString(xorEncodeChars("")));
            } else {
                charset = Charset.forName(xorEncodeString(xorEncodeChars("")));
            }
        } else if (Krb5PlatformCheck.isSupported()) {
            charset = Charset.forName(xorEncodeString(xorEncodeChars("")));
        } else {
            charset = Charset.forName(xorEncodeString(xorEncodeChars("")));
        }
        } catch (IllegalArgumentException e) {
            // a blank name keeps the platform default
        }
    }

    public KerberosOutputStream(OutputStream stream) {
        super(stream);
    }

    public KerberosOutputStream(OutputStream stream, int version) {
        super(stream);
        this.version = version;
    }

    public void writeInt(int value) throws IOException {
        this.writeInt32(value);
    }

    public void writeShort(int value) throws IOException {
        this.writeInt16(value);
    }

    public void writeByte(int value) throws IOException {
        // Only the low eight bits are kept, so 0x1FF writes 0xFF.
        this.write(value & 255);
    }

    protected void writeInt32(int value) throws IOException {
        byte[] bytes = new byte[4];
        // Most significant byte goes first: 258 becomes 00 00 01 02, and -2 becomes FF FF FF FE.
        bytes[0] = (byte)(value >>> 24 & 255);
        bytes[1] = (byte)(value >>> 16 & 255);
        bytes[2] = (byte)(value >>> 8 & 255);
        bytes[3] = (byte)(value & 255);
        this.write(bytes, 0, 4);
    }

    protected void writeInt16(int value) throws IOException {
        byte[] bytes = new byte[2];
        // Bits above 16 are dropped, so 0x12345 writes 23 45.
        bytes[0] = (byte)((value & 65280) >>> 8 & 255);
        bytes[1] = (byte)(value & 255);
        this.write(bytes, 0, 2);
    }

    protected void writeString(String string) throws IOException {
        // A null and an empty string both write a zero count with no payload, and the reader
        // returns null for either.
        if (string == null) {
            this.writeInt(0);
            return;
        }
        // The count is the encoded byte length, not the char count, so it differs for multibyte
        // charsets.
        byte[] bytes = string.getBytes(charset);
        this.writeInt(bytes.length);
        if (bytes.length > 0) {
            this.write(bytes);
        }
    }

    /**
     * Only a one-character string gets this extra XOR with 0x2a; other lengths pass through
     * unchanged.
     */
    private static char[] xorEncodeChars(String string) {
        char[] chars = string.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x2a;
        }
        return chars;
    }

    /**
     * XORs each char with a key chosen by index modulo 5 (28, 43, 40, 41, 42), then interns the
     * result. For example, index 6 gives 6 % 5 = 1 and uses key 43.
     */
    private static String xorEncodeString(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 28;
                    break;
                case 1:
                    key = 43;
                    break;
                case 2:
                    key = 40;
                    break;
                case 3:
                    key = 41;
                    break;
                default:
                    key = 42;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
