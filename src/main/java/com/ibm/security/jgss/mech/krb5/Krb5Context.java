/*
 * Maps the RFC 1964 signing algorithm code and token type to their two byte header fields, and
 * back, through two lookup tables; the index into each table serves as the code. Reading a field
 * searches its table for the value, so one table serves both directions.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;

/**
 * The parameters of an RFC 1964 per-message token: the signing algorithm code
 * (2 DES MAC MD5, 4 HMAC MD5 of RFC 4757, 5 HMAC SHA1 DES3-KD) and the token type,
 * which is also its sealing algorithm code (6 DES, 7 RC4, 8 DES3-KD, 9 none).
 * Translates both to and from their SGN_ALG and SEAL_ALG header fields.
 */
class Krb5Context {

    // SGN_ALG values (little-endian on the wire), indexed by signing algorithm code
    private static final int[] SGN_ALG = { -1, -1, 0x0000, -1, 0x0011, 0x0004 };

    // SEAL_ALG values (little-endian on the wire), indexed by token type - 6
    private static final int[] SEAL_ALG = { 0x0000, 0x0010, 0x0002, 0xffff };

    private static Debug debug = new Debug();

    private final int alg;
    private final int type;

    Krb5Context(int alg, int type) {
        this.alg = alg;
        this.type = type;
    }

    /**
     * Returns the token type, the sealing algorithm code 6, 7, 8 or 9.
     */
    int getType() {
        return type;
    }

    /**
     * Returns the SGN_ALG field of a MIC or wrap token.
     */
    byte[] getAlgorithmBytes() {
        // Codes 0, 1 and 3 map to -1 in the table, and codes above 5 fall outside it and throw
        // ArrayIndexOutOfBoundsException.
        return Krb5Token.intToBytes(SGN_ALG[alg], 2);
    }

    /**
     * Returns the SEAL_ALG field of a wrap token.
     */
    byte[] getSealAlgorithmBytes() {
        // Types 6 to 9 map to indexes 0 to 3; any other type throws
        // ArrayIndexOutOfBoundsException.
        return Krb5Token.intToBytes(SEAL_ALG[type - 6], 2);
    }

    /**
     * Reads an SGN_ALG field into its signing algorithm code, -1 when unknown.
     */
    static int readSignAlgorithm(byte[] sgnAlg) {
        return indexOf(SGN_ALG, Krb5Token.readIntOfLength(sgnAlg, 2));
    }

    /**
     * Reads a SEAL_ALG field (little-endian) into its token type, -1 when unknown.
     */
    static int readSealAlgorithm(byte[] sealAlg) {
        int index = indexOf(SEAL_ALG, Krb5Token.readIntOfLength(sealAlg, 2));
        // Example: a field whose value matches the third SEAL_ALG entry gives index 2, which is
        // token type 8.
        return index < 0 ? -1 : index + 6;
    }

    /**
     * Reads the bytes as an unsigned big-endian value.
     */
    static int readIntBigEndian(byte[] bytes) {
        int value = 0;
        for (int i = 0; i < bytes.length; i++) {
            // Example: {0x00, 0x11} gives 17; with more than four bytes, the leading ones are
            // shifted out of the int.
            value = value << 8 | (bytes[i] & 0xff);
        }
        return value;
    }

    static Debug getDebug() {
        return debug;
    }

    private static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        return "Krb5Context(" + alg + ", " + type + ")";
    }
}
