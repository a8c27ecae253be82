/*
 * Holds the shared state and helpers of the RFC 4121 wrap token classes. Outgoing tokens start
 * from getHeaderBytes, which sets the direction and Sealed flags from the message properties.
 * Incoming tokens go through parseToken, which checks the fixed bytes and the direction and undoes
 * the RRC rotation. computeChecksum, also reachable as computeMic and used by KerberosToken,
 * hashes the data followed by the header under the key's own etype. buildToken and derive dispatch
 * to the subclass's wrap and unwrap.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.crypto.KerberosEType;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Base of the wrap tokens of RFC 4121 section 4.2.6.2 (Krb5WrapToken4 and Krb5WrapToken5):
 * the 16 byte header (05 04, flags, filler FF, EC, RRC, the 8 byte sequence number) and the
 * checksum of the message and the header.
 * <p>
 * The two subclasses name the same members differently; each name is kept here:
 * tokenType/messageType, getHeaderBytes/buildHeader, parseToken/parseHeader and
 * computeChecksum/computeMic.
 */
abstract class Krb5Token3 extends Krb5Token {

    /** The Sealed flag of the header. */
    protected static final byte[] privacyFlags = twoByteArray;

    /** 1: a token to build, 2: a received token, 3: the message of an unwrapped token. */
    protected int tokenType;
    protected int messageType;

    /** The flags of the header of a received token ({flags}). */
    protected byte[] tokenFlags;

    /** The sequence number, four bytes big-endian. */
    protected byte[] sequenceBytes;

    /** True on the initiator's side (it seals with key usage 24), false on the acceptor's (SentByAcceptor, 22). */
    protected boolean initiator;

    protected MessageProp messageProp;

    protected int sequenceNumber;

    protected Krb5Token3(int tokenType, byte[] tokenFlags, MessageProp prop, int sequenceNumber,
            boolean initiator, EncryptionKey key) {
        // Both type names hold the same value, so the naming of either subclass reads it.
        this.tokenType = this.messageType = tokenType;
        this.tokenFlags = tokenFlags;
        this.messageProp = prop;
        this.sequenceNumber = sequenceNumber;
        this.sequenceBytes = new byte[4];
        writeIntBigEndian(sequenceNumber, sequenceBytes);
        this.initiator = initiator;
        // Sets the key field of Krb5Token; no etype is chosen here, because computeChecksum takes
        // it from the key.
        this.key = key;
    }

    /** Builds the token of a message: the same as wrap(). */
    @Override
    byte[] buildToken() throws GSSException {
        return wrap();
    }

    /** Unwraps a received token: the same as unwrap(). */
    @Override
    Krb5Token derive() throws GSSException {
        return unwrap();
    }

    abstract byte[] wrap() throws GSSException;

    abstract Krb5Token unwrap() throws GSSException;

    abstract byte[] getPayload() throws GSSException;

    int getSequenceNumber() {
        return sequenceNumber;
    }

    MessageProp getMessageProp() {
        return messageProp;
    }

    /**
     * The first 8 bytes of the header: the token id, the flags (SentByAcceptor, Sealed), the
     * filler, and EC and RRC set to zero.
     */
    protected byte[] getHeaderBytes() {
        // Example: an acceptor wrapping with privacy sets 0x01 together with privacyFlags[0]; an
        // initiator without privacy writes 0.
        int flags = (initiator ? 0 : 0x01) | (messageProp.getPrivacy() ? privacyFlags[0] : 0);
        // EC and RRC start at zero; the eight sequence number bytes that complete the 16 byte
        // header are not part of this array.
        return new byte[] {0x05, 0x04, (byte) flags, (byte) 0xFF, 0, 0, 0, 0};
    }

    protected byte[] buildHeader() {
        return getHeaderBytes();
    }

    /**
     * Checks the header of a received token (token id, filler, a peer's direction) and undoes
     * the right rotation of its body by RRC.
     */
    protected ParsedToken2 parseToken(byte[] token) throws GSSException {
        if (token.length < 16 || token[0] != 0x05 || token[1] != 0x04 || token[3] != (byte) 0xFF)
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "jgss.krb5.token.defective");
        if (((token[2] & 0x01) != 0) != initiator)
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "jgss.krb5.token.direction");
        // EC and RRC are 16 bit big-endian fields; for example, 00 0C gives 12.
        int extraCount = ((token[4] & 0xFF) << 8) | (token[5] & 0xFF);
        int rotation = ((token[6] & 0xFF) << 8) | (token[7] & 0xFF);
        byte[] body = new byte[token.length - 16];
        // Undoes a right rotation by RRC: with a 5 byte body and RRC 2, body[0] is token[18] and
        // body[3] is token[16]. An empty body skips the loop, so the modulo never divides by zero.
        for (int i = 0; i < body.length; i++)
            body[i] = token[16 + (i + rotation) % body.length];
        byte[] header = new byte[16];
        System.arraycopy(token, 0, header, 0, 16);
        // Zeroing EC and RRC in the copy gives the same header bytes that getHeaderBytes writes,
        // so a checksum recomputed over it can match one made when the token was built.
        header[4] = header[5] = header[6] = header[7] = 0;
        return new ParsedToken2(header, body, extraCount);
    }

    protected ParsedToken2 parseHeader(byte[] token) throws GSSException {
        return parseToken(token);
    }

    /**
     * The keyed checksum of the etype of the key over the data followed by the header
     * (RFC 4121 section 4.2.4), under the given key usage.
     */
    static byte[] computeChecksum(byte[] header, byte[] data, int offset, int length, int usage,
            EncryptionKey key) throws GSSException {
        byte[] input = new byte[length + header.length];
        System.arraycopy(data, offset, input, 0, length);
        // The data comes first and the header last, the order in which both token families compute
        // their checksums.
        System.arraycopy(header, 0, input, length, header.length);
        try {
            return KerberosEType.getInstance(key.getEType()).calculateChecksum(input, key.getBytes(), usage);
        } catch (KrbException e) {
            // The Kerberos return code becomes the minor status, and the major status is FAILURE.
            I18NException.throwGSSException(GSSException.FAILURE, e.returnCode(), "jgss.krb5.token.checksum",
                new String[] {e.toString()});
        }
        // This line is unreachable, but the compiler needs it because it cannot see that
        // throwGSSException always throws.
        return null;
    }

    static byte[] computeMic(byte[] header, byte[] data, int offset, int length, int usage,
            EncryptionKey key) throws GSSException {
        return computeChecksum(header, data, offset, length, usage, key);
    }
}
