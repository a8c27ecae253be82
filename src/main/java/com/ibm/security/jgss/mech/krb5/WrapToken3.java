package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * This class implements the Wrap token for the Kerberos GSS mechanism.
 */
class WrapToken3 extends KerberosToken {

    private byte [] token;
    private int tokenOffset;
    private int tokenLength;
    private byte [] payload;
    
    /**
     * Construct a WrapToken3 from the given token bytes.
     */
    protected WrapToken3 (int state, byte [] token, int offset, int length,
        MessageProp msgProp, int sequenceNumber, boolean initiator,
        EncryptionKey key, byte [] keyBytes)
        throws GSSException {

        super(state, msgProp, sequenceNumber, initiator, key, keyBytes);
        parseToken(token, offset, length, keyBytes);
    }

    /**
     * Construct a WrapToken3 without token bytes.
     */
    protected WrapToken3 (int state, MessageProp msgProp, int sequenceNumber,
        boolean initiator, EncryptionKey key, byte [] keyBytes)
        throws GSSException {

        super(state, msgProp, sequenceNumber, initiator, key, keyBytes);
    }

    /**
     * Construct a WrapToken3 for a received token with its expected MIC and header.
     */
    private WrapToken3 (int state, byte [] token, int offset, int length, 
        MessageProp msgProp, int sequenceNumber, boolean initiator,
        EncryptionKey key, byte [] keyBytes, byte [] expectedMic, 
        byte [] header) throws GSSException {

        super(state, msgProp, sequenceNumber, initiator, key, keyBytes, header, 
            expectedMic);
        parseToken(token, offset, length, header);
    }

    //************************ parseToken ***************************

    /**
     * Store the received token and set state.
     */
    private void parseToken(byte [] token, int offset, int length, 
        byte [] iv) throws GSSException {

        //Initialize
        if (token == null)
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                strings[19]);

        //Copy token, making sure all fields exists.
        this.token = token;
        tokenOffset = offset;
        tokenLength = length;

        if ((offset != 0) || ((token.length - offset) != length)) {

            if ((token.length - offset) < length)
                I18NException.throwGSSException(GSSException.FAILURE,
                    0, strings[20],
                    new Integer [] {new Integer(token.length),
                        new Integer(offset),
                        new Integer(length)});

            //Trim token and accounted for offset.
            byte [] trimmed = new byte[length];
            System.arraycopy(token, offset, trimmed, 0, length);
            this.token = trimmed;
            tokenOffset = 0;
        }

        //Use the given IV if there is one.
        if (iv != null)
            keyData = iv;

        //Keep a copy of the payload of a received token.
        if (state == 3) {
            payload = new byte[tokenLength];
            System.arraycopy(this.token, tokenOffset, payload, 0, tokenLength);
        }
    }

    //****************************** WRAP *******************************

    /**
     * Construct the wrapped token: a 16 byte header holding the plaintext
     * header and the sequence number, followed by its checksum.
     */
    @Override
    byte[] wrap() throws GSSException {
        
        //Check whether this is a valid state.
        if (state != 1)
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, 
                strings[14],
                new Integer [] {new Integer(state)});

        try {
        if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
            debug.out(Debug.OPTS_CAT_MARSHAL, strings[13] + tokenLength +
                strings[12] + tokenOffset + strings[15]);
            debug.out(Debug.OPTS_CAT_MARSHAL, token);
        }

        //Start building wrapped token.
        ByteArrayOutputStream wrappedToken = new ByteArrayOutputStream();

        //Create Header.
        byte [] plainTokenBytes = buildPlaintext();

        //Get the sequence number field.
        byte [] sequence = new CipherHelper().encodeSequence(sequenceBytes);
        debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[16]);
        debug.out(Debug.OPTS_CAT_UNMARSHAL, sequence);

        //Put header and sequence number together.
        byte [] tokenHeader = new byte [16];
        System.arraycopy(plainTokenBytes, 0, tokenHeader,
            0, plainTokenBytes.length);
        System.arraycopy(sequence, 0, tokenHeader,
            plainTokenBytes.length, sequence.length);
        //Add header onto wrapped token.
        wrappedToken.write(tokenHeader);

        //Get keyusage.
        int usage = (initiator? 25 : 23);

        //Add the checksum to wrapped token.
        wrappedToken.write(computeMic(tokenHeader, token, key, usage, true));

        return wrappedToken.toByteArray();
        } catch (GSSException e) { throw e; } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                strings[17], new String [] {
                e.toString()});
        }
        return null;
    }

    //******************************* UNWRAP *****************************

    /**
     * Unwrap the token.
     */
    @Override
    Krb5Token unwrap() throws GSSException {
                                                       
        //Check whether this is a valid state.
        if (state != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, 
                strings[10],
                new Integer [] {new Integer(state)});
        }

        if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
            debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[9]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, token);
        }

        //Create WrapToken3 and return it.
        return decodeToken(token);
    }

    //******************************* decodeToken *************************

    /**
     * Decode token and store values.
     */
    protected Krb5Token decodeToken(byte [] token) throws GSSException { 
        try {
            TokenParts tokenParts = parseParts(token);
            int sequenceNumber = new CipherHelper().decodeSequence(tokenParts.getSequence());
            MessageProp msgProp = new MessageProp(false);
            
            //Create and return WrapToken3.
            return new WrapToken3(3, token, 0,
                token.length, msgProp, sequenceNumber, initiator, key,
                tokenParts.getSequence(), tokenParts.getExpectedMic(),
                tokenParts.getHeader());

        } catch (GSSException e) { throw e; } catch (Exception ex) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                strings[11], new String [] {ex.toString()});
        }
        return null;
    }

    //******************************* verifyMIC ******************************

    /**
     * Verify this token. All error checking should already
     * occured at this point.
     */
    @Override
    void verify(byte [] token, int offset, int length) throws GSSException {

        //Check whether this is a valid state.
        if (state != 3)
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, 
                strings[8],
                new Integer [] {new Integer(state)});

        //Copy the data to check.
        byte [] xferBuf = new byte[length];
        System.arraycopy(token, offset, xferBuf, 0, length);


        //Get keyusage.
        int usage = (initiator? 23 : 25);

        //Compute checksum.
        byte [] computedChecksum = computeMic(header, xferBuf, key, usage, true);

        //Print debug details.
        if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
            debug.out(Debug.OPTS_CAT_UNMARSHAL,
                strings[6] + Thread.currentThread().getName() +
                strings[3]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[0]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, computedChecksum);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[7]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, xferBuf);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[4]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, String.valueOf(key.getEType()));
            debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[2] + usage);
        }

        //Compare local and given checksum.
        if (MessageDigest.isEqual(computedChecksum, expectedMic))
            return;

        if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
            debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[5]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, expectedMic);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, computedChecksum);
        }

        //Throw error.
        I18NException.throwGSSException(GSSException.BAD_MIC, 0, strings[1]);
    }

    //******************************* getPayload ***************************
    @Override
    byte [] getPayload() throws GSSException {
        if (state == 3)
            return payload;

        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[18],
            new Integer [] {new Integer(state)});
        return null;
    }


    private static final String [] strings;

    static {
        String [] masked = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "",
        };
        strings = new String[masked.length];
        for (int i = 0; i < masked.length; i++)
            strings[i] = decode(masked[i]);
    }

    // The strings are stored XOR-masked and unmasked once when the class loads.
    private static String decode(String masked) {
        char [] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 24;
                    break;
                case 1:
                    mask = 94;
                    break;
                case 2:
                    mask = 125;
                    break;
                case 3:
                    mask = 1;
                    break;
                default:
                    mask = 50;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

}
