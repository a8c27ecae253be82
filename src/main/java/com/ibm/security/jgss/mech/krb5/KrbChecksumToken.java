package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;

import java.security.MessageDigest;

import org.ietf.jgss.GSSException;

class KrbChecksumToken {
    // These fields will be used to compute the checksum.
    private byte prefix[] = null;
    private byte sequenceNumber[] = null;
    private int tokenType = 0;
    private EncryptionKey key;
    private boolean isInitiator = false;
    private byte[] checksum = null;
    private Debug debug = new Debug();

    // Key usage passed to the checksum computation.
    private int keyUsage;

    private final static String STR[];
    static {
        String s[] = {
            "?\\%:}{&K|8^CGuY&", // 0
	    "l^MO!^^S`[$7[@:mDbkCT!_P^~C6;(b?5q_tMcw", // 1
	    " $}Qw*7w*Y_~", // 2
	    "-oM6;", // 3
	    "H]V_mY~_?i", // 4
 	    "w'm|g9y>:~", // 5
  	    "Z,mlZ{/%I&", // 6
   	    "1*,^&J^}YQ", // 7
   	    "a#C?^pC#YBE;2O+r@", // 8
    	    "7U& w~~-Y", // 9
    	    "3DS><Dqb9Dq#Bi;4", // 10
      	    "i0+i{H] &/o?ti-" // 11
        };
        // The strings are stored XOR-masked with a five character key.
        char mask[] = {47, 126, 31, 56, 38};
        for (int i = 0; i < s.length; i++) {
            char chars[] = s[i].toCharArray();
            for (int j = 0; j < chars.length; j++)
                chars[j] ^= mask[j % 5];
            s[i] = new String(chars).intern();
        }
        STR = s;
    }

    /** Construct the KrbChecksumToken from the sequence number
     * and other tokens necessary to build a checksum later
     * with withChecksum().
     *
     * @param seqNumber the 8 or 16 byte sequence number.
     * @param prefix bytes used to calculate the MIC (but this class accepts any bytes).
     * @param key the encryption key.
     * @throws GSSException Containing the error conditions for the operation.
     */
    KrbChecksumToken(byte seqNumber[], byte prefix[], EncryptionKey key)
    throws GSSException {
        if (seqNumber.length != 8 && seqNumber.length != 16) {
           I18NException.throwGSSException(GSSException.BAD_STATUS, 0, STR[11],
                new Integer[] {new Integer(8), new Integer(seqNumber.length)});
        }
        this.prefix = prefix;
        this.sequenceNumber = seqNumber;
        this.key = key;
    }

    /** Construct the KrbChecksumToken from the sequence number
     * and other tokens necessary
     * to build a checksum later with withChecksum().
     * @param seqNumber the 8 or 16 byte sequence number.
     * @param prefix bytes used to calculate the MIC (but this class accepts any bytes).
     * @param key the encryption key.
     * @param keyUsage the <b>int</b> key usage.
     * @throws GSSException Containing the error conditions for the operation.
     */
    KrbChecksumToken(byte seqNumber[], byte prefix[], EncryptionKey key,
                     int keyUsage) throws GSSException {
        if (seqNumber.length != 8 && seqNumber.length != 16) {
            I18NException.throwGSSException(GSSException.BAD_STATUS, 0, STR[5],
                new Integer[] {new Integer(8), new Integer(seqNumber.length)});
        }
        this.prefix = prefix;
        this.sequenceNumber = seqNumber;
        this.key = key;
        this.keyUsage = keyUsage;
    }

    /** Construct the KrbChecksumToken from the sequence number
     * and other tokens necessary to build a checksum later with withChecksum().
     *
     * @param seqNumber the 8 or 16 byte sequence number.
     * @param prefix bytes used to calculate the MIC (but this class accepts any bytes).
     * @param key the encryption key.
     * @param isTokenFromInitiator true if token was created by the initiator.
     * @param keyUsage the <b>int</b> key usage.
     * @throws GSSException Containing the error conditions for the operation.
     */
    KrbChecksumToken(byte seqNumber[], byte prefix[], EncryptionKey key,
                     boolean isTokenFromInitiator, int keyUsage) throws GSSException {
        // Same as the other constructor except we can set isInitiator.
        this(seqNumber, prefix, key);
        this.isInitiator = isTokenFromInitiator;
        this.keyUsage = keyUsage;
    }

    /** Construct the KrbChecksumToken from the sequence number,
     * the other tokens and an already computed checksum.
     *
     * @param seqNumber the 8 or 16 byte sequence number.
     * @param prefix bytes used to calculate the MIC (but this class accepts any bytes).
     * @param key the encryption key.
     * @param checksum the checksum bytes.
     * @param isTokenFromInitiator true if token was created by the initiator.
     * @param keyUsage the <b>int</b> key usage.
     * @throws GSSException Containing the error conditions for the operation.
     */
    private KrbChecksumToken(byte seqNumber[], byte prefix[], EncryptionKey key,
                             byte checksum[], boolean isTokenFromInitiator, int keyUsage)
                             throws GSSException {
        this(seqNumber, prefix, key);
        this.checksum = checksum;
        this.isInitiator = isTokenFromInitiator;
        this.keyUsage = keyUsage;
    }

    /** Computes the checksum for the encryption type of the key and
     * returns a new token holding it.
     * @throws GSSException Containing the error conditions for the operation.
     */
    KrbChecksumToken withChecksum() throws GSSException {
        try {
            byte newChecksum[] = null;

            switch (key.getEType()) {
            case 17:
                newChecksum = makeAes128Checksum();
                break;
            case 18:
                newChecksum = makeAes256Checksum();
                break;
            default:
                I18NException.throwGSSException(GSSException.BAD_QOP, 0, STR[9],
                    new Integer[] {new Integer(key.getEType())});
                break;
            }

            debug.out(Debug.OPTS_CAT_MARSHAL, STR[10]);
            debug.out(Debug.OPTS_CAT_MARSHAL, newChecksum);

            return new KrbChecksumToken(sequenceNumber, prefix, key, newChecksum,
                                        isInitiator, keyUsage);
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, STR[8],
                 new String[] {e.toString()});
        }
        // Won't get here, but the compiler doesn't know that.
        return null;
    }

    /** Compute the checksum.
     * @throws GSSException Containing the error conditions for the operation.
     * @return the 12 byte checksum.
     */
    byte[] computeChecksum() throws GSSException {
        return withChecksum().getChecksum();
    }

    /** Verify that the checksum computed from the original data
     * matches the checksum in this object.
     * @param newChecksum the newly computed checksum to be matched
     * with the original one.
     * @return true on success.
     * @throws GSSException Containing the error conditions for the operation.
     */
    boolean verifyChecksum(byte newChecksum[]) throws GSSException {
        if (checksum == null)
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, STR[6]);

        return MessageDigest.isEqual(newChecksum, checksum);
    }

    /** Get the checksum.
     * @return the byte array of the checksum.
     * @throws GSSException Containing the error conditions for the operation.
     */
    byte[] getChecksum() throws GSSException {
        if (checksum == null)
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, STR[7]);

        return checksum;
    }

    /** Gets the first 8 bytes of the provided byte array.
     * @param input the byte array from which one can retrieve
     * the first 8 bytes.
     * @return the first 8 bytes of input. Throws GSSException
     * if the length of the input is < 8 bytes.
     * @throws GSSException Containing the error conditions for the operation.
     */
    byte[] first8Bytes(byte input[]) throws GSSException {
        byte checksum8Bytes[] = null;
        if (input.length == 8)
            return input;
        else if (input.length > 8) {
            checksum8Bytes = new byte[8];
            System.arraycopy(input, 0, checksum8Bytes, 0, 8);
            return checksum8Bytes;
        } else {
            I18NException.throwGSSException(GSSException.BAD_MIC, 0, STR[0],
                 new Integer[] {new Integer(input.length), new Integer(8)});
        }
        return null;
    }

    /** Gets the second 8 bytes of the provided byte array.
     * @param input the byte array from which one can retrieve
     * the second 8 bytes, as long as the length is >= 16.
     * @return the second array of 8 bytes of input. Throws GSSException
     * if the length of the input is < 16 bytes.
     * @throws GSSException Containing the error conditions for the operation.
     */
    byte[] second8Bytes(byte input[]) throws GSSException {
        byte checksum8Bytes[] = null;
        if (input.length >= 16) {
            checksum8Bytes = new byte[8];
            System.arraycopy(input, 8, checksum8Bytes, 0, 8);
            return checksum8Bytes;
        } else {
            I18NException.throwGSSException(GSSException.BAD_MIC, 0, STR[4],
                 new Integer[] {new Integer(input.length), new Integer(8)});
        }
        return null;
    }

    /** Computes a MIC and returns it.
     *
     * @param checksumLength the expected length of the checksum.
     * @param checksumType the checksum type used for the computation.
     * @return the <b>byte[]</b> containing the MIC.
     * @throws GSSException Containing the error conditions for the operation.
     */
    private byte[] makeChecksum(int checksumLength, int checksumType) throws GSSException {
        byte newChecksum[] = null;
        byte chainedBytes[] = null;

        try {
            // The prefix followed by the sequence number.
            chainedBytes = new byte[sequenceNumber.length + prefix.length];
            System.arraycopy(prefix, 0, chainedBytes, 0, prefix.length);
            System.arraycopy(sequenceNumber, 0, chainedBytes, prefix.length, sequenceNumber.length);
            newChecksum = new Checksum(checksumType, chainedBytes, key, keyUsage).getBytes();
            // Check the size of the computed checksum.
            if (newChecksum.length != checksumLength)
                I18NException.throwGSSException(GSSException.FAILURE, 0, STR[3],
                     new Integer[] {new Integer(newChecksum.length), new Integer(12)});
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                 STR[1], new String[] {STR[2], e.toString()});
        }

        return newChecksum;
    }

    /** Computes the 12 byte MIC with checksum type 15, used for
     * encryption type 17.
     *
     * @return the <b>byte[]</b> containing the MIC.
     * @throws GSSException Containing the error conditions for the operation.
     */
    private byte[] makeAes128Checksum() throws GSSException {
        return makeChecksum(12, 15);
    }

    /** Computes the 12 byte MIC with checksum type 16, used for
     * encryption type 18.
     *
     * @return the <b>byte[]</b> containing the MIC.
     * @throws GSSException Containing the error conditions for the operation.
     */
    private byte[] makeAes256Checksum() throws GSSException {
        return makeChecksum(12, 16);
    }
}
