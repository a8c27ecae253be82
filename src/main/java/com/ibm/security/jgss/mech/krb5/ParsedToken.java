/*
 * Holds the four fields of a received MIC token after Krb5WrapToken.parseToken has split it.
 * decodeToken uses them to check the algorithm and to decrypt the sequence number with the
 * checksum, and it keeps the header and checksum for verification. The arrays are stored and
 * returned as given, not copied.
 */
package com.ibm.security.jgss.mech.krb5;

/**
 * A received MIC token of RFC 1964 (tokenId 01 01) split by Krb5WrapToken.parseToken.
 */
class ParsedToken {

    /**
     * The SGN_ALG code that decodeToken compares with Krb5Context.readSignAlgorithm of the
     * context.
     */
    private final int algorithm;
    private final byte[] header;
    private final byte[] sequenceNumber;
    private final byte[] checksum;

    /**
     * @param algorithm the signing algorithm code of the SGN_ALG field (Krb5Context.readSignAlgorithm)
     * @param header the 8 byte header
     * @param sequenceNumber the SND_SEQ field
     * @param checksum the SGN_CKSUM field
     */
    ParsedToken(int algorithm, byte[] header, byte[] sequenceNumber, byte[] checksum) {
        this.algorithm = algorithm;
        this.header = header;
        this.sequenceNumber = sequenceNumber;
        this.checksum = checksum;
    }

    int getAlgorithm() {
        return algorithm;
    }

    byte[] getHeader() {
        return header;
    }

    byte[] getSequenceNumber() {
        return sequenceNumber;
    }

    byte[] getChecksum() {
        return checksum;
    }
}
