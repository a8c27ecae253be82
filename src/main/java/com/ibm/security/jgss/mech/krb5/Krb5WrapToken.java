/*
 * Abstract base for Kerberos wrap tokens. The static factories resolve a Krb5Context from the
 * MessageProp's QOP, or from the key's encryption type when the QOP is 0, then dispatch on its
 * type to a byte-array or stream subclass. The constructor validates mode, key, prop and algorithm
 * and stores them as state that subclasses use to implement wrap and unwrap. buildHeader and
 * writeTo emit the fixed header prefix, and parseToken reads a received token back into a
 * ParsedToken. The header, trailer and algorithm-type accessors work only in mode 3; every error
 * message comes from the messages table filled by the static initializer.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

abstract class Krb5WrapToken extends Krb5Token {
    /**
     * Written first by buildHeader and compared byte for byte by parseToken, where any mismatch
     * raises DEFECTIVE_TOKEN.
     */
    protected static final byte[] tokenId = {(byte) 0x01, (byte) 0x01};
    /**
     * Placed after the algorithm bytes in every built header; parseToken skips these four bytes
     * without checking their values.
     */
    protected static final byte[] filler2 = {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};

    /**
     * Kept as an int taken at construction, while parseToken reads an 8-byte sequence field from
     * received tokens.
     */
    protected int sequenceNumber;

    /**
     * Context resolved by selectAlgorithmForType; its type chose the concrete subclass, and its
     * algorithm bytes go into the header.
     */
    protected Krb5Context algorithm;

    protected MessageProp messageProp;

    /**
     * Required by the constructor, which rejects null before storing it.
     */
    protected EncryptionKey key2;

    /**
     * The default is always overwritten, because every constructor path ends in the six-argument
     * constructor, which assigns this from its argument.
     */
    protected boolean initiator = true;

    /**
     * Set only by the eight-argument constructor and otherwise left null; getHeader hands it out
     * only in mode 3.
     */
    protected byte[] header = null;

    protected byte[] trailer = null;

    /**
     * Restricted to 1, 2 or 3 by the constructor; mode 3 unlocks getHeader, getTrailer and
     * getAlgorithmType.
     */
    protected int mode;

    private static Debug debug = new Debug();

    /**
     * Indexes 0 through 17 are used by the factories, validation, parsing and accessors below.
     */
    private static final String[] messages;

    // Decodes the message table.
    static {
        // One slot per message index, filled in order from 0 to 17.
        String[] decoded = new String[18];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int nextState = -1;
        // Each pass turns the current encoded string into a value, stores it at target[index], and
        // then uses state to pick the next slot; the first pass has state -1 and so takes the
        // default branch.
        decode: while (true) {
            int state = nextState;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int done;
            // The done flag makes the inner loop alternate between transforming one character and
            // testing for the end, so every character is transformed once whatever the length.
            if (length <= 1) {
                done = 0;
            } else {
                done = 1;
            }
            while (true) {
                if (done == 0 && pos < limit) {
                    char[] work = buffer;
                    int slot = pos;
                    while (true) {
                        char ch = work[slot];
                        int keyByte;
                        // The key value repeats every five positions; position 7, for example,
                        // uses the case-2 value because 7 % 5 is 2.
                        switch (pos % 5) {
                            case 0:
                                keyByte = 75;
                                break;
                            case 1:
                                keyByte = 2;
                                break;
                            case 2:
                                keyByte = 111;
                                break;
                            case 3:
                                keyByte = 58;
                                break;
                            default:
                                keyByte = 29;
                                break;
                        }
                        work[slot] = (char) (ch ^ keyByte);
                        pos++;
                        // The transform runs only while pos < limit, so limit is nonzero here and
                        // this inner loop always exits after one character.
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        slot = limit;
                    }
                    done = 1;
                    continue;
                }
                // Once every character has been transformed, the buffer becomes the interned
                // string for the current slot.
                if (limit <= pos) {
                    String value = new String(buffer).intern();
                    // State -1 fills slot 0 and state k fills slot k + 1, so state 16 writes slot
                    // 17, publishes the finished array to messages and leaves the labeled loop.
                    switch (state) {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            nextState = 1;
                            continue decode;
                        case 1:
                            target[index] = value;
                            target = decoded;
                            index = 3;
                            encoded = "";
                            nextState = 2;
                            continue decode;
                        case 2:
                            target[index] = value;
                            target = decoded;
                            index = 4;
                            encoded = "";
                            nextState = 3;
                            continue decode;
                        case 3:
                            target[index] = value;
                            target = decoded;
                            index = 5;
                            encoded = "";
                            nextState = 4;
                            continue decode;
                        case 4:
                            target[index] = value;
                            target = decoded;
                            index = 6;
                            encoded = "";
                            nextState = 5;
                            continue decode;
                        case 5:
                            target[index] = value;
                            target = decoded;
                            index = 7;
                            encoded = "";
                            nextState = 6;
                            continue decode;
                        case 6:
                            target[index] = value;
                            target = decoded;
                            index = 8;
                            encoded = "";
                            nextState = 7;
                            continue decode;
                        case 7:
                            target[index] = value;
                            target = decoded;
                            index = 9;
                            encoded = "";
                            nextState = 8;
                            continue decode;
                        case 8:
                            target[index] = value;
                            target = decoded;
                            index = 10;
                            encoded = "";
                            nextState = 9;
                            continue decode;
                        case 9:
                            target[index] = value;
                            target = decoded;
                            index = 11;
                            encoded = "";
                            nextState = 10;
                            continue decode;
                        case 10:
                            target[index] = value;
                            target = decoded;
                            index = 12;
                            encoded = "";
                            nextState = 11;
                            continue decode;
                        case 11:
                            target[index] = value;
                            target = decoded;
                            index = 13;
                            encoded = "";
                            nextState = 12;
                            continue decode;
                        case 12:
                            target[index] = value;
                            target = decoded;
                            index = 14;
                            encoded = "";
                            nextState = 13;
                            continue decode;
                        case 13:
                            target[index] = value;
                            target = decoded;
                            index = 15;
                            encoded = "";
                            nextState = 14;
                            continue decode;
                        case 14:
                            target[index] = value;
                            target = decoded;
                            index = 16;
                            encoded = "";
                            nextState = 15;
                            continue decode;
                        case 15:
                            target[index] = value;
                            target = decoded;
                            index = 17;
                            encoded = "";
                            nextState = 16;
                            continue decode;
                        case 16:
                            target[index] = value;
                            messages = decoded;
                            break decode;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            nextState = 0;
                            continue decode;
                    }
                }
                done = 0;
            }
        }
    }

    /**
     * Resolves the algorithm from prop and key, then picks the byte-array subclass by type: 6 and
     * 8 build Krb5WrapToken2, 7 builds WrapToken, and any other type raises BAD_QOP with
     * messages[0].
     */
    static Krb5WrapToken createWrapToken(int mode, byte[] data, int off, int len, MessageProp prop, int seqNum, boolean initiator, EncryptionKey key) throws GSSException {
        Krb5Context algorithm = selectAlgorithm(prop, key);
        switch (algorithm.getType()) {
            case 6:
            case 8:
                return new Krb5WrapToken2(mode, data, off, len, prop, seqNum, initiator, key, algorithm);
            case 7:
                return new WrapToken(mode, data, off, len, prop, seqNum, initiator, key, algorithm);
            default:
                I18NException.throwGSSException(GSSException.BAD_QOP, 0x0,
                        messages[0], new Integer[]{
                            new Integer(algorithm.getType())});
                return null;
        }
    }

    /**
     * Mirrors createWrapToken for input streams: types 6 and 8 build Krb5StreamWrapToken, 7 builds
     * StreamWrapToken, and other types raise BAD_QOP with messages[10].
     */
    static Krb5WrapToken createStreamWrapToken(int mode, InputStream is, MessageProp prop, int seqNum, boolean initiator, EncryptionKey key)
            throws GSSException {
        Krb5Context algorithm = selectAlgorithm(prop, key);
        switch (algorithm.getType()) {
            case 6:
            case 8:
                return new Krb5StreamWrapToken(mode, is, prop, seqNum, initiator, key, algorithm);
            case 7:
                return new StreamWrapToken(mode, is, prop, seqNum, initiator, key, algorithm);
            default:
                I18NException.throwGSSException(GSSException.BAD_QOP, 0x0,
                        messages[10], new Integer[]{
                            new Integer(algorithm.getType())});
                return null;
        }
    }

    /**
     * Selects the wrapping algorithm for the given quality of protection.
     * A value of 0 derives the algorithm from the encryption type of the key.
     */
    static Krb5Context selectAlgorithmForType(int qop, EncryptionKey key) throws GSSException {
        Krb5Context algorithm = null;
        int tokenType = 0;
        int etype = 0;
        // QOP 0 reads the key's encryption type. 0x10 gives Krb5Context(5, 8), RC4-HMAC gives (4,
        // 7), and anything else gives (2, 6); an RC4-HMAC key therefore yields type 7 and a
        // WrapToken.
        if (qop == 0) {
            // A key is needed only on this path, because its encryption type drives the choice.
            if (key == null) {
                I18NException.throwGSSException(GSSException.FAILURE, 0x0,
                        messages[7]);
            }
            etype = key.getEType();
            if (etype == 0x10) {
                algorithm = new Krb5Context(5, 8);
            } else if (EncryptedData.isRc4HMacEncType(etype)) {
                algorithm = new Krb5Context(4, 7);
            } else {
                algorithm = new Krb5Context(2, 6);
            }
            debug.out(Debug.OPTS_CAT_MARSHAL, messages[4] + algorithm
                    + messages[3] + etype);
            return algorithm;
        }

        // Explicit QOP values map to the same pairs as the key path: 5 to type 8, 2 to type 6 and
        // 4 to type 7. Any other value raises BAD_QOP.
        if (qop == 5) {
            tokenType = 8;
        } else if (qop == 2) {
            tokenType = 6;
        } else if (qop == 4) {
            tokenType = 7;
        } else {
            I18NException.throwGSSException(GSSException.BAD_QOP, 0x0,
                    messages[5], new Integer[]{
                        new Integer(qop)});
        }

        // The QOP itself becomes the first argument, so QOP 5 yields Krb5Context(5, 8), just as a
        // 0x10 key does.
        algorithm = new Krb5Context(qop, tokenType);
        debug.out(Debug.OPTS_CAT_MARSHAL, messages[6] + algorithm);

        return algorithm;
    }

    private static Krb5Context selectAlgorithm(MessageProp prop, EncryptionKey key) throws GSSException {

        // Rejects a null prop before prop.getQOP() is reached.
        if (prop == null) {
            I18NException.throwGSSException(GSSException.BAD_QOP, 0x0,
                    messages[16]);
        }

        return selectAlgorithmForType(prop.getQOP(), key);
    }

    protected Krb5WrapToken(int mode, MessageProp prop, int seqNum,
            boolean initiator, EncryptionKey key,
            Krb5Context algorithm) throws GSSException {

        // The mode is checked first, so a bad mode is reported even when key, prop or algorithm
        // are also missing.
        if (mode != 1 && mode != 2 && mode != 3) {
            I18NException.throwGSSException(GSSException.FAILURE, 0x0,
                    messages[15], new Integer[]{
                        new Integer(mode)});
        } else {
            this.mode = mode;
        }

        if (key == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0x0,
                    messages[12]);
        }

        if (prop == null) {
            I18NException.throwGSSException(GSSException.BAD_QOP, 0x0,
                    messages[13]);
        }

        if (algorithm == null) {
            I18NException.throwGSSException(GSSException.BAD_QOP, 0x0,
                    messages[14]);
        }

        // Fields are assigned only after all four checks have been made.
        messageProp = prop;
        this.algorithm = algorithm;
        this.sequenceNumber = seqNum;
        this.initiator = initiator;
        this.key2 = key;

    }

    /**
     * Delegates so that all validation still applies, then attaches the given header and trailer
     * references for mode-3 access.
     */
    protected Krb5WrapToken(int mode, MessageProp prop, int seqNum,
            boolean initiator, EncryptionKey key,
            byte[] header, byte[] trailer,
            Krb5Context algorithm) throws GSSException {
        this(mode, prop, seqNum, initiator, key, algorithm);
        this.header = header;
        this.trailer = trailer;
    }

    /**
     * Builds the token header: token id, algorithm id and filler.
     */
    protected byte[] buildHeader() throws GSSException {
        byte[] sgn_alg_id;

        // The algorithm bytes fill the span between the token id and the filler.
        sgn_alg_id = algorithm.getAlgorithmBytes();

        // The size is 2 + algorithm bytes + 4; with the two algorithm bytes that parseToken reads,
        // this gives the 8-byte header that parseToken copies into tokenHeader.
        byte[] outToken = new byte[tokenId.length + sgn_alg_id.length
                + filler2.length];

        System.arraycopy(tokenId, 0, outToken, 0, tokenId.length);
        System.arraycopy(sgn_alg_id, 0, outToken, tokenId.length,
                sgn_alg_id.length);
        System.arraycopy(filler2, 0, outToken, tokenId.length
                + sgn_alg_id.length, filler2.length);
        return outToken;
    }

    /**
     * Rejects a null stream, then writes only the header built by buildHeader.
     */
    protected void writeTo(ByteArrayOutputStream os) throws GSSException {
        if (os == null) {
            I18NException.throwIllegalArgumentException(messages[17]);
        }
        byte[] token = buildHeader();
        os.write(token, 0, token.length);

    }
    
    protected ParsedToken parseToken(byte[] token) throws Exception {
        int cur = 0;
        
        // Copies the first 8 bytes (token id, algorithm and filler) before any field is checked.
        // The token must already hold these fixed fields, since the only explicit length check
        // comes later, before the checksum.
        byte[] tokenHeader = new byte[8];
        System.arraycopy(token, 0, tokenHeader, 0, tokenHeader.length);

        byte[] tokenId_rcv = new byte[tokenId.length];
        System.arraycopy(token, cur, tokenId_rcv, 0, tokenId_rcv.length);
        if (!Arrays.equals(tokenId_rcv, tokenId)) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0x0,
                    messages[1]);
        }
        cur += tokenId_rcv.length;

        byte[] sgnAlg = new byte[2];
        System.arraycopy(token, cur, sgnAlg, 0, 2);
        cur += 2;
        // The numeric algorithm id decides the checksum length further down.
        int alg_id = Krb5Context.readSignAlgorithm(sgnAlg);

        // The filler is skipped by length alone, so its contents are never verified.
        cur += filler2.length;

        // The sequence number occupies offsets 8 to 15 in the token.
        byte[] seqNumber = new byte[8]; // 64 bits seq number
        System.arraycopy(token, cur, seqNumber, 0, seqNumber.length);
        cur += seqNumber.length;

        int len;
        // Algorithm 5 carries a 20-byte checksum and every other id carries 8 bytes. An
        // algorithm-5 token therefore needs at least 16 + 20 = 36 bytes, or it fails with
        // messages[2].
        if (alg_id == 5) {
            len = 20;
        } else {
            len = 8;
        }
        if (cur + len > token.length) {
            I18NException.throwGSSException(GSSException.FAILURE, 0x0,
                    messages[2]);
        }
        byte[] checksum = new byte[len];
        System.arraycopy(token, cur, checksum, 0, checksum.length);
        cur += checksum.length;

        // Only the decoded pieces are returned; the offset cur is not, so any bytes after the
        // checksum are left to the caller.
        return new ParsedToken(alg_id, tokenHeader, seqNumber, checksum);
    }
    

    /**
     * Subclasses produce the full token from the state stored by the constructor.
     */
    abstract byte[] wrap() throws GSSException;

    /**
     * Subclasses read result_length bytes into buf starting at start.
     */
    abstract void unwrap(byte[] buf, int start, int result_length) throws GSSException;

    /**
     * Returns the header.
     */
    
    byte[] getHeader() throws GSSException {
        // In any mode other than 3 this raises UNAVAILABLE with the mode number as its argument,
        // so callers must check the mode before asking.
        if (mode == 3) {
            return header;
        } else {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0x0,
                messages[11], new Integer[] {
                    new Integer(mode)});
        }
        return null;
    }

    /**
     * Returns the sequence number.
     */
    int getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * Returns the message props.
     */
    MessageProp getMessageProp() {
        return messageProp;
    }

    /**
     * Returns the trailer.
     */
    byte[] getTrailer() throws GSSException {
        // Uses the same mode-3 gate as getHeader, and returns null in mode 3 if the six-argument
        // constructor was used.
        if (mode == 3) {
            return trailer;
        } else {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0x0,
                    messages[9], new Integer[] {
                        new Integer(mode)});
        }
        return null;
    }
    
    /**
     * Reports the type that chose the subclass, but only in mode 3; other modes raise UNAVAILABLE
     * with messages[8].
     */
    int getAlgorithmType() throws GSSException {
        if (mode == 3) {
            return algorithm.getType();
        } else {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0x0,
                messages[8], new Integer[] {
                    new Integer(mode)});
        }
        return -1;
    }
}
