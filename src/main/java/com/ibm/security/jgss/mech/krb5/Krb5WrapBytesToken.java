/*
 * Builds, checks and unwraps RFC 1964 wrap tokens held in a byte array; the mode selects the
 * allowed operation. Mode 1 builds a token from a message, mode 2 parses a received token, and
 * mode 3 hands back the recovered message. derive returns a new mode 3 token that carries the
 * message, its sequence number and its privacy. Both directions compute the checksum over the
 * header and the padded plaintext before encryption, and the sequence field depends on that
 * checksum, so the checksum must be made first.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Confounder;
import com.ibm.security.krb5.internal.crypto.Decryptor;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Wrap token of RFC 1964 section 1.2.2 of the token types 6 (DES), 8 (DES3-KD) and 9 (not
 * sealed): the header, SND_SEQ (Krb5Checksum), SGN_CKSUM, then the confounder, the message and
 * its padding, encrypted through EncryptedData with key usage 22 when sealed. The checksum is
 * KrbChecksumToken's over the data and the header, with key usage 23, cut to 8 bytes.
 */
class Krb5WrapBytesToken extends WrapToken4 {

    /** The message (modes 1 and 3) or the received token (mode 2). */
    private byte[] data;

    protected Krb5WrapBytesToken(int mode, byte[] bytes, int offset, int length, MessageProp messageProp,
            int sequenceNumber, boolean initiator, EncryptionKey key, Krb5Context params)
            throws GSSException {
        super(mode, messageProp, sequenceNumber, initiator, key, params);
        // Comparing bytes.length - offset with length avoids the int overflow that offset + length
        // could reach. For example, with an array of length 10, offset 4 and length 7 fail because
        // 6 < 7.
        if (bytes == null || offset < 0 || length < 0 || bytes.length - offset < length) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, "jgss.krb5.token.bounds");
        }
        // The copy keeps later changes to the caller's array out of the token.
        data = Arrays.copyOfRange(bytes, offset, offset + length);
    }

    /** A token that StreamWrapToken4 reads from a stream. */
    protected Krb5WrapBytesToken(int mode, MessageProp messageProp, int sequenceNumber,
            boolean initiator, EncryptionKey key, Krb5Context params) throws GSSException {
        super(mode, messageProp, sequenceNumber, initiator, key, params);
    }

    /** The message of an unwrapped token (mode 3). */
    @Override
    byte[] encodeToken() throws GSSException {
        checkMode(3);
        return data;
    }

    @Override
    byte[] buildToken() throws GSSException {
        checkMode(1);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // writeTo emits the header first; the same bytes then serve as checksum input and as
            // the start of the token.
            writeTo(out);
            byte[] header = out.toByteArray();
            // Padding is always 1 to 8 bytes: a 13 byte message gives pad 3 and a 24 byte
            // plaintext, while a 16 byte message gets a full 8.
            int pad = 8 - data.length % 8;
            byte[] plain = new byte[8 + data.length + pad];
            System.arraycopy(Confounder.bytes(8), 0, plain, 0, 8);
            System.arraycopy(data, 0, plain, 8, data.length);
            // Every pad byte holds the pad count, which decodeToken reads from the last byte to
            // strip the padding.
            Arrays.fill(plain, 8 + data.length, plain.length, (byte) pad);

            byte[] checksum = checksum(header, plain);
            // SND_SEQ is written only after the checksum is known, because it is made from that
            // checksum.
            out.write(new Krb5Checksum().makeChecksum(sequenceNumber, initiator, checksum, key3));
            out.write(checksum);
            // Header bytes 4 and 5 are SEAL_ALG; type 9 means the plaintext is sent unencrypted.
            boolean sealed = Krb5Context.readSealAlgorithm(Arrays.copyOfRange(header, 4, 6)) != 9;
            out.write(sealed ? new EncryptedData(key3, plain, Des3EType.KD_GSS_DES_WRAP).getBytes() : plain);
            return wrapToken(out.toByteArray());
        } catch (GSSException e) {
            // GSSExceptions keep their status; any other failure is reported as FAILURE with its
            // text.
            throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, "jgss.krb5.token.failure",
                new String[] {e.toString()});
        }
        return null;
    }

    @Override
    Krb5Token derive() throws GSSException {
        checkMode(2);
        // unwrapToken strips the GSS framing before decodeToken parses the inner token.
        return decodeToken(unwrapToken(data, 0, data.length));
    }

    /**
     * Checks and decrypts a received token (its GSS framing removed) and returns the token of
     * its message (mode 3); sets the privacy of the message properties to the token's.
     */
    protected Krb5Token decodeToken(byte[] token) throws GSSException {
        try {
            Krb5ParsedToken parsed = parseHeader(token);
            // A token signed with a different algorithm than this context's is rejected before any
            // decryption.
            if (parsed.getSignAlgorithm() != Krb5Context.readIntBigEndian(params.getAlgorithmBytes())) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "jgss.krb5.token.defective");
            }
            // The checksum is passed because the sequence field is made from it when the token is
            // built.
            int seqNumber = new Krb5Checksum().decodeSeqNumber(parsed.getSequenceNumber(), initiator,
                parsed.getChecksum(), key3);
            boolean sealed = parsed.getSealAlgorithm() != 9;
            byte[] plain = parsed.getData();
            if (sealed) {
                Decryptor decryptor = new Decryptor();
                decryptor.decrypt(plain, key3.getBytes(), null, Des3EType.KD_GSS_DES_WRAP);
                plain = decryptor.decryptedData(plain);
            }
            // The comparison runs over the decrypted plaintext and uses MessageDigest.isEqual,
            // whose running time does not depend on where the bytes differ.
            if (!MessageDigest.isEqual(checksum(parsed.getHeader(), plain), parsed.getChecksum())) {
                I18NException.throwGSSException(GSSException.BAD_MIC, 0, "jgss.krb5.token.mic");
            }
            // Reports the token's actual privacy to the caller through the caller's own
            // MessageProp.
            messageProp.setPrivacy(sealed);
            // Skips the 8 byte confounder and the padding: a 24 byte plaintext ending in 3 gives a
            // 13 byte message at offset 8.
            return new Krb5WrapBytesToken(3, plain, 8, plain.length - 8 - plain[plain.length - 1],
                new MessageProp(0, sealed), seqNumber, initiator, key3, params);
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, "jgss.krb5.token.failure",
                new String[] {e.toString()});
        }
        return null;
    }

    private byte[] checksum(byte[] header, byte[] plain) throws GSSException {
        KrbChecksumToken token = new KrbChecksumToken(header, plain, key3, Des3EType.KD_GSS_DES_MIC);
        // The checksum is cut to its first 8 bytes, the SGN_CKSUM size stored in the token.
        return token.first8Bytes(token.computeChecksum());
    }

    private void checkMode(int expected) throws GSSException {
        // Each operation is guarded by a mode check, since a token object serves exactly one mode.
        if (mode != expected) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, "jgss.krb5.token.mode",
                new Integer[] {mode});
        }
    }
}
