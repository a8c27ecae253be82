/*
 * Holds the header, the sequence field and the checksum of a received RFC 4121 MIC token, as split
 * by KerberosToken. getTrailer and getExpectedMic both return the same checksum array. None of the
 * arrays are copied, so callers share them.
 */
package com.ibm.security.jgss.mech.krb5;

/**
 * A received MIC token of RFC 4121 split by KerberosToken: its 16 byte header, the sequence
 * number field of the header and the checksum. WrapToken2 and WrapToken3 read it under
 * different names.
 */
class TokenParts {

    private final byte[] header;
    private final byte[] sequence;
    private final byte[] checksum;

    TokenParts(byte[] header, byte[] sequence, byte[] checksum) {
        this.header = header;
        this.sequence = sequence;
        this.checksum = checksum;
    }

    byte[] getHeader() {
        return header;
    }

    /** The 8 byte sequence number field. */
    byte[] getSequence() {
        return sequence;
    }

    /** The checksum that follows the header. */
    byte[] getTrailer() {
        return checksum;
    }

    byte[] getExpectedMic() {
        return checksum;
    }
}
