/*
 * Stand-in for com.ibm.misc.HexDumpEncoder of the maker's runtime, which no registry serves:
 * a hex dump of bytes, sixteen to a line, with the offset in front and the printable characters behind.
 */
package com.ibm.misc;

public class HexDumpEncoder {

    /** Returns the dump of the bytes, without a line break after the last line. */
    public String encode(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (int off = 0; off < bytes.length; off += 16) {
            if (off > 0) {
                out.append(System.lineSeparator());
            }
            out.append(String.format("%04X: ", off));
            StringBuilder text = new StringBuilder();
            for (int i = off; i < off + 16; i++) {
                if (i < bytes.length) {
                    int b = bytes[i] & 0xff;
                    out.append(String.format("%02X ", b));
                    text.append(b >= 0x20 && b < 0x7f ? (char) b : '.');
                } else {
                    out.append("   ");
                }
            }
            out.append(' ').append(text);
        }
        return out.toString();
    }

    /** Returns the dump of the bytes, each line ended by a line break. */
    public String encodeBuffer(byte[] bytes) {
        return bytes.length == 0 ? "" : encode(bytes) + System.lineSeparator();
    }
}
