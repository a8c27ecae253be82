/*
 * Converts between a four byte big-endian sequence number and the eight byte SND_SEQ field by
 * writing it into, or reading it from, the low half.
 */
package com.ibm.security.jgss.mech.krb5;

import java.util.Arrays;

/**
 * Turns the sequence number of the RFC 4121 tokens into their 8 byte SND_SEQ field
 * (big-endian) and back. Krb5WrapToken5 names decodeSequence toSequenceNumber.
 */
class CipherHelper {

    /** The SND_SEQ field of a sequence number held in four big-endian bytes. */
    byte[] encodeSequence(byte[] sequence) {
        byte[] field = new byte[8];
        // The upper four bytes stay zero; for {0,0,0,5} the field is 00 00 00 00 00 00 00 05.
        System.arraycopy(sequence, 0, field, 4, 4);
        return field;
    }

    /** The sequence number of a SND_SEQ field: its low four bytes. */
    int decodeSequence(byte[] field) {
        return Krb5Token.readIntBigEndian(Arrays.copyOfRange(field, 4, 8));
    }

    int toSequenceNumber(byte[] field) {
        return decodeSequence(field);
    }
}
