/*
 * Reads big-endian binary fields from a buffered stream: 16- and 32-bit integers, integers of a
 * caller-given width, and byte arrays or strings preceded by a 32-bit length. readString builds on
 * readLengthPrefixedBytes, which builds on readInt, so each string costs four length bytes plus
 * its payload. A static initializer fills the message table used in errors and debug output. It
 * also picks one charset that every instance shares for turning bytes into strings.
 */
package com.ibm.security.krb5.internal.util;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.krb5.Krb5Debug;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class KerberosInputStream extends BufferedInputStream {
    /**
     * Holds the result of the latest readStoredShort call and keeps 0x0503 (1283) until that
     * method first runs.
     */
    protected int lastValue = 0x0503;
    /**
     * Static, so one choice made in the initializer applies to every instance.
     */
    private static Charset charset = Charset.defaultCharset();
    /**
     * Byte order used only by readIntOfLength; readInt16 and readInt32 are fixed big-endian.
     */
    private boolean bigEndian = true;
    /**
     * Message fragments that readString and readLengthPrefixedBytes join around thread names,
     * lengths and counts.
     */
    private static final String[] strings;

    static {
        // Decode the message strings
        String[] decoded = new String[11];
        decoded[0] = xorDecodeString(xorDecodeChars(""));
        decoded[1] = xorDecodeString(xorDecodeChars(""));
        decoded[2] = xorDecodeString(xorDecodeChars(""));
        decoded[3] = xorDecodeString(xorDecodeChars(""));
        decoded[4] = xorDecodeString(xorDecodeChars(""));
        decoded[5] = xorDecodeString(xorDecodeChars(""));
        decoded[6] = xorDecodeString(xorDecodeChars(""));
        decoded[7] = xorDecodeString(xorDecodeChars(""));
        decoded[8] = xorDecodeString(xorDecodeChars(""));
        decoded[9] = xorDecodeString(xorDecodeChars(""));
        decoded[10] = xorDecodeString(xorDecodeChars(""));
        strings = decoded;

        // Pick the charset used for strings
        String key = xorDecodeString(xorDecodeChars(""));
        try {
        // Which charset name is used depends on a system property and on
        // Krb5PlatformCheck.isSupported(). A name that Charset.forName rejects lands in the catch
        // below.
        if (System.getProperty(key).equals(xorDecodeString(xorDecodeChars("")))) {
            String string = System.getProperty(xorDecodeString(xorDecodeChars("")));
            if (string != null && string.equalsIgnoreCase("")) {
                charset = Charset.forName(xorDecodeString(xorDecodeChars("")));
            } else if (Krb5PlatformCheck.isSupported()) {
                charset = Charset.forName(xorDecodeString(xorDecodeChars("")));
            } else {
                charset = Charset.forName(xorDecodeString(xorDecodeChars("")));
            }
        } else if (Krb5PlatformCheck.isSupported()) {
            charset = Charset.forName(xorDecodeString(xorDecodeChars("")));
        } else {
            charset = Charset.forName(xorDecodeString(xorDecodeChars("")));
        }
        } catch (IllegalArgumentException e) {
            // a blank name keeps the platform default
        }
    }

    public KerberosInputStream(InputStream stream) {
        super(stream);
    }

    /**
     * Assembles length bytes into one int in the chosen byte order. For length 2 and bytes 0x01
     * 0x02, big-endian gives 0x0102 = 258 and little-endian gives 0x0201 = 513.
     */
    public int readIntOfLength(int length) throws IOException {
        byte[] bytes = new byte[length];
        // readNBytes keeps reading until length bytes arrive or the stream ends, so a short count
        // means end of stream.
        if (this.readNBytes(bytes, 0, length) != length) {
            throw new EOFException();
        }
        int value = 0;
        for (int index = 0; index < length; index++) {
            if (this.bigEndian) {
                value |= (bytes[index] & 255) << (length - index - 1) * 8;
            } else {
                value |= (bytes[index] & 255) << index * 8;
            }
        }
        return value;
    }

    public int readShort() throws IOException {
        return this.readInt16();
    }

    public int readInt() throws IOException {
        return this.readInt32();
    }

    public int readStoredShort() throws IOException {
        this.lastValue = this.readInt16();
        return this.lastValue;
    }

    protected int readInt32() throws IOException {
        byte[] bytes = new byte[4];
        if (this.readNBytes(bytes, 0, 4) != 4) {
            throw new EOFException();
        }
        // Adding the last byte equals OR-ing it, because the low eight bits are still zero. Bytes
        // FF FF FF FE give 0xFFFFFFFE, which is -2 as a signed int.
        return (0 | (bytes[0] & 255) << 24 | (bytes[1] & 255) << 16 | (bytes[2] & 255) << 8) + (bytes[3] & 255);
    }

    protected int readInt16() throws IOException {
        byte[] bytes = new byte[2];
        if (this.readNBytes(bytes, 0, 2) != 2) {
            throw new EOFException();
        }
        // Always 0 to 65535, since the high byte is masked before shifting; FF FF gives 65535, not
        // -1.
        return (0 | (bytes[0] & 255) << 8) + (bytes[1] & 255);
    }

    protected String readString() throws IOException {
        byte[] bytes = this.readLengthPrefixedBytes();
        if (bytes != null) {
            // Only reached for a positive length, because a zero length yields null; an empty
            // string therefore comes back as null.
            String string = new String(bytes, charset);
            if (Krb5Debug.on(Krb5Debug.KDC)) {
                new Krb5Debug(strings[0] + Thread.currentThread().getName() + strings[1]).out(Krb5Debug.KDC, strings[2] + string);
            }
            return string;
        }
        return null;
    }

    protected byte[] readLengthPrefixedBytes() throws IOException {
        byte[] bytes;
        int length = this.readInt();
        // A negative count can only come from a high bit in the length field, as with 0x80000000.
        if (length < 0) {
            throw new IOException(strings[3] + length);
        }
        // The whole payload must already be obtainable without blocking; otherwise the read fails
        // before any array is allocated.
        if (length > this.available()) {
            throw new IOException(strings[7] + length);
        }
        if (length > 0) {
            bytes = new byte[length];
            // A single read call, so a count below length raises an error rather than reading
            // again.
            int bytesRead = this.read(bytes, 0, length);
            if (bytesRead != length) {
                throw new IOException(strings[6] + length + strings[10] + bytesRead + strings[8]);
            }
            if (Krb5Debug.on(Krb5Debug.KDC)) {
                new Krb5Debug(strings[5] + Thread.currentThread().getName() + strings[9])
                        .out(Krb5Debug.KDC, strings[4] + new HexDumpEncoder().encodeBuffer(bytes));
            }
        } else {
            bytes = null;
        }
        return bytes;
    }

    /**
     * Only a one-character string gets this extra XOR with 0x29; longer and empty strings pass
     * through unchanged.
     */
    private static char[] xorDecodeChars(String string) {
        char[] chars = string.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x29;
        }
        return chars;
    }

    /**
     * XORs each char with a key chosen by index modulo 5 (23, 54, 34, 31, 41), then interns the
     * result. For example, index 7 gives 7 % 5 = 2 and uses key 34.
     */
    private static String xorDecodeString(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 23;
                    break;
                case 1:
                    key = 54;
                    break;
                case 2:
                    key = 34;
                    break;
                case 3:
                    key = 31;
                    break;
                default:
                    key = 41;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
