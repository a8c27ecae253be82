/*
 * Builds, verifies and carries wrap tokens in three modes: mode 1 builds an outgoing token, mode 2
 * parses a received one, and mode 3 holds the application data recovered by parsing. buildToken
 * lays out prefix, header, an 8-byte confounder, the data and a flag byte, checksums that buffer,
 * then encrypts all of it after its first 12 bytes when privacy is requested. parseToken reverses
 * this: it recovers the sequence number with the token's own checksum, decrypts if the seal
 * algorithm says so, rebuilds the same buffer and compares checksums. Both directions share
 * computeChecksum and deriveKey, so any change to the buffer layout or key steps must be made on
 * both sides.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Confounder;
import com.ibm.security.krb5.internal.crypto.CryptoUtils;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Wrap token whose payload is checksummed and, when privacy is requested,
 * encrypted with a key derived from the session key.
 */
class Krb5WrapToken3 extends WrapToken4 {

    /**
     * Written as the last octet of the checksum input. parseToken drops this octet from the data
     * but does not compare its value.
     */
    private static final byte flagOne = 1;

   
    private static final int versionOne = 1; 


    /**
     * Used as the confounder length, as the length of the truncated checksum and as the offset
     * where application data starts in the decrypted plaintext.
     */
    private static final int checksumLength = 8; 

  
    /**
     * Each base-key byte is XORed with this before key derivation; for example 0x12 becomes 0xe2.
     */
    private static final byte keyXorMask = (byte) 0xf0; 


    /**
     * Placed first in every checksum input. In the non-confidential path encryptPayload drops the
     * first 12 bytes, so buildToken's length check passes only when prefix plus header add up to
     * 12 bytes.
     */
    private static final byte[] prefix = CryptoUtils.toBytes(13);

  
    /**
     * In buildToken this is the application data to wrap, and in derive it is the received token.
     * After the array constructor it always starts at offset 0 and is exactly tokenLength bytes
     * long.
     */
    private byte[] tokenBytes;
    private int tokenOffset;
    private int tokenLength;
    /**
     * Set only in mode 3 and returned by encodeToken.
     */
    private byte[] payload;
    private Debug debug = new Debug();
    /**
     * Filled once at class load through intern. Entries serve as error and debug text, and entries
     * 13 and 15 name the digest and MAC algorithms used by computeChecksum.
     */
    private static final String[] messages4 = new String[20];
    
    static {
		messages4[0] = intern("");
		messages4[1] = intern("");
		messages4[2] = intern("");
		messages4[3] = intern("");
		messages4[4] = intern("");
		messages4[5] = intern("");
		messages4[6] = intern("");
		messages4[7] = intern("");
		messages4[8] = intern("");
		messages4[9] = intern("");
		messages4[10] = intern("");
		messages4[11] = intern("");
		messages4[12] = intern("");
		messages4[13] = intern("");
		messages4[14] = intern("");
		messages4[15] = intern("");
		messages4[16] = intern("");
		messages4[17] = intern("");
		messages4[18] = intern("");
		messages4[19] = intern("");
	}

    /**
     * Copies bytes only when needed. If the offset is 0 and the length covers the whole array, the
     * array is kept as it is. If fewer than tokenLenArg bytes remain after the offset, FAILURE is
     * thrown. Otherwise the slice is copied: a 20-byte array with offset 4 and length 10 gives a
     * new 10-byte array holding bytes 4 to 13, and the offset becomes 0.
     */
    protected Krb5WrapToken3(
					                int modeArg,
					                byte[] tokenBytesArg,
					                int tokenOffsetArg,
					                int tokenLenArg,
					                MessageProp msgPropArg,
					                int localSeqNumberArg,
					                boolean initiatorArg,
					                EncryptionKey keyArg,
					                Krb5Context context) throws GSSException {
        super(modeArg, msgPropArg, localSeqNumberArg, initiatorArg, keyArg, context);

        if (tokenBytesArg == null) {
            I18NException.throwGSSException(
            				GSSException.FAILURE,
            				0,
            				messages4[5]);
        }
        tokenBytes = tokenBytesArg;
        tokenOffset = tokenOffsetArg;
        tokenLength = tokenLenArg;

        
        if (tokenOffsetArg == 0 && (tokenBytesArg.length - tokenOffsetArg) == tokenLenArg) {
            // Do nothing
        } else if ((tokenBytesArg.length - tokenOffsetArg) < tokenLenArg) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages4[4], new Integer[] {
					new Integer(tokenBytesArg.length), new Integer(tokenOffsetArg), new Integer(tokenLenArg) });
        } else {
            tokenBytes = new byte[tokenLenArg];
            System.arraycopy(tokenBytesArg, tokenOffsetArg, tokenBytes, 0, tokenLenArg);
            tokenOffset = 0;
        }
        // Mode 3 keeps its own copy as payload, so encodeToken returns an array apart from
        // tokenBytes.
        if (modeArg == 3) {
            payload = new byte[tokenLength];
            System.arraycopy(tokenBytes, tokenOffset, payload, 0, tokenLength);

        }
    }

    /*
     * This constructor is called by sub-class.
     */
    protected Krb5WrapToken3(
                            int modeArg,
                            MessageProp msgPropArg,
                            int localSeqNumberArg,
                            boolean initiatorArg,
                            EncryptionKey keyArg,
                            Krb5Context context) throws GSSException {
        // tokenBytes and payload stay null here. The subclass has to feed token bytes to
        // parseToken itself, as the stream subclass's derive does.
        super(modeArg, msgPropArg, localSeqNumberArg, initiatorArg, keyArg, context);
    }


    /**
     * Only a mode-3 token can be encoded; any other mode throws FAILURE with the mode.
     */
    @Override
    byte[] encodeToken() throws GSSException {
        if (mode == 3) {
            return payload;
        } else {
            I18NException.throwGSSException(
            				GSSException.FAILURE,
            				0,
            				messages4[0],
            				new Integer[]{new Integer(mode)});
        }
        return null;
    }


    /**
     * Only mode 1 builds. Steps run in order: header, checksum input, checksum, encrypted sequence
     * number, payload encryption, length check, then output.
     */
    @Override
    byte[] buildToken() throws GSSException {
        
    	if (mode != 1) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages4[12], new Integer[] { new Integer(mode) });
			return null;
        }
        try {
            if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
                debug.out(Debug.OPTS_CAT_MARSHAL,
                              messages4[9] + tokenLength
                            + messages4[8] + tokenOffset
                            + messages4[7]);
                debug.out(Debug.OPTS_CAT_MARSHAL, tokenBytes);
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            byte[] header = buildHeader();


            // Layout is prefix | header | 8-byte confounder | data | flag. With 5 data bytes the
            // buffer is prefix.length + header.length + 14 bytes long.
            byte[] octetsForChecksum =
			                new byte[ prefix.length 
									+ header.length 
									+ checksumLength
			                        + tokenBytes.length 
			                        + 1]; // plain text

            System.arraycopy(prefix, 0, octetsForChecksum,
                                0, prefix.length);
			int offset = prefix.length;

            System.arraycopy(header, 0, octetsForChecksum,
                                offset, header.length);
			offset += header.length;

            // Confounder.bytes supplies the 8 bytes that sit between the header and the data.
            byte[] confounder = Confounder.bytes(checksumLength);

            System.arraycopy(confounder, 0, octetsForChecksum,
                                 offset, checksumLength);

			offset += checksumLength;

            System.arraycopy(tokenBytes, tokenOffset, octetsForChecksum,
                                 offset, tokenLength);

			offset += tokenLength;

            octetsForChecksum[offset] = flagOne;

            // The checksum must come first, because Krb5Checksummer needs it to encrypt the
            // sequence number.
            byte[] rawChecksum = 
                computeChecksum(key3,
                                octetsForChecksum);

            Krb5Checksummer checksummer = 
                    new Krb5Checksummer(initiator, rawChecksum, key3);

            byte[] encryptedSeqNumber = 
                checksummer.encryptSequenceNumber(sequenceNumber);

            byte[] cipherText = null;
            
            // The key-derivation input depends on the 2478 behaviour setting: without it, the
            // plain 4-byte sequence number; with it, the encrypted sequence number. parseToken
            // makes the same choice, so both peers need the same setting.
            if (!GSSUtil.is2478Behavior()) {
    		    byte[] seqBytes = new byte[4];
    		    Krb5Token.writeIntBigEndian(sequenceNumber, seqBytes);
			    
			    cipherText = encryptPayload(key3,
											  seqBytes,
											  octetsForChecksum,
			                                  messageProp.getPrivacy());
            } else {
			        cipherText = encryptPayload(key3,
											  encryptedSeqNumber,
			                                  octetsForChecksum,
			                                  messageProp.getPrivacy());
			}

			// Ciphertext must be confounder, data and flag byte long; with 5 data bytes that is 8
			// + 5 + 1 = 14.
			int expectedLen = checksumLength + tokenBytes.length + 1;
            
			if (cipherText.length != expectedLen) {
				I18NException
						.throwGSSException(GSSException.FAILURE, 0, messages4[10],new Integer[]{  new Integer(cipherText.length), new Integer(expectedLen) });
			}

            // Build the final token
            bos.write(header);                          // header
            // Output order is header, encrypted sequence number, raw checksum, ciphertext. The
            // checksum is sent in clear because the receiver needs it to recover the sequence
            // number.
            bos.write(encryptedSeqNumber);               // encrypted sequence number
            bos.write(rawChecksum);                     // raw checksum
            bos.write(cipherText);                      // ciphertext

            return wrapToken(bos.toByteArray());
        } catch (GSSException gsse) {
                    // GSSExceptions are rethrown unchanged; any other exception becomes FAILURE
                    // carrying e.toString().
                    throw gsse;
        } catch (Exception e) {

        	I18NException.throwGSSException(GSSException.FAILURE, 0, messages4[11], new String[] { e.toString() });


        }

        return null;    // can not get here.
    }


    @Override
    Krb5Token derive() throws GSSException {
        // Only mode 2 parses. unwrapToken takes the token from the stored array at its offset and
        // length before parseToken checks it.
        if (mode != 2) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages4[19], new Integer[] { new Integer(mode) });
        }

        if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
            debug.out(Debug.OPTS_CAT_UNMARSHAL,
                            messages4[17] + tokenLength
                          + messages4[18] + tokenOffset
                          + messages4[16]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL,
                                          tokenBytes);
        }

        return parseToken(unwrapToken(tokenBytes, tokenOffset, tokenLength));
    }


    /*
     * Verifies a received token, decrypting its payload when it is
     * confidential, and returns an unwrap-mode token holding the
     * application data.
     */
    protected Krb5Token parseToken(byte[] genericBytes) throws GSSException {

        try {
            Krb5ParsedToken parsedToken = parseHeader(genericBytes);

            Krb5Checksummer checksummer = 
                new Krb5Checksummer(initiator, parsedToken.getChecksum(), key3);
            // Uses the received checksum to recover the sequence number, mirroring the order in
            // buildToken.
            int seqNumber = checksummer.decryptSequenceNumber(parsedToken.getSequenceNumber());
            
            byte[] octetsForDecryption = null;
			int rfc1964errata = -1;

			int sealAlgorithm = parsedToken.getSealAlgorithm();

			// Seal algorithm 7 means encrypted data and 9 means plain data; any other value throws
			// BAD_QOP. rfc1964errata is set to 0 only for algorithm 7 and later becomes the
			// privacy flag.
			if (sealAlgorithm == 7) {
				rfc1964errata = 0;
				if (!GSSUtil.is2478Behavior()) {
					byte[] seqBytes = new byte[4];
					Krb5Token.writeIntBigEndian(seqNumber, seqBytes);
					octetsForDecryption = decryptPayload(key3, seqBytes, parsedToken.getData());
				} else {
					octetsForDecryption = decryptPayload(key3, parsedToken.getSequenceNumber(), parsedToken.getData());
				}

			} else if (sealAlgorithm == 9) {
				octetsForDecryption = parsedToken.getData();
			} else {
				I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages4[2], new Integer[] { new Integer(sealAlgorithm) });
			}

			// get actual application data
			byte[] data = new byte[octetsForDecryption.length 
							- checksumLength - 1];
			
			System.arraycopy(octetsForDecryption, checksumLength, data, 0, data.length);
            // Rebuilds prefix | header | plaintext. The plaintext still holds the confounder and
            // flag byte, so this matches the buffer buildToken checksummed.
            byte[] octetsForChecksum =
			                  new byte[ prefix.length
									  + parsedToken.getHeader().length
									  + octetsForDecryption.length];

			System.arraycopy(prefix, 0, octetsForChecksum, 0, prefix.length);
			int offset = prefix.length;

			System.arraycopy(parsedToken.getHeader(), 0, octetsForChecksum, offset, parsedToken.getHeader().length);
			offset += parsedToken.getHeader().length;

			System.arraycopy(octetsForDecryption, 0, octetsForChecksum, offset, octetsForDecryption.length);

			byte[] localChecksum = computeChecksum(key3, octetsForChecksum);

			// MessageDigest.isEqual compares the arrays; on a mismatch BAD_MIC is thrown and no
			// data is returned.
			if (!MessageDigest.isEqual(localChecksum, parsedToken.getChecksum())) {
				I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages4[1]);
			}

			// generate a new token
			MessageProp msgProp = new MessageProp(false);
			msgProp.setPrivacy(rfc1964errata == 0 ? true : false);
			
			// The caller's MessageProp is updated to show whether the received token was
			// encrypted.
			messageProp.setPrivacy(msgProp.getPrivacy());
			
			// Returns a mode-3 token with the data at offset 0, the recovered sequence number, and
			// the context that selectParams gives for this seal algorithm.
			return new Krb5WrapToken3(
											3,
											data,
											0,
											data.length,
											msgProp,
											seqNumber,
			                                initiator,
			                                key3, 
											selectParams(sealAlgorithm, key3));
        } catch (GSSException gsse) {
            throw gsse;
        } catch (Exception e) {
        	// Non-GSS failures, including bad array sizes, are reported as FAILURE with the
        	// exception text.
        	I18NException.throwGSSException(GSSException.FAILURE, 0, messages4[3], new String[] {e.toString()});
                    
        }
        return null; // can not get here
    }
    
    private byte[] encryptPayload(EncryptionKey baseKey,
			                                           byte[] seqBytes,
			                                           byte[] plainText,
			                                           boolean confidentialArg) throws Exception {

		// skip the first 12 bytes of the plain text
		byte[] octetsForEncryption = new byte[plainText.length - 12];
		// Drops the first 12 bytes of the checksum input; without privacy the rest is returned
		// unencrypted.
		System.arraycopy(plainText, 12, octetsForEncryption, 0, octetsForEncryption.length);
		if (!confidentialArg) {
			return octetsForEncryption;
		}
		// The key depends on seqBytes, so each sequence number gets its own encryption key.
		byte[] localKey = deriveKey(baseKey, seqBytes);

		return CryptoUtils.crypt(localKey,
										                 octetsForEncryption,
										                 0,
										                 octetsForEncryption.length,
										                 true);
	}

	/**
	 * Decrypts the whole ciphertext with the key derived for the given sequence bytes; the caller
	 * passes the same kind of sequence bytes that buildToken used.
	 */
	private byte[] decryptPayload(EncryptionKey baseKey,
			                                          byte[] seqBytes,
			                                          byte[] cipherText) throws Exception {

		byte[] localKey = deriveKey(baseKey, seqBytes);

		byte[] payload = CryptoUtils.crypt(localKey,
										               cipherText,
										               0,
										               cipherText.length,
										               false);

		// the result must be at least one block plus one byte long
		final int block = 8;
		final int blockPlusOne = block + 1;

		// Anything under 9 bytes cannot hold the 8-byte confounder and the flag byte, so FAILURE
		// is thrown with the actual and minimum lengths.
		if (payload.length < blockPlusOne) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages4[6], new Integer[] { new Integer(payload.length), new Integer(blockPlusOne) });
        }

		return payload;

	}

	private byte[] deriveKey(EncryptionKey baseKey, byte[] seqBytes) throws Exception {
		// get the base key bytes
		byte[] baseKeyBytes = baseKey.getBytes();

		byte[] localKeyBytes = new byte[baseKeyBytes.length];

		for (int i = 0; i < baseKeyBytes.length; ++i) {
			// XORs each byte with keyXorMask; the & 0xff keeps only the low 8 bits before the
			// cast.
			localKeyBytes[i] = (byte)((baseKeyBytes[i] ^ keyXorMask) & 0xff);
		}

		// Keeps the base key's type and version number, so only the key bytes differ.
		EncryptionKey derivedKey =
			new EncryptionKey(localKeyBytes,
							     baseKey.getKeyType(),
							     baseKey.getKeyVersionNumber());

	
		
		// Krb5KeyDerivation turns the masked key and the sequence bytes, with 0 as its third
		// argument, into the final key bytes.
		return new Krb5KeyDerivation(
					derivedKey,
					seqBytes,
			        0).deriveKey();

	}

    private byte[] computeChecksum(EncryptionKey eKey, byte[] bytes) throws Exception {

    	// The input is digested first, and the MAC runs over that digest rather than over the raw
    	// bytes.
    	byte[] bytesDigest = MessageDigest.getInstance(messages4[13]).digest(bytes);
		
		Mac hmac = Mac.getInstance(messages4[15]);
		byte[] localKeyBytes = eKey.getBytes();
		// Ki is the HMAC of the key bytes over CryptoUtils.kc. It is computed again on every call,
		// and the checksum is then the HMAC of the digest under Ki.
		byte[] ki = CryptoUtils.hmac(hmac, localKeyBytes, CryptoUtils.kc);
		byte[] checksum = CryptoUtils.hmac(hmac, ki, bytesDigest);

		byte[] result = checksum;
		// A longer MAC is cut to its first 8 bytes (a 16-byte MAC keeps bytes 0 to 7); a shorter
		// one throws FAILURE.
		if (checksum.length > checksumLength) {
			result = new byte[checksumLength];
			System.arraycopy(checksum, 0, result, 0, checksumLength);
		} else if (checksum.length == checksumLength) {
			result = checksum;
		} else {
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages4[14], new Integer[]{
					new Integer(checksum.length), new Integer(checksumLength)});
		}

		return result;

	}

	/**
	 * Replaces each character with itself XOR key(position) and returns the interned String.
	 */
	private static String intern(String s) {
		   StringBuffer sb = new StringBuffer();
		   for (int i = 0; i < s.length(); i++) {
		    int c = s.charAt(i);
		    sb.append((char) (c ^ key(i)));
		   }
		   return new String(sb).intern();
		  }

	/**
	 * Same scheme as the other class's key, with its own five values; the 0x17 default is never
	 * reached for non-negative positions.
	 */
	private static int key(int pos) {
		int result = 0x17;
		switch (pos % 5) {
		 case 0:
		  result = 0x08;
		  break;
		 case 1:
		  result = 0x5c;
		  break;
		 case 2:
		  result = 0x5b;
		  break;
		 case 3:
		  result = 0x5c;
		  break;
		 case 4:
		  result = 0x22;
		  break;
		}
		return result;
	}
}
