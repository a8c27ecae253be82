/*
 * Holds the fields of a received RFC 1964 wrap token so that decodeToken can check and decrypt
 * them. The arrays are stored as given, not copied, so later changes to them by the caller show
 * through the getters.
 */
package com.ibm.security.jgss.mech.krb5;

/**
 * A received wrap token of RFC 1964 (tokenId 02 01) split by WrapToken4.parseHeader.
 */
class Krb5ParsedToken {

    private final int signAlgorithm;
    private final int sealAlgorithm;
    private final byte[] header;
    private final byte[] sequenceNumber;
    private final byte[] checksum;
    private final byte[] data;

    /**
     * @param signAlgorithm the SGN_ALG field, big-endian
     * @param sealAlgorithm the token type that the SEAL_ALG field names (Krb5Context.readSealAlgorithm)
     * @param header the 8 byte header
     * @param sequenceNumber the SND_SEQ field
     * @param checksum the SGN_CKSUM field
     * @param data the (possibly encrypted) confounder, message and padding
     */
    Krb5ParsedToken(int signAlgorithm, int sealAlgorithm, byte[] header, byte[] sequenceNumber,
            byte[] checksum, byte[] data) {
        this.signAlgorithm = signAlgorithm;
        this.sealAlgorithm = sealAlgorithm;
        this.header = header;
        this.sequenceNumber = sequenceNumber;
        this.checksum = checksum;
        this.data = data;
    }

    /**
     * decodeToken compares this value with its own parameters' SGN_ALG bytes, read big-endian, and
     * rejects the token on a mismatch.
     */
    int getSignAlgorithm() {
        return signAlgorithm;
    }

    /** The token type of the SEAL_ALG field: 6, 7 or 8 when the data is encrypted, 9 when not. */
    int getSealAlgorithm() {
        return sealAlgorithm;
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

    /**
     * When the seal algorithm is not 9, decodeToken decrypts this data before it compares the
     * checksum.
     */
    byte[] getData() {
        return data;
    }
}
