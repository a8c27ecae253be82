/*
 * Builds and checks MIC tokens whose SGN_CKSUM is an 8-byte keyed checksum over the header and the
 * message, and whose SND_SEQ field is encrypted under key2 with that checksum as initial vector. A
 * mode 1 token copies the message, writes the header, computes the checksum, appends the encrypted
 * sequence field and the checksum, and frames the result with wrapToken. A mode 2 token copies the
 * received bytes. Its derive strips the framing, parses the fields, rejects a signing algorithm
 * other than the context's, decrypts the sequence number and returns a mode 3 token, whose unwrap
 * then verifies a message. Subclasses override checksum, encodeSequence, decodeSequence and parsed
 * to change the checksum and sequence rules while keeping this flow.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * MIC token of RFC 1964 section 1.2.1 of the token types 6 (DES MAC MD5) and 8 (HMAC SHA1
 * DES3-KD): the header, SND_SEQ (Krb5Checksum) and SGN_CKSUM, KrbChecksumToken's checksum of the
 * message and the header, with key usage 23, cut to 8 bytes.
 * <p>
 * Mode 1 makes the token of a message (wrap), mode 2 parses a received token (derive) into a
 * token of mode 3, which holds its header and checksum (trailer) and verifies a message (unwrap).
 */
class Krb5WrapToken2 extends Krb5WrapToken {

    /** The message (mode 1) or the received token (mode 2). */
    private byte[] data;

    Krb5WrapToken2(int mode, byte[] data, int offset, int length, MessageProp prop, int seqNum,
            boolean initiator, EncryptionKey key, Krb5Context algorithm) throws GSSException {
        super(mode, prop, seqNum, initiator, key, algorithm);
        // Rejects a null array or a range that runs past the end. The test data.length - offset <
        // length avoids the int overflow that offset + length could give, for example with offset
        // 10 and length Integer.MAX_VALUE.
        if (data == null || offset < 0 || length < 0 || data.length - offset < length) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, "jgss.krb5.token.bounds");
        }
        // Copies the range so that later changes to the caller's array cannot alter the token. In
        // mode 1 this is the message; in mode 2 it is the received token.
        this.data = Arrays.copyOfRange(data, offset, offset + length);
    }

    /** A token that a subclass reads from a stream. */
    protected Krb5WrapToken2(int mode, MessageProp prop, int seqNum, boolean initiator,
            EncryptionKey key, Krb5Context algorithm) throws GSSException {
        super(mode, prop, seqNum, initiator, key, algorithm);
    }

    /** A parsed token (mode 3). */
    protected Krb5WrapToken2(MessageProp prop, int seqNum, boolean initiator, EncryptionKey key,
            byte[] header, byte[] trailer, Krb5Context algorithm) throws GSSException {
        super(3, prop, seqNum, initiator, key, header, trailer, algorithm);
    }

    @Override
    byte[] buildToken() throws GSSException {
        return wrap();
    }

    @Override
    Krb5Token derive() throws GSSException {
        checkMode(2);
        // Unwraps from index 0 over the whole copy, because the constructor already cut the token
        // to the caller's range.
        return decodeToken(unwrapToken(data, 0, data.length));
    }

    @Override
    byte[] wrap() throws GSSException {
        checkMode(1);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The header is written first because the checksum covers it; checksum receives the
            // header bytes written so far together with the message.
            writeTo(out);
            byte[] checksum = checksum(out.toByteArray(), data);
            // The sequence field comes before the checksum in the token but is encrypted with the
            // checksum as initial vector, so the checksum must be computed first.
            out.write(encodeSequence(checksum));
            out.write(checksum);
            return wrapToken(out.toByteArray());
        } catch (GSSException e) {
            // GSS errors pass through unchanged, so only other exceptions, such as I/O or crypto
            // failures, are turned into FAILURE with their text.
            throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, "jgss.krb5.token.failure",
                new String[] {e.toString()});
        }
        return null;
    }

    /** Verifies the checksum of a parsed token (mode 3) over a message. */
    @Override
    void unwrap(byte[] buf, int start, int length) throws GSSException {
        checkMode(3);
        // Recomputes the checksum over the stored header and the given slice of buf, and compares
        // the result with the received trailer using MessageDigest.isEqual; any difference raises
        // BAD_MIC.
        if (!MessageDigest.isEqual(checksum(header, Arrays.copyOfRange(buf, start, start + length)), trailer)) {
            I18NException.throwGSSException(GSSException.BAD_MIC, 0, "jgss.krb5.token.mic");
        }
    }

    /** Checks a received token (its GSS framing removed) and returns it parsed (mode 3). */
    protected Krb5Token decodeToken(byte[] token) throws GSSException {
        try {
            ParsedToken parsed = parseToken(token);
            // The token's SGN_ALG code must equal the context's signing algorithm; a mismatch is
            // reported as DEFECTIVE_TOKEN before any checksum or sequence work is done.
            if (parsed.getAlgorithm() != Krb5Context.readSignAlgorithm(algorithm.getAlgorithmBytes())) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "jgss.krb5.token.defective");
            }
            // Decrypts the sequence field with the received checksum as initial vector, the
            // reverse of encodeSequence.
            int seqNumber = decodeSequence(parsed.getSequenceNumber(), parsed.getChecksum());
            return parsed(seqNumber, parsed.getHeader(), parsed.getChecksum());
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, "jgss.krb5.token.failure",
                new String[] {e.toString()});
        }
        return null;
    }

    /** The SGN_CKSUM field of a message. */
    protected byte[] checksum(byte[] header, byte[] message) throws GSSException {
        // Passes header, message, key2 and the usage constant Des3EType.KD_GSS_DES_MIC to
        // KrbChecksumToken, then keeps only the first 8 bytes, the length of SGN_CKSUM.
        KrbChecksumToken token = new KrbChecksumToken(header, message, key2, Des3EType.KD_GSS_DES_MIC);
        return token.first8Bytes(token.computeChecksum());
    }

    /** The SND_SEQ field of this token, encrypted with the checksum as initial vector. */
    protected byte[] encodeSequence(byte[] checksum) throws Exception {
        return new Krb5Checksum().makeChecksum(sequenceNumber, initiator, checksum, key2);
    }

    /** The sequence number of a peer's SND_SEQ field. */
    protected int decodeSequence(byte[] field, byte[] checksum) throws Exception {
        return new Krb5Checksum().decodeSeqNumber(field, initiator, checksum, key2);
    }

    /** The parsed token (mode 3) of a received one. */
    protected Krb5WrapToken parsed(int seqNum, byte[] header, byte[] trailer) throws GSSException {
        // The mode 3 token gets a MessageProp with QOP 0 and privacy off, because a MIC token
        // carries no sealed data.
        return new Krb5WrapToken2(new MessageProp(0, false), seqNum, initiator, key2, header, trailer,
            algorithm);
    }

    private void checkMode(int expected) throws GSSException {
        // Each operation belongs to one mode: wrap to 1, derive to 2 and unwrap to 3. A call in
        // any other mode fails, and the current mode is put into the message.
        if (mode != expected) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, "jgss.krb5.token.mode",
                new Integer[] {mode});
        }
    }
}
