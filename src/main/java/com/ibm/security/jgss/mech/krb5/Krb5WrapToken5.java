/*
 * Builds and checks Kerberos GSS wrap tokens that carry a 16-byte header. An outgoing token (type
 * 1) keeps the caller's bytes. wrap() lays out the header from buildHeader() plus the encoded
 * sequence number, then appends either the data with a keyed checksum or the encryption of the
 * data followed by that header. A received token (type 2) goes through unwrap() to unwrapData(),
 * which parses the header, decrypts or verifies it, and returns a new type-3 token whose
 * getPayload() hands back the recovered bytes. Confidentiality comes from msgProp unless token
 * flags are supplied, in which case a flag bit overrides it.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.crypto.Decryptor;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * messageType, key, initiator, sequenceBytes and tokenFlags are inherited, as are buildHeader(),
 * parseHeader() and computeMic(), which the methods below rely on.
 */
class Krb5WrapToken5 extends Krb5Token3 {

    // whether the wrap token provides both integrity and confidentiality
    private boolean confidential = false;
    // user data to be wrapped
    private byte [] data;
    /**
     * After the public constructor this is always 0, because any slice not starting at 0 is copied
     * into a fresh array.
     */
    private int dataOffset;
    private int dataLength;
    // copy of the user data, returned by getPayload()
    private byte [] payload;
    
    private Debug debug = new Debug();

    // Constructor for a Krb5WrapToken
    Krb5WrapToken5(int messageType,
			     byte[] data,
			     int offset,
			     int length,
			     MessageProp msgProp,
			     int appSeqNum,
			     boolean initiator,
			     EncryptionKey key,
			     byte[] tokenFlags) 
	throws GSSException {

	super(messageType, tokenFlags, msgProp, appSeqNum, initiator, key);

	// A null array fails with FAILURE before any field is set.
	if (data == null)
	    I18NException.throwGSSException(GSSException.FAILURE, 0, RES_ARRAY[14]);
	this.data = data;
	dataOffset = offset;
	dataLength = length;
	// Unless the slice is the whole array, exactly length bytes are copied so that data holds just
	// the message from offset 0. wrap() relies on this when it writes the whole array. For
	// example, 10 bytes with offset 2 and length 5 yield a 5-byte copy, while offset 2 and length
	// 9 fail because only 8 bytes remain. When no copy is made, the caller's array is kept as it
	// is.
	if (offset != 0 || (data.length - offset) != length) {
	    if ((data.length - offset) < length)
		I18NException.throwGSSException(GSSException.FAILURE, 0, RES_ARRAY[15],
			    new Integer[] {new Integer(data.length), new Integer(offset), new Integer(length)});
	    byte[] copy = new byte[length];
	    System.arraycopy(data, offset, copy, 0, length);
	    this.data = copy;
	    dataOffset = 0;
	}

	// For message type 3, keep a copy of the data as the payload.
	if (messageType == 3) {
	    payload = new byte[dataLength];
	    System.arraycopy(this.data, dataOffset, payload, 0, dataLength);
	}

	// Supplied flags replace the inherited ones and decide privacy. If every bit of
	// twoByteArray[0] is set in the first flag byte, privacy is turned on, otherwise off, and this
	// is written into the caller's msgProp. Without flags, the msgProp setting stands.
	if (tokenFlags != null) {
	    this.tokenFlags = tokenFlags;
	    if ((this.tokenFlags[0] & twoByteArray[0]) == twoByteArray[0]) {
		msgProp.setPrivacy(true);
	    } else {
		msgProp.setPrivacy(false);
	    }
	}
	confidential = msgProp.getPrivacy();
    }

     // Constructor without user data.
    protected Krb5WrapToken5(int messageType, 
			     byte[] tokenFlags, 
			     MessageProp msgProp, 
			     int appSeqNum, 
			     boolean initiator, 
			     EncryptionKey key)
	throws GSSException {

	// pass on to parent
	super(messageType, tokenFlags, msgProp, appSeqNum, initiator, key);

	// Same flag handling as the other constructor, so confidential follows the flags when they are
	// given and msgProp otherwise.
	if (tokenFlags != null) {
	    this.tokenFlags = tokenFlags;
	    if ((this.tokenFlags[0] & twoByteArray[0]) == twoByteArray[0]) {
		msgProp.setPrivacy(true);
	    } else {
		msgProp.setPrivacy(false);
	    }
	}
        confidential = msgProp.getPrivacy();
    }

    // Access message payload.
    @Override
    byte[] getPayload() throws GSSException {
	
	// Only type-3 tokens, as built by unwrapData, carry a payload; any other type fails with
	// FAILURE.
	if (messageType == 3)
	    return payload;
	else 
	    I18NException.throwGSSException(GSSException.FAILURE, 0, RES_ARRAY[35], new Integer[] {new Integer(messageType)});
	// not reachable
	return null;
    }

    // Wrap a message to be sent to the peer.
    @Override
    byte[] wrap() throws GSSException {
        // Only outgoing tokens (type 1) can be wrapped.
        if (messageType != 1)
	    I18NException.throwGSSException(GSSException.FAILURE, 0, RES_ARRAY[6], new Integer[] {new Integer(messageType)});

	try {
	    if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
		debug.out(Debug.OPTS_CAT_MARSHAL, RES_ARRAY[12]
			    + dataLength
			    + RES_ARRAY[8]
			    + dataOffset 
			    + RES_ARRAY[2]);
		debug.out(Debug.OPTS_CAT_MARSHAL, data);
	    }
	    
	    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();


	    byte[] header = buildHeader();

	    byte[] sequence = new CipherHelper().encodeSequence(sequenceBytes);
	    debug.out(Debug.OPTS_CAT_UNMARSHAL, RES_ARRAY[10]);
	    debug.out(Debug.OPTS_CAT_UNMARSHAL, sequence);

	    // concatenate the header and sequence number
	    byte[] tokenHeader = new byte[16];
	    // tokenHeader is fixed at 16 bytes, so the header and the encoded sequence must fit
	    // together; any bytes they leave unset stay 0.
	    System.arraycopy(header, 0, tokenHeader, 0, header.length);
	    System.arraycopy(sequence, 0, tokenHeader, header.length, sequence.length);

	    // create checksum
	    byte[] checksum = null, encryptedToken = null;
	    // The sender picks its key usage by role: 24 as initiator, 22 as acceptor. unwrapData
	    // picks the opposite value, so the peer uses the same usage for this direction.
	    int keyUsage = (initiator? 24 : 22);
	    if (confidential) {
		if (debug.on(Debug.OPTS_CAT_MARSHAL))
		    debug.out(Debug.OPTS_CAT_MARSHAL, RES_ARRAY[0]);
		
		// concatenate message + header
		byte[] plain = new byte[dataLength + tokenHeader.length];
		// The header is placed after the message and encrypted with it, so the receiver can
		// compare the clear header against the decrypted copy.
		System.arraycopy(data, dataOffset, plain, 0, dataLength);
		System.arraycopy(tokenHeader, 0, plain, dataLength, tokenHeader.length);

		// use EncryptedData to encrypt the data.
		encryptedToken = new EncryptedData(key, plain, null, keyUsage).getBytes();
	    } else {
		if (debug.on(Debug.OPTS_CAT_MARSHAL))
		    debug.out(Debug.OPTS_CAT_MARSHAL, RES_ARRAY[9]);

		// Not confidential: the data goes out in the clear, protected by a checksum over the
		// header and the data under the same key usage.
		checksum = computeMic(tokenHeader, data, dataOffset, dataLength, keyUsage, key);

		// now fill in checksum length
		tokenHeader[4] = (byte) (checksum.length >>> 8);
		tokenHeader[5] = (byte) checksum.length;
	    }

	    byteArrayOutputStream.write(tokenHeader);

	    // Token layout is the 16-byte header followed by either data plus checksum or the
	    // ciphertext alone.
	    if (encryptedToken == null) {
		byteArrayOutputStream.write(data);
		byteArrayOutputStream.write(checksum);
	    } else
		byteArrayOutputStream.write(encryptedToken);

	    if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
		debug.out(Debug.OPTS_CAT_MARSHAL, RES_ARRAY[13]);
		debug.out(Debug.OPTS_CAT_MARSHAL, tokenHeader);

		debug.out(Debug.OPTS_CAT_MARSHAL, RES_ARRAY[4]);
		debug.out(Debug.OPTS_CAT_MARSHAL, checksum);

		debug.out(Debug.OPTS_CAT_MARSHAL, RES_ARRAY[5]);
		debug.out(Debug.OPTS_CAT_MARSHAL, 
			  (encryptedToken == null) ? data : encryptedToken);
		
		debug.out(Debug.OPTS_CAT_MARSHAL, RES_ARRAY[11]);
		debug.out(Debug.OPTS_CAT_MARSHAL, RES_ARRAY[7] + keyUsage);
	    }

	    return byteArrayOutputStream.toByteArray();
	} catch (GSSException e) {
	    throw e;
	} catch (KrbException ke) {
	    I18NException.throwGSSException(GSSException.FAILURE, ke.returnCode(), RES_ARRAY[3], new String[] {ke.toString()});
	} catch (Exception e) {
	    I18NException.throwGSSException(GSSException.FAILURE, 0, RES_ARRAY[1], new String[] {e.toString()});
	}
	// not reachable
	return null;
    }

    @Override
    Krb5Token unwrap() throws GSSException {
	// Only received tokens (type 2) can be unwrapped.
	if (messageType != 2) 
	    I18NException.throwGSSException(GSSException.FAILURE, 0, RES_ARRAY[34], new Integer[] {new Integer(messageType)});

	if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
	    debug.out(Debug.OPTS_CAT_UNMARSHAL, RES_ARRAY[33]);
	    debug.out(Debug.OPTS_CAT_UNMARSHAL, data);
	}

	return unwrapData(data);
    }


    // Parse the token, then decrypt it or verify its checksum.
    protected Krb5Token unwrapData(byte data[]) throws GSSException {
	
	try {
	    // parseHeader splits the token into header, flags, sequence bytes, declared checksum
	    // length and body.
	    ParsedToken2 parsedToken = parseHeader(data);
	    if (debug.on(Debug.OPTS_CAT_UNMARSHAL))
		debug.out(Debug.OPTS_CAT_UNMARSHAL, RES_ARRAY[17]);

	    byte[] plainData;
	    byte[] tokenFlags = parsedToken.getTokenFlags();
	    byte[] body = parsedToken.getBody();
	    // Opposite of wrap(): a token from the initiator was sealed with 24, so the acceptor,
	    // whose initiator is false, uses 24 here.
	    int keyUsage = (initiator? 22 : 24);

	    // Confidentiality is taken from the received token and replaces whatever the constructor
	    // set.
	    confidential = parsedToken.isConfidential();
	    if (confidential) {
		if (debug.on(Debug.OPTS_CAT_UNMARSHAL))
		    debug.out(Debug.OPTS_CAT_UNMARSHAL, RES_ARRAY[28]);

		Decryptor decryptor = new Decryptor();
		decryptor.decrypt(body, key.getBytes(), null, keyUsage);
		byte[] decrypted = decryptor.decryptedData(null);
		
		// The decrypted text is the message followed by the 16-byte header copy. For 40 decrypted
		// bytes, bytes 0 to 23 are the message and bytes 24 to 39 are compared with the clear
		// header. Fewer than 16 bytes give a negative array size, which the generic handler turns
		// into FAILURE.
		plainData = new byte[decrypted.length - 16];
		System.arraycopy(decrypted, 0, plainData, 0, plainData.length);
		// the encrypted copy of the header must match the header sent in the clear
		if (!Arrays.equals(Arrays.copyOfRange(decrypted, plainData.length, decrypted.length), parsedToken.getHeader()))
		    I18NException.throwGSSException(GSSException.BAD_MIC, 0, RES_ARRAY[30]);
	    } else {

		if (debug.on(Debug.OPTS_CAT_UNMARSHAL))
		    debug.out(Debug.OPTS_CAT_UNMARSHAL, RES_ARRAY[18]);

		// The body is the message followed by a 12-byte checksum. A body shorter than 12 bytes
		// fails the same way as a short decryption.
		plainData = new byte[body.length - 12];
		System.arraycopy(body, 0, plainData, 0, plainData.length);

		byte[] expectedTrailer = new byte[12];
		System.arraycopy(body, plainData.length, expectedTrailer, 0, 12);

		// The checksum is recomputed over the received header and the recovered message, for
		// comparison with the trailer.
		byte[] checksum = computeMic(parsedToken.getHeader(), plainData, 0, plainData.length, keyUsage, key);

		if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
		    debug.out(Debug.OPTS_CAT_UNMARSHAL, RES_ARRAY[32] + Thread.currentThread().getName() + RES_ARRAY[23]);
		    debug.out(Debug.OPTS_CAT_UNMARSHAL, RES_ARRAY[20]);
		    debug.out(Debug.OPTS_CAT_UNMARSHAL, parsedToken.getHeader());
		    debug.out(Debug.OPTS_CAT_UNMARSHAL, RES_ARRAY[19]);
		    debug.out(Debug.OPTS_CAT_UNMARSHAL, plainData);
		    debug.out(Debug.OPTS_CAT_UNMARSHAL, RES_ARRAY[31]);
		    debug.out(Debug.OPTS_CAT_UNMARSHAL, checksum);
		    debug.out(Debug.OPTS_CAT_UNMARSHAL, RES_ARRAY[27] + dataOffset +
				      RES_ARRAY[25] + dataLength);
		    debug.out(Debug.OPTS_CAT_UNMARSHAL, RES_ARRAY[21]);
		    debug.out(Debug.OPTS_CAT_UNMARSHAL, RES_ARRAY[22] + keyUsage);
		}
		
		// The declared length must equal the computed one. Because the trailer is always 12 bytes,
		// a checksum of any other length cannot match in the comparison below either.
		if (parsedToken.getChecksumLength() != checksum.length)
		    I18NException.throwGSSException(GSSException.BAD_MIC, 0, RES_ARRAY[26]);
		    

		// compare the received and the computed checksum
		if (!MessageDigest.isEqual(checksum, expectedTrailer)) {
		    if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
			debug.out(Debug.OPTS_CAT_UNMARSHAL, RES_ARRAY[16]);
			
			debug.out(Debug.OPTS_CAT_UNMARSHAL, expectedTrailer);
			debug.out(Debug.OPTS_CAT_UNMARSHAL, checksum);
		    }
		    I18NException.throwGSSException(GSSException.BAD_MIC, 0, RES_ARRAY[30]);
		}
	    }

	    if (debug.on())
		debug.out(Debug.OPTS_CAT_UNMARSHAL, RES_ARRAY[24]);
	    // The sequence number is only handed to the new token. That token has type 3, so its
	    // constructor copies plainData into payload, and the received flags again decide privacy,
	    // which can override the MessageProp built from confidential.
	    int seqNumber = (new CipherHelper()).toSequenceNumber(parsedToken.getSeqNumberBytes());

	    // create a MessageProp object for the application;
	    MessageProp msgProp = new MessageProp(confidential);

	    // create a Krb5WrapToken object for the application.
	    return new Krb5WrapToken5(3, plainData, 0, plainData.length, msgProp, seqNumber, initiator, key, tokenFlags);
	} catch (GSSException e) {
	    // Same mapping as in wrap(), except that every non-GSS exception, including Kerberos ones,
	    // gets minor status 0.
	    throw e;
	} catch (Exception e) {
	    I18NException.throwGSSException(GSSException.FAILURE, 0, RES_ARRAY[29],
					    new String[] {e.toString()});
	}
	// not reachable
	return null;
    }

    // decode the message strings
 	private static final String[] RES_ARRAY  = new String[36];
 	static {

 		String temp = "" ;
 		int temp_num, index;

 		// temp_num starts at -1, so the first pass takes the default branch and fills slot 0.
 		// Cases 0 to 33 then fill slots 1 to 34 in order, and case 34 fills slot 35 and leaves the
 		// labeled loop, so each of the 36 slots is written exactly once.
 		temp_num = -1;
 		index = 0;
 		label:
 		while (true) {

 			int key = temp_num;
 			char [] val = temp.toCharArray();
 			int bytes = 0;

 			// each character is XORed with a five-value key
 			while ( bytes < val.length ) {

 					// The key value for each character is chosen by its position modulo 5, so the
 					// key pattern repeats every five characters.
 					int j = 110;

 					switch (bytes % 5) {
 					
 						case 0: j = 117; break;
 					
 						case 1: j = 53; break;
 					
 						case 2: j = 121; break;
 					
 						case 3: j = 117; break;
 					
 						default: j = 110; break;
 				}
 				val[bytes] = (char)(val[bytes] ^ j);
 				bytes ++;
 			}

 			// Interning lets equal strings share one instance.
 			String res = (new String(val)).intern();

 				// Each case stores the result at index and sets the next index and temp_num
 				// together, so index always stays one ahead of the case number that will handle
 				// the next pass.
 				switch (key) {

 					case 0: RES_ARRAY[index] = res; index = 2; temp = ""; temp_num = 1; break;
 					case 1: RES_ARRAY[index] = res; index = 3; temp = ""; temp_num = 2; break;
 					case 2: RES_ARRAY[index] = res; index = 4; temp = ""; temp_num = 3; break;
 					case 3: RES_ARRAY[index] = res; index = 5; temp = ""; temp_num = 4; break;
 					case 4: RES_ARRAY[index] = res; index = 6; temp = ""; temp_num = 5; break;
 					case 5: RES_ARRAY[index] = res; index = 7; temp = ""; temp_num = 6; break;
 					case 6: RES_ARRAY[index] = res; index = 8; temp = ""; temp_num = 7; break;
 					case 7: RES_ARRAY[index] = res; index = 9; temp = ""; temp_num = 8; break;
 					case 8: RES_ARRAY[index] = res; index = 10; temp = ""; temp_num = 9; break;
 					case 9: RES_ARRAY[index] = res; index = 11; temp = ""; temp_num = 10; break;
 					case 10: RES_ARRAY[index] = res; index = 12; temp = ""; temp_num = 11; break;
 					case 11: RES_ARRAY[index] = res; index = 13; temp = ""; temp_num = 12; break;
 					case 12: RES_ARRAY[index] = res; index = 14; temp = ""; temp_num = 13; break;
 					case 13: RES_ARRAY[index] = res; index = 15; temp = ""; temp_num = 14; break;
 					case 14: RES_ARRAY[index] = res; index = 16; temp = ""; temp_num = 15; break;
 					case 15: RES_ARRAY[index] = res; index = 17; temp = ""; temp_num = 16; break;
 					case 16: RES_ARRAY[index] = res; index = 18; temp = ""; temp_num = 17; break;
 					case 17: RES_ARRAY[index] = res; index = 19; temp = ""; temp_num = 18; break;
 					case 18: RES_ARRAY[index] = res; index = 20; temp = ""; temp_num = 19; break;
 					case 19: RES_ARRAY[index] = res; index = 21; temp = ""; temp_num = 20; break;
 					case 20: RES_ARRAY[index] = res; index = 22; temp = ""; temp_num = 21; break;
 					case 21: RES_ARRAY[index] = res; index = 23; temp = ""; temp_num = 22; break;
 					case 22: RES_ARRAY[index] = res; index = 24; temp = ""; temp_num = 23; break;
 					case 23: RES_ARRAY[index] = res; index = 25; temp = ""; temp_num = 24; break;
 					case 24: RES_ARRAY[index] = res; index = 26; temp = ""; temp_num = 25; break;
 					case 25: RES_ARRAY[index] = res; index = 27; temp = ""; temp_num = 26; break;
 					case 26: RES_ARRAY[index] = res; index = 28; temp = ""; temp_num = 27; break;
 					case 27: RES_ARRAY[index] = res; index = 29; temp = ""; temp_num = 28; break;
 					case 28: RES_ARRAY[index] = res; index = 30; temp = ""; temp_num = 29; break;
 					case 29: RES_ARRAY[index] = res; index = 31; temp = ""; temp_num = 30; break;
 					case 30: RES_ARRAY[index] = res; index = 32; temp = ""; temp_num = 31; break;
 					case 31: RES_ARRAY[index] = res; index = 33; temp = ""; temp_num = 32; break;
 					case 32: RES_ARRAY[index] = res; index = 34; temp = ""; temp_num = 33; break;
 					case 33: RES_ARRAY[index] = res; index = 35; temp = ""; temp_num = 34; break;
 					case 34: RES_ARRAY[index] = res; break label;
 					default: RES_ARRAY[index] = res; index = 1; temp = ""; temp_num = 0; break;
 				}
 		}
 	}

}
