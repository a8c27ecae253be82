package com.ibm.security.jgss.mech.krb5;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.ietf.jgss.GSSException;

class Krb5Checksum {

  //
  // instance variables
  //
  private Debug debug = new Debug();
  private HexDumpEncoder encoder = new HexDumpEncoder();


  /**
   * Load or initialize constants
   */
  static {
    // message keys are stored scrambled and unscrambled once at load time
    String[] scrambled = new String[] {
      "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
    };
    String[] decoded = new String[scrambled.length];
    for (int index = 0; index < scrambled.length; index++) {
      char[] chars = scrambled[index].toCharArray();
      for (int pos = 0; pos < chars.length; pos++) {
        int mask;
        switch (pos % 5) {
          case 0:
            mask = 115;
            break;
          case 1:
            mask = 28;
            break;
          case 2:
            mask = 66;
            break;
          case 3:
            mask = 99;
            break;
          default:
            mask = 43;
            break;
        }
        chars[pos] = (char) (chars[pos] ^ mask);
      }
      decoded[index] = new String(chars).intern();
    }
    strings = decoded;
  }

  /**
   * Encodes the sequence number into the first four bytes of an
   * eight byte array, low order byte first.
   *
   * @param seqNum the sequence number
   * @param isInitiator is initiator when <code>true</code>
   * @param subkey the key whose encryption type is checked
   * @return byte[] sequence number
   * @throws GSSException if anything goes wrong
   */
  byte[] encodeSeqNumber(int seqNum, boolean isInitiator, EncryptionKey subkey)
    throws GSSException {

    // encode sequence number
    byte[] snum = new byte[8];

    // little endian format
    Krb5Token.writeIntAt(seqNum, snum, 0);

    // AES128_CTS_HMAC_SHA1_96 (17) or AES256_CTS_HMAC_SHA1_96 (18)
    if (subkey.getEType() == 17 ||
	subkey.getEType() == 18 ) {
      debug.out(Debug.OPTS_CAT_MARSHAL, strings[12] + encoder.encode(snum));
    }

    return snum;
  }


  /**
   * Generates the checksum.
   *
   * @param seqNum the sequence number
   * @param isInitiator is initiator when <code>true</code>; the fill
   * bytes are 0x00 for the initiator and 0xff otherwise
   * @param data the message to be hashed
   * @param key the session key
   * @returns byte[] the checksum
   * @throws GSSException if anything goes wrong
   */
  byte[] makeChecksum(int seqNum, boolean isInitiator, byte[] data,
		      EncryptionKey key) throws GSSException {

    byte[] checksum = null;

    try {

      // generate the sequence number bytes
      byte[] snum = new byte[8];

      // little endian format, low order byte first
      Krb5Token.writeIntAt(seqNum, snum, 0);

      // generate four 0xff fill bytes for acceptor
      // or 0x00 fill bytes for initiator
      byte fillByte = 0x00;
      if (isInitiator == true) {
	fillByte = (byte) 0x00;
      } else {
	fillByte = (byte) 0xff;
      }

      // 4 sign code bytes
      snum[4] = snum[5] = snum[6] = snum[7] = fillByte;

      debug.out(Debug.OPTS_CAT_MARSHAL, strings[4] + seqNum);
      debug.out(Debug.OPTS_CAT_MARSHAL, snum);

      // AES128_CTS_HMAC_SHA1_96 (17) or AES256_CTS_HMAC_SHA1_96 (18)
      if (key.getEType() == 17 ||
	  key.getEType() == 18 ) {

	checksum = snum;

      } else if (key.getEType() == 16) { // DES3_CBC_HMAC_SHA1_KD
	checksum = encryptDes3(snum, key.getBytes(), data, Cipher.ENCRYPT_MODE);
      } else {

	Cipher c = Cipher.getInstance(strings[1]);
	IvParameterSpec ivps = new IvParameterSpec(data, 0, 8);
	c.init(Cipher.ENCRYPT_MODE, Krb5Token.makeDesKey(key.getBytes()),
	       ivps, new SecureRandom());
	checksum = c.doFinal(snum);

      }

      if (checksum.length != 8) {
        I18NException.throwGSSException(GSSException.FAILURE, 0,
          strings[5],
          new Integer[] { new Integer(checksum.length), new Integer(8) });
      }

      // debug
      debug.out(Debug.OPTS_CAT_MARSHAL, strings[3] + encoder.encode(checksum));
      return checksum;

    } catch (Exception e) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, strings[2],
        new String[] { e.toString()} );
    }

    return null;
  }



  /**
   * Decodes integer<br>
   * Values for DES and 3DES are decrypted first.
   *
   * @param values the encoded sequence number
   * @param isInitiator is initiator when <code>true</code>
   * @param iv the initial vector used for decryption
   * @param subkey the key used for decryption
   * @return int sequence number
   * @throws GSSException when decryption or validation fails
   */
  int decodeSeqNumber(byte[] values, boolean isInitiator, byte[] iv,
		      EncryptionKey subkey) throws GSSException {

    try {

      // make a copy of the byte array before we do any transforms on it.
      byte[] tempValues = new byte[values.length];
      System.arraycopy(values, 0, tempValues, 0, values.length);

      // AES values are used as they are, DES and 3DES values are decrypted
      if (subkey.getEType() == 17 ||
	  subkey.getEType() == 18 ) {
	// used as they are
      } else if (subkey.getEType() == 16) { // DES3_CBC_HMAC_SHA1_KD
	tempValues = encryptDes3(tempValues, subkey.getBytes(),
	  iv, Cipher.DECRYPT_MODE);
      } else {
	Cipher c = Cipher.getInstance(strings[10]);
	IvParameterSpec ivps = new IvParameterSpec(iv, 0, 8);
	c.init(Cipher.DECRYPT_MODE, Krb5Token.makeDesKey(subkey.getBytes()),
	  ivps, new SecureRandom());
	tempValues = c.doFinal(tempValues);
      }

      // validate the seq num bytes
      if (tempValues.length != 8) {
        I18NException.throwGSSException(GSSException.FAILURE, 0,
          strings[7],
          new Integer[] { new Integer(tempValues.length), new Integer(8) });
      }
      debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[8] + encoder.encode( tempValues));

      // bytes 4-7 should be 0xff when isInitiator is true, 0x00 otherwise
      byte fillByte = 0x00;
      if (isInitiator == true) {
	fillByte = (byte) 0xff;
      }
      for (int i = 4; i < 8; ++i) {
	if (tempValues[i] != fillByte) {
	  I18NException.throwGSSException(GSSException.BAD_MIC, 0,
	    strings[9]);
	}
      }

      // decoded the sequence number
      int snum = Krb5Token.readIntLittleEndian(tempValues);

      debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[6] + snum);
      return snum;

    } catch (GSSException e) {
      throw e;
    } catch (Exception e) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, strings[11],
        new String[] { e.toString()} );
    }

    return -1;
  }

  int decryptSeqNumber(byte[] values, boolean isInitiator,
		      EncryptionKey subkey) throws GSSException {

    try {

      // make a copy of the byte array before we do any transforms on it.
      byte[] tempValues = new byte[values.length];
      System.arraycopy(values, 0, tempValues, 0, values.length);

      // only AES keys are handled; any other type fails the length check
      if (subkey.getEType() == 17 ||
	  subkey.getEType() == 18 ) {
	// used as they are
      } else {
	tempValues = null;
      }

      // validate the seq num bytes
      if (tempValues.length != 8) {
        I18NException.throwGSSException(GSSException.FAILURE, 0,
          strings[16],
          new Integer[] { new Integer(tempValues.length), new Integer(8) });
      }
      debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[14] + encoder.encode( tempValues));

      // decoded the sequence number
      int snum = Krb5Token.readIntLittleEndian(tempValues);

      debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[13] + snum);
      return snum;

    } catch (Exception e) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, strings[15],
        new String[] { e.toString()} );
    }

    return -1;
  }

  /**
   * Use the 3DES cipher to encrypt or decrypt a byte array.
   *
   * @param data the data to be encrypted or decrypted
   * @param keyBytes the session key
   * @param iv the initial vector, at least 8 bytes
   * @param mode either <code>Cipher.ENCRYPT_MODE</code> or
   * <code>Cipher.DECRYPT_MODE</code>
   * @return the encrypted/decrypted value
   * @throws Exception when anything goes wrong
   */
  private byte[] encryptDes3(byte[] data, byte[] keyBytes,
			     byte iv[], int mode) throws Exception {

      if (iv.length < 8) {
        I18NException.throwGSSException(GSSException.FAILURE, 0, strings[0],
          new Integer[] { new Integer(iv.length), new Integer(8) });
      }

      byte[] ivTemp = new byte[8];
      System.arraycopy(iv, 0, ivTemp, 0, 8);
      return Des3EType.des3encrypt(data, ivTemp, keyBytes, mode);
  }

  // error message keys
  private static final String[] strings;

}
