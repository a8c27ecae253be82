/*
 * Reuses Krb5WrapToken2's flow for building, parsing and verifying tokens to handle RC4-HMAC MIC
 * tokens. Only the steps that differ are replaced: the checksum usage, the encryption of the
 * sequence field through Krb5Checksummer, and the class of token that parsing returns. Because
 * decodeToken calls parsed, the override makes a received token verify with this class's checksum.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * MIC token of RFC 4757 section 7.2 (token type 7, HMAC MD5): as Krb5WrapToken2, but the
 * checksum has key usage 15 and the SND_SEQ field is the RC4-HMAC one (Krb5Checksummer).
 */
class WrapToken extends Krb5WrapToken2 {

    WrapToken(int mode, byte[] data, int offset, int length, MessageProp prop, int seqNum,
            boolean initiator, EncryptionKey key, Krb5Context algorithm) throws GSSException {
        super(mode, data, offset, length, prop, seqNum, initiator, key, algorithm);
    }

    /** A token that StreamWrapToken reads from a stream. */
    protected WrapToken(int mode, MessageProp prop, int seqNum, boolean initiator, EncryptionKey key,
            Krb5Context algorithm) throws GSSException {
        super(mode, prop, seqNum, initiator, key, algorithm);
    }

    private WrapToken(MessageProp prop, int seqNum, boolean initiator, EncryptionKey key, byte[] header,
            byte[] trailer, Krb5Context algorithm) throws GSSException {
        super(prop, seqNum, initiator, key, header, trailer, algorithm);
    }

    @Override
    protected byte[] checksum(byte[] header, byte[] message) throws GSSException {
        // Uses valueFifteen as the usage and keeps the first 8 bytes, the length of SGN_CKSUM.
        KrbChecksumToken token = new KrbChecksumToken(header, message, key2, valueFifteen);
        return token.first8Bytes(token.computeChecksum());
    }

    @Override
    protected byte[] encodeSequence(byte[] checksum) throws Exception {
        // The checksum keys the sequence encryption, so wrap must have computed it before this
        // call.
        return new Krb5Checksummer(initiator, checksum, key2).encryptSequenceNumber(sequenceNumber);
    }

    @Override
    protected int decodeSequence(byte[] field, byte[] checksum) throws Exception {
        return new Krb5Checksummer(initiator, checksum, key2).decryptSequenceNumber(field);
    }

    @Override
    protected Krb5WrapToken parsed(int seqNum, byte[] header, byte[] trailer) throws GSSException {
        // Returns a WrapToken so that the mode 3 token's unwrap uses this class's checksum rather
        // than Krb5WrapToken2's.
        return new WrapToken(new MessageProp(0, false), seqNum, initiator, key2, header, trailer, algorithm);
    }
}
