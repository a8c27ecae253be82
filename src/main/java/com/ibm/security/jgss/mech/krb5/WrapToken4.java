/*
 * Base class for wrap tokens, with static factories that turn a message's QOP and the key's
 * encryption type into a Krb5Context through selectParams. The factories then pick the concrete
 * class from that context's type: 7 gives the Krb5WrapToken3 or Krb5WrapStreamToken variant, while
 * 6, 8 and 9 give the bytes or stream variant. The constructor stores the mode, properties,
 * sequence number, direction, key and context, and these fields drive the rest of the class.
 * buildHeader writes the 8-byte header as token id, algorithm bytes, seal algorithm or filler,
 * then filler. parseHeader reads that layout back, followed by an 8-byte sequence number, a
 * checksum and the remaining data.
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

/**
 * Base class of the Krb5 wrap tokens. The token is built from the encryption key's etype and the
 * QOP of the message properties.
 */
abstract class WrapToken4 extends Krb5Token {

    /**
     * parseHeader compares a received token's first two bytes with these and rejects the token on
     * any mismatch.
     */
    protected static final byte[] tokenId = { (byte) 0x02, (byte) 0x01 };
    protected static final byte[] filler3 = {
                      (byte) 0xff, (byte) 0xff
                 };
    /**
     * Takes the place of the seal-algorithm bytes in the header when the message properties do not
     * ask for privacy.
     */
    protected static final byte[] noPrivacyFiller = { (byte) 0xff, (byte) 0xff };
    /**
     * Stored by the constructor and returned by getSequenceNumber; this class does not change it.
     */
    protected int sequenceNumber = 0;
    /**
     * Supplies the algorithm bytes for buildHeader and the type that parseHeader uses to size the
     * checksum.
     */
    protected Krb5Context params = null;
    protected MessageProp messageProp = null;
    protected boolean initiator = true;
    protected EncryptionKey key3 = null;
    protected byte[] cachedBytes = null;
    /**
     * Must be 1, 2 or 3 when set through the full constructor.
     */
    protected int mode;
    private static Debug debug = new Debug();
    private static final String[] messages;

    static {
        // The same masking scheme as the stream token, with its own five masks; each message is
        // used by its index in this array.
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", ""
        };
        messages = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 5) {
                case 0:
                    mask = 106;
                    break;
                case 1:
                    mask = 15;
                    break;
                case 2:
                    mask = 111;
                    break;
                case 3:
                    mask = 80;
                    break;
                default:
                    mask = 112;
                    break;
                }
                chars[j] = (char) (chars[j] ^ mask);
            }
            messages[i] = new String(chars).intern();
        }
    }



    protected WrapToken4(int mode, MessageProp messageProp, int sequenceNumber, boolean initiator,
                EncryptionKey key, Krb5Context params) throws GSSException
    {
        // The mode is checked first, so an invalid mode is reported even if the other arguments
        // are also missing.
        if (mode == 1 || mode == 2 || mode == 3) {
            this.mode = mode;
        } else {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[20], new Integer[] {
                        new Integer(mode)});
        }
        // A missing messageProp or params is reported as BAD_QOP, while a missing key is reported
        // as FAILURE.
        if (messageProp == null) { 
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[19]);
        }
        if (params == null) {
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[21]);
        }
        if (key == null) { 
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[18]);
        }
        this.messageProp = messageProp;
        this.params = params;
        this.sequenceNumber = sequenceNumber;
        this.initiator = initiator;
        this.key3 = key;
    }



    /**
     * Protected constructor for subclasses.
     */
    protected WrapToken4() {
    }



    /**
     * Creates a new wrap token for the given bytes, choosing the token class from the parameters
     * selected for the message properties and key.
     * 
     * @throws GSSException
     *                 Thrown for a missing message property or an unsupported token type
     */
    static WrapToken4 fromBytes(int mode, byte[] bytes, int bytesOffset,
                                int bytesLength, MessageProp messageProp, int sequenceNumber,
                                boolean initiator, EncryptionKey key
    ) throws GSSException {

        // selectParamsForProp rejects a null messageProp before any token is built, so the
        // constructor's own null check is not reached from this path.
        Krb5Context params = selectParamsForProp(messageProp, key);
        // The switch dispatches on the context's type, not on the raw QOP. Any other type is
        // rejected as BAD_QOP.
        switch (params.getType()) {
        case 7:
            return new Krb5WrapToken3(mode, bytes, bytesOffset, bytesLength, messageProp,
                        sequenceNumber, initiator, key, params);
        case 6:
        case 8:
        case 9:
            return new Krb5WrapBytesToken(mode, bytes, bytesOffset, bytesLength, messageProp,
                        sequenceNumber, initiator, key, params);
        default:
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[16], 
                        new Integer[] {new Integer(params.getType())});
            // The method must still produce a value after the helper call, so null is returned if
            // the helper returns normally.
            return null;
        }

    }



    /**
     * Creates a new wrap token reading from the given stream, choosing the token class from the
     * parameters selected for the message properties and key.
     * 
     * @throws GSSException
     *                 Thrown for a missing message property or an unsupported token type
     */
    static WrapToken4 fromStream(int mode, InputStream inputStream, MessageProp messageProp,
                int sequenceNumber, boolean initiator, EncryptionKey key) throws GSSException {
        Krb5Context params = selectParamsForProp(messageProp, key);

        switch (params.getType()) {
        case 7:
            return new Krb5WrapStreamToken(mode, inputStream, messageProp, sequenceNumber,
                        initiator, key, params);
        case 6:
        case 8:
        case 9:
            return new StreamWrapToken4(mode, inputStream, messageProp, sequenceNumber,
                        initiator, key, params);
        default:
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[17], 
                        new Integer[] {new Integer(params.getType())});
            // Same fallthrough as in fromBytes: null is returned only if the helper returns.
            return null;
        }

    }



    /**
     * Selects the token parameters for the given QOP. QOP 0 derives them from the key's
     * encryption type.
     */
    static Krb5Context selectParams(int messageProp_QOP, EncryptionKey key) throws GSSException {
        Krb5Context params = null;
        // QOP 0 means a default chosen from the key. For example, a key with etype 16 yields
        // Krb5Context(5, 8), the same pair that an explicit QOP of 8 produces below. An RC4-HMAC
        // key yields (4, 7), and any other key yields (2, 6).
        if (messageProp_QOP == 0) {
            if (key == null) { 
                I18NException.throwGSSException(GSSException.FAILURE, 0, messages[3]);
            }
            int keyType = key.getEType();
            if (keyType == 16)
                params = new Krb5Context(5, 8);
            else if (EncryptedData.isRc4HMacEncType(keyType))
                params = new Krb5Context(4, 7);
            else
                params = new Krb5Context(2, 6);
            debug.out(Debug.OPTS_CAT_MARSHAL, messages[5] + params + messages[6] + keyType);
            return params;
        }

        // For explicit QOPs the algorithm number is fixed by the QOP and the QOP itself becomes
        // the second argument, so QOP 6 gives (2, 6) and QOP 7 gives (4, 7).
        int alg = 0;
        if (messageProp_QOP == 8)
            alg = 5;
        else if (messageProp_QOP == 6)
            alg = 2;
        else if (messageProp_QOP == 7)
            alg = 4;
        else if (messageProp_QOP == 9) {
            // QOP 9 takes its algorithm from the key's etype, as QOP 0 does, but keeps 9 as the
            // second argument. For example, an etype-16 key gives (5, 9).
            int keyType = key.getEType();
            if (keyType == 16)
                alg = 5;
            else if (EncryptedData.isRc4HMacEncType(keyType))
                alg = 4;
            else
                alg = 2;
        } else {
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[7], new Integer[] {
                        new Integer(messageProp_QOP)});
        }
        params = new Krb5Context(alg, messageProp_QOP);
        debug.out(Debug.OPTS_CAT_MARSHAL, messages[4] + params);
        return params;
    }



    /**
     * Chooses the token parameters from the QOP of the message properties.
     */
    private static Krb5Context selectParamsForProp(MessageProp messageProp, EncryptionKey key)
                throws GSSException {
        // A null messageProp is reported here as BAD_QOP, before selectParams is called.
        if (messageProp == null)
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[0]);
        return selectParams(messageProp.getQOP(), key);
    }



    /**
     * Writes the token header to an output stream.
     * 
     * @param os
     *                The stream to write to.
     * @throws GSSException
     *                 Thrown if the header cannot be built
     */
    protected void writeTo(ByteArrayOutputStream os) throws GSSException {
        // A null stream is reported as an IllegalArgumentException rather than a GSSException.
        if (os == null) {
            I18NException.throwIllegalArgumentException(messages[1]);
        }

        byte[] header = buildHeader();
        os.write(header, 0, header.length);
    }



    /**
     * Builds the 8-byte header.
     * 
     * @return The 8-byte Krb5 Wrap Token header.
     */
    protected byte[] buildHeader() throws GSSException {

        // With the two-byte tokenId and filler3 constants, the length works out to 2 + 2 + 2 + 2 =
        // 8. The layout assumes the algorithm and seal fields from params each fill two bytes.
        byte[] header = new byte[tokenId.length + 2 + 2 + filler3.length];
        if (header.length != 8)
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[2],
                        new Integer[] {new Integer(header.length), new Integer(8)});
        int headerPosition = 0;
        byte[] alg;

        System.arraycopy(tokenId, 0, header, headerPosition, tokenId.length);
        headerPosition += tokenId.length;
        alg = params.getAlgorithmBytes();
        System.arraycopy(alg, 0, header, headerPosition, alg.length);
        headerPosition += alg.length;
        
        byte[] sealAlg;
        // Privacy decides which bytes fill the seal slot: the context's seal algorithm when
        // privacy is on, otherwise noPrivacyFiller.
        if (this.messageProp.getPrivacy()) {
            sealAlg = params.getSealAlgorithmBytes();
        } else {
            sealAlg = noPrivacyFiller;
        }
        
        System.arraycopy(sealAlg, 0, header, headerPosition, sealAlg.length);
        headerPosition += sealAlg.length;

        // Fills the last two bytes of the header. headerPosition is not advanced further because
        // the header ends here.
        System.arraycopy(filler3, 0, header, headerPosition, filler3.length);

        return header;
    }



    /**
     * Splits a received token into header, sequence number, checksum and remaining data.
     */
    protected Krb5ParsedToken parseHeader(byte[] token) throws Exception {

        int sealAlgorithm;
        byte[] data;

        // Sixteen bytes is the 8-byte header plus the 8-byte sequence number. The checksum length
        // is checked separately once the seal algorithm is known.
        if (token == null || token.length < 16) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[14]);
        }

        byte[] tokenHeader = new byte[8];
        System.arraycopy(token, 0, tokenHeader, 0, 8);
        int headerPosition = 0;

        byte[] tokenid = new byte[tokenId.length];
        System.arraycopy(token, headerPosition, tokenid, 0, tokenId.length);
        debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[8]);
        debug.out(Debug.OPTS_CAT_UNMARSHAL, tokenid);
        // The rejection message carries the two received id bytes as decimal strings joined
        // together.
        if (!Arrays.equals(tokenid, tokenId)) { 
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[9], 
                    new String[] { Byte.toString(tokenid[0]) + Byte.toString(tokenid[1])});
        }
        headerPosition += tokenId.length;

        // read the SGN_ALG field from the wrap token.
        byte[] sgnAlg = new byte[2];
        System.arraycopy(token, headerPosition, sgnAlg, 0, 2);
        // SGN_ALG is decoded big-endian, and the value is only logged and passed on, not checked
        // against params.
        int signAlgorithm = Krb5Context.readIntBigEndian(sgnAlg);
        debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[10] + signAlgorithm);
        headerPosition += 2;

        byte[] sealAlg = new byte[2];
        System.arraycopy(token, headerPosition, sealAlg, 0, 2);
        sealAlgorithm = Krb5Context.readSealAlgorithm(sealAlg);
        debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[11] + sealAlgorithm);
        headerPosition += 2;
        // The filler bytes are skipped without checking their values.
        headerPosition += filler3.length; // skip filler3
        byte[] sequenceNumber = new byte[8];
        System.arraycopy(token, headerPosition, sequenceNumber, 0, 8);
        debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[13]);
        debug.out(Debug.OPTS_CAT_UNMARSHAL, sequenceNumber);
        headerPosition += 8;

        byte[] checkSum;
        int checkSumLength;
        // For example, a 40-byte token with seal algorithm 8 has a 20-byte checksum at bytes 16 to
        // 35 and 4 bytes of data at bytes 36 to 39. Seal 9 gives 20 bytes only when params has
        // type 8; every other case uses 8 bytes.
        if (sealAlgorithm == 8)
            checkSumLength = 20;
        else if (sealAlgorithm == 9 && params.getType() == 8)
            checkSumLength = 20;
        else
            checkSumLength = 8;
        // This guards the variable-length checksum. A token that ends exactly after the checksum
        // passes and yields empty data.
        if (token.length < headerPosition + checkSumLength)
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[14]);
        checkSum = new byte[checkSumLength];
        System.arraycopy(token, headerPosition, checkSum, 0, checkSum.length);
        debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[15]);
        debug.out(Debug.OPTS_CAT_UNMARSHAL, checkSum);
        headerPosition += checkSum.length;

        // Everything after the checksum is returned as data, whatever its length.
        data = new byte[token.length - headerPosition];
        System.arraycopy(token, headerPosition, data, 0, data.length);
        debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[12]);
        debug.out(Debug.OPTS_CAT_UNMARSHAL, data);

        return new Krb5ParsedToken(signAlgorithm, sealAlgorithm, tokenHeader, sequenceNumber, checkSum, data);
    }



    /**
     * Returns the value given to the constructor, not one read from a parsed token.
     */
    int getSequenceNumber() {
        return sequenceNumber;
    }



    /**
     * Getter for the encoded token.
     * 
     * @return The data representing the token.
     */
    abstract byte[] encodeToken() throws GSSException;

}
