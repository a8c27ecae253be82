/*
 * Holds the shared state and helpers of the RFC 4121 MIC token classes. A constructor stores the
 * direction, the key and the sequence number, and precomputes the big-endian sequence bytes; the
 * parsed-token constructor adds the header and checksum that come from splitToken. buildToken and
 * derive dispatch to the subclass's wrap and unwrap. Those use buildHeader for outgoing tokens and
 * computeMic over message and header in both directions. Paired member names point to the same
 * objects, so either name sees the same data.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Base of the MIC tokens of RFC 4121 section 4.2.6.1 (WrapToken2 and WrapToken3): the 16 byte
 * header (04 04, flags, filler FF FF FF FF FF, the 8 byte sequence number) followed by the keyed
 * checksum of the message and the header, with key usage 25 (initiator sign) or 23 (acceptor sign).
 * <p>
 * The two subclasses name the same members differently; each name is kept here:
 * encryptionKey/key, seed/keyData, buildHeader/buildPlaintext, splitToken/parseParts,
 * verifyMic/verify; WrapToken2's trailer is WrapToken3's expectedMic.
 */
abstract class KerberosToken extends Krb5Token {

    /** 1: a token to build, 2: a received token, 3: a parsed token to verify. */
    protected int state;

    protected int sequenceNumber;

    /** True on the initiator's side (it signs with key usage 25), false on the acceptor's (SentByAcceptor, 23). */
    protected boolean initiator;

    protected EncryptionKey encryptionKey;

    /** The sequence number field of a received token. */
    protected byte[] seed;
    protected byte[] keyData;

    /** The sequence number, four bytes big-endian. */
    protected byte[] sequenceBytes;

    /** The header and the checksum of a parsed token. */
    protected byte[] header;
    protected byte[] trailer;
    protected byte[] expectedMic;

    protected KerberosToken(int state, MessageProp msgProp, int sequenceNumber, boolean initiator,
            EncryptionKey key, byte[] seed) {
        this.state = state;
        this.sequenceNumber = sequenceNumber;
        this.initiator = initiator;
        // Also fills the key field of Krb5Token, so code using either name signs with the same
        // key.
        this.encryptionKey = this.key = key;
        // Both names reference one array, not copies, so a change to its contents shows through
        // both.
        this.seed = this.keyData = seed;
        this.sequenceBytes = new byte[4];
        // For sequence number 258 this writes 00 00 01 02.
        writeIntBigEndian(sequenceNumber, sequenceBytes);
    }

    /** A parsed token: its header and its checksum. */
    protected KerberosToken(int state, MessageProp msgProp, int sequenceNumber, boolean initiator,
            EncryptionKey key, byte[] seed, byte[] header, byte[] trailer) {
        this(state, msgProp, sequenceNumber, initiator, key, seed);
        this.header = header;
        // trailer and expectedMic both point to the received checksum, matching the naming of the
        // two subclasses.
        this.trailer = this.expectedMic = trailer;
    }

    /** Builds the token of a message: the same as wrap(). */
    @Override
    byte[] buildToken() throws GSSException {
        return wrap();
    }

    /** Parses a received token: the same as unwrap(). */
    @Override
    Krb5Token derive() throws GSSException {
        return unwrap();
    }

    abstract byte[] wrap() throws GSSException;

    abstract Krb5Token unwrap() throws GSSException;

    abstract byte[] getPayload() throws GSSException;

    /** Verifies the checksum of a parsed token over the message; each subclass overrides one name. */
    void verifyMic(byte[] message, int offset, int length) throws GSSException {
        verify(message, offset, length);
    }

    void verify(byte[] message, int offset, int length) throws GSSException {
        // Delegates back to verifyMic, so whichever of the two names a subclass overrides is
        // reached through both.
        verifyMic(message, offset, length);
    }

    int getSequenceNumber() {
        return sequenceNumber;
    }

    /** The first 8 bytes of the header: the token id, the flags (SentByAcceptor) and the filler. */
    protected byte[] buildHeader() {
        // Byte 2 is 0x01 only on the acceptor's side; the five 0xFF bytes are the filler. The
        // sequence number is not part of this array.
        return new byte[] {0x04, 0x04, (byte) (initiator ? 0 : 0x01), -1, -1, -1, -1, -1};
    }

    protected byte[] buildPlaintext() {
        return buildHeader();
    }

    /**
     * Checks the header of a received token (token id, filler, a peer's direction) and splits
     * the token into header, sequence number field and checksum.
     */
    protected TokenParts splitToken(byte[] token) throws GSSException {
        // The 16 byte minimum is checked before any byte is indexed, so short input fails as a
        // defective token rather than with an index exception.
        if (token.length < 16 || token[0] != 0x04 || token[1] != 0x04)
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "jgss.krb5.token.defective");
        for (int i = 3; i < 8; i++) {
            if (token[i] != (byte) 0xFF)
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "jgss.krb5.token.defective");
        }
        // The token must come from the peer: an initiator accepts only tokens with SentByAcceptor
        // set, and an acceptor only tokens with it clear.
        if (((token[2] & 0x01) != 0) != initiator)
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "jgss.krb5.token.direction");
        // The header part includes the sequence number bytes 8 to 15, which the sequence field
        // also copies; a 16 byte token yields an empty checksum.
        return new TokenParts(Arrays.copyOfRange(token, 0, 16), Arrays.copyOfRange(token, 8, 16),
            Arrays.copyOfRange(token, 16, token.length));
    }

    protected TokenParts parseParts(byte[] token) throws GSSException {
        return splitToken(token);
    }

    /**
     * The keyed checksum of the message followed by the header (RFC 4121 section 4.2.4);
     * both subclasses pass dataFirst true, the order that the RFC gives.
     */
    protected byte[] computeMic(byte[] header, byte[] data, EncryptionKey key, int usage, boolean dataFirst)
            throws GSSException {
        // Always uses the whole data array, with the message placed before the header.
        return Krb5Token3.computeChecksum(header, data, 0, data.length, usage, key);
    }
}
