/*
 * Carries a received RFC 4121 wrap token in the form its checks need: the header, the body and the
 * EC value. The flag and sequence accessors read fixed offsets of the header, so the header must
 * be at least 16 bytes long. Each pair of getters returns the same value under the name that its
 * reader uses.
 */
package com.ibm.security.jgss.mech.krb5;

import java.util.Arrays;

/**
 * A received wrap token of RFC 4121 split by Krb5Token3: its header with EC and RRC set to zero
 * (as the checksum covers it), its body with the rotation undone, and its EC field.
 * Krb5WrapToken4 and Krb5WrapToken5 read it under different names.
 */
class ParsedToken2 {

    private final byte[] header;
    private final byte[] body;
    private final int extraCount;

    ParsedToken2(byte[] header, byte[] body, int extraCount) {
        this.header = header;
        this.body = body;
        this.extraCount = extraCount;
    }

    byte[] getHeader() {
        return header;
    }

    /** The encrypted data, or the message followed by its checksum. */
    byte[] getBody() {
        return body;
    }

    /** The flags byte, as {flags}. */
    byte[] getTokenFlags() {
        // Byte 2 of the header is the RFC 4121 Flags field; it is returned in a new one-byte
        // array.
        return new byte[] {header[2]};
    }

    /** Whether the Sealed flag is set. */
    boolean isPrivacy() {
        // Masks the flags byte with the first byte of Krb5Token3.privacyFlags.
        return (header[2] & Krb5Token3.privacyFlags[0]) != 0;
    }

    boolean isConfidential() {
        return isPrivacy();
    }

    /** The 8 byte sequence number field. */
    byte[] getSequence() {
        // Bytes 8 to 15 of the header hold SND_SEQ; each call returns a fresh copy.
        return Arrays.copyOfRange(header, 8, 16);
    }

    byte[] getSeqNumberBytes() {
        return getSequence();
    }

    /** The EC field: the length of the checksum of a token that is not sealed. */
    int getChecksumLength() {
        // Under RFC 4121, EC gives the checksum length only for unsealed tokens; for sealed tokens
        // it counts filler bytes.
        return extraCount;
    }
}
