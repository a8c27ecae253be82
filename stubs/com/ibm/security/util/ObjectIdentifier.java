/*
 * Stand-in for com.ibm.security.util.ObjectIdentifier of the maker's runtime, which no registry serves:
 * an ASN.1 OBJECT IDENTIFIER, made from its dotted form or from its DER contents (X.690 8.19).
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

public final class ObjectIdentifier {

    private final String dotted;

    public ObjectIdentifier(String dotted) throws IOException {
        String[] arcs = dotted.split("\\.");
        if (arcs.length < 2) {
            throw new IOException("OID needs two arcs at least: " + dotted);
        }
        // Checks only that each arc is a non-negative number, unlike the library class, which also
        // rejects a first arc above 2 and, when the first arc is 0 or 1, a second arc of 40 or
        // more.
        for (String arc : arcs) {
            if (arc.isEmpty() || new BigInteger(arc).signum() < 0) {
                throw new IOException("Bad OID: " + dotted);
            }
        }
        this.dotted = dotted;
    }

    /** Decodes the contents octets of an OBJECT IDENTIFIER. */
    ObjectIdentifier(byte[] contents) throws IOException {
        if (contents.length == 0 || (contents[contents.length - 1] & 0x80) != 0) {
            throw new IOException("Bad OID encoding");
        }
        StringBuilder out = new StringBuilder();
        BigInteger value = BigInteger.ZERO;
        for (byte b : contents) {
            value = value.shiftLeft(7).or(BigInteger.valueOf(b & 0x7f));
            if ((b & 0x80) == 0) {
                if (out.length() == 0) {
                    int first = value.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : value.intValue() / 40;
                    out.append(first).append('.').append(value.subtract(BigInteger.valueOf(40L * first)));
                } else {
                    out.append('.').append(value);
                }
                value = BigInteger.ZERO;
            }
        }
        this.dotted = out.toString();
    }

    /** Returns the contents octets of this OBJECT IDENTIFIER. */
    byte[] encode() {
        String[] arcs = dotted.split("\\.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 1; i < arcs.length; i++) {
            BigInteger value = new BigInteger(arcs[i]);
            if (i == 1) {
                value = value.add(BigInteger.valueOf(40L * Integer.parseInt(arcs[0])));
            }
            int groups = Math.max(1, (value.bitLength() + 6) / 7);
            for (int g = groups - 1; g >= 0; g--) {
                int septet = value.shiftRight(7 * g).intValue() & 0x7f;
                out.write(g > 0 ? septet | 0x80 : septet);
            }
        }
        return out.toByteArray();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ObjectIdentifier && dotted.equals(((ObjectIdentifier) other).dotted);
    }

    @Override
    public int hashCode() {
        return dotted.hashCode();
    }

    @Override
    public String toString() {
        return dotted;
    }
}
