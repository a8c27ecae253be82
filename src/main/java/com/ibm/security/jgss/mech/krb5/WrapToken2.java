/*
 * Builds and checks Kerberos wrap tokens that protect message data with a MIC, moving through
 * numbered states. wrap needs state 1 and emits a 16-byte header, holding the built header and the
 * encoded sequence number, followed by the MIC. unwrap needs state 2 and calls decodeToken, which
 * splits the bytes and builds a new state-3 token carrying the header, trailer and sequence
 * number. In state 3, verifyMic recomputes the MIC over the header and message and compares it
 * with the trailer, and getPayload returns the copy that parse made.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class WrapToken2 extends KerberosToken {

    /**
     * After parse, offset is always 0 and token.length equals length. Either the caller's array is
     * kept as is because it already matches exactly, or the slice is copied.
     */
    private byte[] token;
    private int offset;
    private int length;
    /**
     * Assigned only by parse when state is 3; otherwise it stays null, and getPayload refuses
     * those states.
     */
    private byte[] payload;
    private static final String[] messages;

    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""};
        messages = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            messages[i] = decode(encoded[i]);
        }
    }

    // Undoes the XOR masking of the message strings.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // Uses a five-step mask cycle, e.g. character 6 takes the case-1 mask since 6 % 5 = 1.
            // XOR with the same mask restores the original character.
            switch (i % 5) {
                case 0:
                    mask = 113;
                    break;
                case 1:
                    mask = 39;
                    break;
                case 2:
                    mask = 81;
                    break;
                case 3:
                    mask = 53;
                    break;
                default:
                    mask = 23;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Constructs a wrap token with the passed byte array.
     */
    protected WrapToken2(int state, byte[] input, int offset, int len,
	MessageProp msgProp, int sequenceNumber,
        boolean initiator, EncryptionKey key, byte[] seed) throws GSSException {
        super(state, msgProp, sequenceNumber,
            initiator, key, seed);
        // parse keeps the caller's seed only when it is non-null; otherwise the superclass seed
        // stays.
        parse(input, offset, len, seed);
    }

    /**
     * Constructs a wrap token from the application data that needs to be
     * protected.
     */
    protected WrapToken2(int state, MessageProp msgProp, int sequenceNumber,
        boolean initiator, EncryptionKey key, byte[] seed) throws GSSException {
        super(state, msgProp, sequenceNumber,
            initiator, key, seed);
    }

    /**
     * Used by decodeToken to build the state-3 result. header and trailer go to the superclass,
     * and verifyMic later reads them there.
     */
    private WrapToken2 (int state, byte[] input, int offset, int len, MessageProp msgProp,
        int sequenceNumber, boolean initiator, EncryptionKey key,
        byte[] tokenSeed, byte[] header, byte[] trailer) throws GSSException {
      super(state, msgProp, sequenceNumber, initiator, key,
          tokenSeed, header, trailer);

      parse(input, offset, len, trailer);
    }

    private void parse (byte[] input, int offset, int len, byte[] tokenSeed) throws GSSException {
        if (input == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[2]);
	}

        this.token = input;
        this.offset = offset;
        this.length = len;
        // Copying is skipped only when offset is 0 and the array is exactly len long. For example,
        // input length 20, offset 4 and len 10 passes the check (16 >= 10) and copies
        // input[4..13]. Input length 12 with the same offset and len fails, since 8 < 10.
        if (offset != 0 || (input.length - offset != len)) {
            // Reconstruct the "payload" so that we do not have to do
            //     array copies later.
            if ((input.length - offset) < len)
                I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1], new Integer[]{
                    new Integer(input.length),
                    new Integer(offset),
                    new Integer(len)});

            // copy over the message and MIC
            byte[] temp = new byte[len];
            System.arraycopy(input, offset, temp, 0, len);
            this.token = temp;
            this.offset = 0;
        }

        if (tokenSeed != null)
            this.seed = tokenSeed;

        // only after unwrap() will payload be useful
        if (state == 3) {
            // payload is a fresh copy, so later writes to the caller's array do not change it.
            payload = new byte[length];
            System.arraycopy(token, this.offset, payload, 0, length);
        }
    }

    /**
     * Generates the wrap token.
     *
     * @return The wrap token that could then be sent to the peer application.
     */
    @Override
    byte[] wrap() throws GSSException {
        // Only state 1 may produce a token; other states end in UNAVAILABLE.
        if (state != 1)
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[15], new Integer[]{new Integer(state)});

        try {
            if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
                debug.out(Debug.OPTS_CAT_MARSHAL, messages[16]
                    + length + messages[19] + offset + messages[17]);
                debug.out(Debug.OPTS_CAT_MARSHAL, token);
            }

            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            byte[] header = buildHeader();

            byte[] sequence = new CipherHelper().encodeSequence(sequenceBytes);

            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[20]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, sequence);

            // add seq# in header.
            byte[] tokenHeader = new byte[16];
            System.arraycopy(header, 0, tokenHeader, 0, header.length);
            System.arraycopy(sequence, 0, tokenHeader, header.length, sequence.length);

            outStream.write(tokenHeader);

            int usage;

            // wrap uses 25 for the initiator and 23 otherwise, and verifyMic swaps them, so a
            // receiver checks with the value its peer used.
            if (initiator)
                usage = 25;
            else
                usage = 23;

            // The MIC covers tokenHeader plus token, but the output carries only the 16 header
            // bytes and the MIC, not token itself.
            outStream.write(computeMic(tokenHeader, token, encryptionKey, usage, true));

            return outStream.toByteArray();
        } catch (GSSException ge) {
            throw ge;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[18], new String[]{e.toString()});
        }
        return null;
    }


    /**
     * Calls an internal routine to parse the wrap token.
     */
    @Override
    Krb5Token unwrap() throws GSSException {
        if (state != 2)
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[3], new Integer[]{new Integer(state)});

        if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[4]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, token);
        }
        return decodeToken(token);
    }

    /**
     * Parses the given data into a Wrap Token.
     */
    protected Krb5Token decodeToken(byte[] input) throws GSSException {
        try {
            // splitToken yields the header, sequence and trailer; the sequence bytes are decoded
            // into the number the new token carries.
            TokenParts parts = splitToken(input);

            int sequenceNumber = new CipherHelper().decodeSequence(parts.getSequence());

            // A fresh MessageProp with privacy state false is given to the result, not the one
            // held by this token.
            MessageProp msgProp = new MessageProp(false);
            return new WrapToken2(3, input, 0,
                input.length, msgProp, sequenceNumber, this.initiator, this.encryptionKey, parts.getSequence(),
                parts.getHeader(), parts.getTrailer());
        } catch (GSSException ge) {
            throw ge;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0], new String[]{e.toString()});
        }
        return null;
    }

    /**
     * Verifies the mic.
     *
     * @param tokenbuf The byte array that contains the bytes that MIC should be
     *                 calculated on.
     *
     * @throws GSSException
     */
    @Override
    void verifyMic(byte [] tokenbuf, int offset, int len) throws GSSException {
        if (state != 3)
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[11], new Integer[]{new Integer(state)});

        // The MIC input is copied out, so tokenbuf must hold at least offset + len bytes, or
        // arraycopy throws.
        byte[] _msg = new byte[len];
        int usage;

        System.arraycopy(tokenbuf, offset, _msg, 0, len);

        // This is the reverse of the choice in wrap, matching the value the sender used.
        if (initiator)
            usage = 23;
        else
            usage = 25;

        byte[] computedChecksum = computeMic(header, _msg, encryptionKey, usage, true);

        if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[12] + Thread.currentThread().getName() + messages[13]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[10]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, computedChecksum);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[8]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, _msg);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[5]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, String.valueOf(encryptionKey.getEType()));
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[7] + usage);
        }

        // MessageDigest.isEqual returns false on any byte or length difference, and either case
        // raises BAD_MIC.
        if (!MessageDigest.isEqual(computedChecksum, trailer)) {
            if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
                debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[6]);
                debug.out(Debug.OPTS_CAT_UNMARSHAL, trailer);
                debug.out(Debug.OPTS_CAT_UNMARSHAL, computedChecksum);
            }
            I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[9]);
        }
    }

    /**
     * Returns the payload messages stored in this token.
     *
     * @return The application messages.
     */
    @Override
    byte[] getPayload() throws GSSException {
        // Only a token built by decodeToken, which uses state 3, has a payload set.
        if (state == 3)
            return payload;
        else
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[14], new Integer[]{new Integer(state)});
        return null;
    }
}
