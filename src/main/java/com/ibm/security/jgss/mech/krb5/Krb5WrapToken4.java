/*
 * Builds and reads wrap tokens that protect a message either with a 12-byte checksum or by
 * encryption, as chosen by the privacy setting. A type-1 token holds outgoing data, and wrap()
 * emits a 16-byte header followed by either data plus checksum or ciphertext. A type-2 token holds
 * received bytes; unwrap() passes them to decodeToken, which checks or decrypts them and returns a
 * new type-3 token whose getPayload() returns the recovered data. When flags are given, the
 * privacy choice comes from the first flag byte, otherwise from the MessageProp, and the privacy
 * field carries it to both paths.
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

class Krb5WrapToken4 extends Krb5Token3 {
  /**
   * Message bytes. After construction this array holds exactly dataLength bytes, so wrap() can
   * write the whole array.
   */
  private byte[] data;
  
  /**
   * Always 0 once the constructor finishes, because any sliced input is copied to the start of a
   * new array.
   */
  private int dataOffset;
  
  private int dataLength;
  
  /**
   * Filled only for type-3 tokens and returned as is by getPayload().
   */
  private byte[] payloadCopy;
  
  private Debug debug = new Debug();
  
  /**
   * Chooses encryption when true and a checksum when false. decodeToken overwrites it with the
   * value read from the received token.
   */
  private boolean privacy = false;
  
  /**
   * Messages for errors and debug output, indexed by the numbers used throughout the class.
   */
  private static final String[] messages;
  
  // Builds the message table by XOR-decoding each entry with a five-value cycling key.
  static {
    // Thirty-six slots, filled in index order 0 to 35 by the state machine below.
    String[] strings = new String[36];
    String[] target = strings;
    int index = 0;
    String string = "";
    // Starting at -1 sends the first decoded string to the default case, which stores index 0.
    // Each case k then stores index k+1 and selects case k+1, until case 34 stores index 35 and
    // publishes the array.
    int next = -1;
    decode:
    while (true) {
      int state = next;
      char[] chars = string.toCharArray();
      int length = chars.length;
      int pos = 0;
      int limit = length;
      char[] buffer = chars;
      int ready;
      if (length <= 1) {
        ready = 0;
      } else {
        ready = 1;
      }
      while (true) {
        if (ready == 0 && pos < limit) {
          char[] work = buffer;
          int at = pos;
          while (true) {
            char ch = work[at];
            int xorKey;
            // The key depends on the character's position modulo 5, so positions 0 and 5 use the
            // same key value.
            switch (pos % 5) {
              case 0:
                xorKey = 62;
                break;
              case 1:
                xorKey = 41;
                break;
              case 2:
                xorKey = 69;
                break;
              case 3:
                xorKey = 12;
                break;
              default:
                xorKey = 9;
                break;
            }
            work[at] = (char) (ch ^ xorKey);
            pos++;
            if (limit != 0) {
              break;
            }
            work = buffer;
            at = limit;
          }
          ready = 1;
          continue;
        }
        if (limit <= pos) {
          // Interning lets equal decoded messages share one String instance.
          String value = new String(buffer).intern();
          switch (state) {
            case 0:
              target[index] = value;
              target = strings;
              index = 2;
              string = "";
              next = 1;
              continue decode;
            case 1:
              target[index] = value;
              target = strings;
              index = 3;
              string = "";
              next = 2;
              continue decode;
            case 2:
              target[index] = value;
              target = strings;
              index = 4;
              string = "";
              next = 3;
              continue decode;
            case 3:
              target[index] = value;
              target = strings;
              index = 5;
              string = "";
              next = 4;
              continue decode;
            case 4:
              target[index] = value;
              target = strings;
              index = 6;
              string = "";
              next = 5;
              continue decode;
            case 5:
              target[index] = value;
              target = strings;
              index = 7;
              string = "";
              next = 6;
              continue decode;
            case 6:
              target[index] = value;
              target = strings;
              index = 8;
              string = "";
              next = 7;
              continue decode;
            case 7:
              target[index] = value;
              target = strings;
              index = 9;
              string = "";
              next = 8;
              continue decode;
            case 8:
              target[index] = value;
              target = strings;
              index = 10;
              string = "";
              next = 9;
              continue decode;
            case 9:
              target[index] = value;
              target = strings;
              index = 11;
              string = "";
              next = 10;
              continue decode;
            case 10:
              target[index] = value;
              target = strings;
              index = 12;
              string = "";
              next = 11;
              continue decode;
            case 11:
              target[index] = value;
              target = strings;
              index = 13;
              string = "";
              next = 12;
              continue decode;
            case 12:
              target[index] = value;
              target = strings;
              index = 14;
              string = "";
              next = 13;
              continue decode;
            case 13:
              target[index] = value;
              target = strings;
              index = 15;
              string = "";
              next = 14;
              continue decode;
            case 14:
              target[index] = value;
              target = strings;
              index = 16;
              string = "";
              next = 15;
              continue decode;
            case 15:
              target[index] = value;
              target = strings;
              index = 17;
              string = "";
              next = 16;
              continue decode;
            case 16:
              target[index] = value;
              target = strings;
              index = 18;
              string = "";
              next = 17;
              continue decode;
            case 17:
              target[index] = value;
              target = strings;
              index = 19;
              string = "";
              next = 18;
              continue decode;
            case 18:
              target[index] = value;
              target = strings;
              index = 20;
              string = "";
              next = 19;
              continue decode;
            case 19:
              target[index] = value;
              target = strings;
              index = 21;
              string = "";
              next = 20;
              continue decode;
            case 20:
              target[index] = value;
              target = strings;
              index = 22;
              string = "";
              next = 21;
              continue decode;
            case 21:
              target[index] = value;
              target = strings;
              index = 23;
              string = "";
              next = 22;
              continue decode;
            case 22:
              target[index] = value;
              target = strings;
              index = 24;
              string = "";
              next = 23;
              continue decode;
            case 23:
              target[index] = value;
              target = strings;
              index = 25;
              string = "";
              next = 24;
              continue decode;
            case 24:
              target[index] = value;
              target = strings;
              index = 26;
              string = "";
              next = 25;
              continue decode;
            case 25:
              target[index] = value;
              target = strings;
              index = 27;
              string = "";
              next = 26;
              continue decode;
            case 26:
              target[index] = value;
              target = strings;
              index = 28;
              string = "";
              next = 27;
              continue decode;
            case 27:
              target[index] = value;
              target = strings;
              index = 29;
              string = "";
              next = 28;
              continue decode;
            case 28:
              target[index] = value;
              target = strings;
              index = 30;
              string = "";
              next = 29;
              continue decode;
            case 29:
              target[index] = value;
              target = strings;
              index = 31;
              string = "";
              next = 30;
              continue decode;
            case 30:
              target[index] = value;
              target = strings;
              index = 32;
              string = "";
              next = 31;
              continue decode;
            case 31:
              target[index] = value;
              target = strings;
              index = 33;
              string = "";
              next = 32;
              continue decode;
            case 32:
              target[index] = value;
              target = strings;
              index = 34;
              string = "";
              next = 33;
              continue decode;
            case 33:
              target[index] = value;
              target = strings;
              index = 35;
              string = "";
              next = 34;
              continue decode;
            case 34:
              target[index] = value;
              messages = strings;
              break decode;
            default:
              target[index] = value;
              target = strings;
              index = 1;
              string = "";
              next = 0;
              continue decode;
          }
        }
        ready = 0;
      }
    }
  }
  
  /**
   * Wraps the given slice of data as a token of the given type; type 3 also keeps a copy of the
   * slice as the payload.
   */
  Krb5WrapToken4(int tokenType, byte[] data, int offset, int length, MessageProp prop, int sequenceNumber, boolean initiator, EncryptionKey key, byte[] tokenFlags) throws GSSException {
    super(tokenType, tokenFlags, prop, sequenceNumber, initiator, key);
    if (data == null)
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[18]); 
    this.data = data;
    this.dataOffset = offset;
    this.dataLength = length;
    // The slice is copied unless it already spans the whole array from index 0. For example, with
    // a 10-byte array, offset 2 and length 5: 10 - 2 = 8 is at least 5, so bytes 2 to 6 are copied
    // into a new 5-byte array. With length 9 instead, 8 < 9 and the bounds error is thrown.
    if (offset != 0 || data.length - offset != length) {
      if (data.length - offset < length)
        I18NException.throwGSSException(GSSException.FAILURE, 0, messages[17], new Integer[] { new Integer(data.length), new Integer(offset), new Integer(length) }); 
      byte[] copy = new byte[length];
      System.arraycopy(data, offset, copy, 0, length);
      this.data = copy;
      this.dataOffset = 0;
    } 
    // Type 3 is the form that decodeToken returns, so it keeps a separate copy for getPayload().
    if (tokenType == 3) {
      this.payloadCopy = new byte[this.dataLength];
      System.arraycopy(this.data, this.dataOffset, this.payloadCopy, 0, this.dataLength);
    } 
    // Without flags the privacy setting of the message property is left as it is.
    if (tokenFlags != null) {
      this.tokenFlags = tokenFlags;
      // Privacy is on only when every bit of privacyFlags[0] is also set in the first flag byte.
      if ((this.tokenFlags[0] & privacyFlags[0]) == privacyFlags[0]) {
        prop.setPrivacy(true);
      } else {
        prop.setPrivacy(false);
      } 
    } 
    // Read back after any flag-driven change, so the field agrees with the MessageProp the caller
    // holds.
    this.privacy = prop.getPrivacy();
  }
  
  /**
   * Builds a token with no message bytes, for callers that supply the data another way. The
   * privacy rule is the same as in the main constructor.
   */
  protected Krb5WrapToken4(int tokenType, byte[] tokenFlags, MessageProp prop, int sequenceNumber, boolean initiator, EncryptionKey key) throws GSSException {
    super(tokenType, tokenFlags, prop, sequenceNumber, initiator, key);
    if (tokenFlags != null) {
      this.tokenFlags = tokenFlags;
      if ((this.tokenFlags[0] & privacyFlags[0]) == privacyFlags[0]) {
        prop.setPrivacy(true);
      } else {
        prop.setPrivacy(false);
      } 
    } 
    this.privacy = prop.getPrivacy();
  }
  
  @Override
  byte[] getPayload() throws GSSException {
    // Only a decoded token carries a payload; any other type is reported with its type number.
    if (this.tokenType == 3)
      return this.payloadCopy; 
    I18NException.throwGSSException(GSSException.FAILURE, 0, messages[35], new Integer[] { new Integer(this.tokenType) });
    return null;
  }
  
  @Override
  byte[] wrap() throws GSSException {
    // Only outgoing type-1 tokens can be wrapped.
    if (this.tokenType != 1)
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[29], new Integer[] { new Integer(this.tokenType) }); 
    try {
      if (this.debug.on(Debug.OPTS_CAT_MARSHAL)) {
        this.debug.out(Debug.OPTS_CAT_MARSHAL, messages[32] + this.dataLength + messages[21] + this.dataOffset + messages[28]);
        this.debug.out(Debug.OPTS_CAT_MARSHAL, this.data);
      } 
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      byte[] header = getHeaderBytes();
      byte[] sequence = (new CipherHelper()).encodeSequence(this.sequenceBytes);
      this.debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[33]);
      this.debug.out(Debug.OPTS_CAT_UNMARSHAL, sequence);
      // The token header is fixed at 16 bytes: the base header bytes followed by the encoded
      // sequence number. If the two together exceed 16 bytes, arraycopy throws, and the generic
      // handler below turns that into a FAILURE.
      byte[] tokenHeader = new byte[16];
      System.arraycopy(header, 0, tokenHeader, 0, header.length);
      System.arraycopy(sequence, 0, tokenHeader, header.length, sequence.length);
      // The sender uses 24 as initiator and 22 as acceptor. decodeToken swaps these, so each side
      // checks with the usage its peer used.
      int usage = this.initiator ? 24 : 22;
      byte[] checksum = null;
      byte[] encrypted = null;
      if (!this.privacy) {
        if (this.debug.on(Debug.OPTS_CAT_MARSHAL))
          this.debug.out(Debug.OPTS_CAT_MARSHAL, messages[26]); 
        // The checksum covers the 16-byte header and the data.
        checksum = computeChecksum(tokenHeader, this.data, this.dataOffset, this.dataLength, usage, this.key);
        // The checksum length is stored big-endian in header bytes 4 and 5. A 12-byte checksum
        // gives 0x00 then 0x0C.
        tokenHeader[4] = (byte)(checksum.length >>> 8);
        tokenHeader[5] = (byte)checksum.length;
      } else {
        if (this.debug.on(Debug.OPTS_CAT_MARSHAL))
          this.debug.out(Debug.OPTS_CAT_MARSHAL, messages[27]); 
        // The plaintext is the data followed by a copy of the header. The receiver splits off
        // those last 16 bytes to compare them with the clear header.
        byte[] plain = new byte[this.dataLength + tokenHeader.length];
        System.arraycopy(this.data, this.dataOffset, plain, 0, this.dataLength);
        System.arraycopy(tokenHeader, 0, plain, this.dataLength, tokenHeader.length);
        encrypted = new EncryptedData(this.key, plain, null, usage).getBytes();
      } 
      // The clear header always comes first. What follows is data then checksum without privacy,
      // or the ciphertext alone with it.
      byteArrayOutputStream.write(tokenHeader);
      if (encrypted == null) {
        byteArrayOutputStream.write(this.data);
        byteArrayOutputStream.write(checksum);
      } else {
        byteArrayOutputStream.write(encrypted);
      } 
      if (this.debug.on(Debug.OPTS_CAT_MARSHAL)) {
        this.debug.out(Debug.OPTS_CAT_MARSHAL, messages[25]);
        this.debug.out(Debug.OPTS_CAT_MARSHAL, tokenHeader);
        this.debug.out(Debug.OPTS_CAT_MARSHAL, messages[34]);
        this.debug.out(Debug.OPTS_CAT_MARSHAL, checksum);
        this.debug.out(Debug.OPTS_CAT_MARSHAL, messages[22]);
        this.debug.out(Debug.OPTS_CAT_MARSHAL, (encrypted == null) ? this.data : encrypted);
        this.debug.out(Debug.OPTS_CAT_MARSHAL, messages[30]);
        this.debug.out(Debug.OPTS_CAT_MARSHAL, messages[24] + usage);
      } 
      return byteArrayOutputStream.toByteArray();
    } catch (GSSException e) {
      throw e;
    } catch (KrbException krbException) {
      // The Kerberos return code is carried over as the minor status.
      I18NException.throwGSSException(GSSException.FAILURE, krbException.returnCode(), messages[31], new String[] { krbException.toString() });
    } catch (Exception exception) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[23], new String[] { exception.toString() });
    } 
    return null;
  }
  
  @Override
  Krb5Token unwrap() throws GSSException {
    // Only received type-2 tokens can be unwrapped.
    if (this.tokenType != 2)
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[20], new Integer[] { new Integer(this.tokenType) }); 
    if (this.debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
      this.debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[19]);
      this.debug.out(Debug.OPTS_CAT_UNMARSHAL, this.data);
    } 
    return decodeToken(this.data);
  }
  
  protected Krb5Token decodeToken(byte[] token) throws GSSException {
    try {
      ParsedToken2 parsedToken = parseToken(token);
      if (this.debug.on(Debug.OPTS_CAT_UNMARSHAL))
        this.debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[5]); 
      byte[] tokenFlags = parsedToken.getTokenFlags();
      byte[] body = parsedToken.getBody();
      // This is the reverse of wrap(): an initiator receives what the acceptor sent under 22, and
      // the acceptor receives under 24.
      int usage = this.initiator ? 22 : 24;
      this.privacy = parsedToken.isPrivacy();
      byte[] payload = null;
      if (!this.privacy) {
        if (this.debug.on(Debug.OPTS_CAT_UNMARSHAL))
          this.debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[7]); 
        // Without privacy, the body is the payload followed by a 12-byte checksum. A 30-byte body
        // gives an 18-byte payload and checksum bytes 18 to 29. A body under 12 bytes makes the
        // array size negative, which ends in the generic FAILURE.
        int length = body.length - 12;
        payload = new byte[length];
        System.arraycopy(body, 0, payload, 0, length);
        byte[] receivedChecksum = new byte[12];
        System.arraycopy(body, length, receivedChecksum, 0, 12);
        // The checksum is recomputed from the received header and payload with the peer's key
        // usage.
        byte[] checksum = computeChecksum(parsedToken.getHeader(), payload, 0, payload.length, usage, this.key);
        if (this.debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
          this.debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[2] + Thread.currentThread().getName() + messages[1]);
          this.debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[6]);
          this.debug.out(Debug.OPTS_CAT_UNMARSHAL, parsedToken.getHeader());
          this.debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[15]);
          this.debug.out(Debug.OPTS_CAT_UNMARSHAL, payload);
          this.debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[12]);
          this.debug.out(Debug.OPTS_CAT_UNMARSHAL, checksum);
          this.debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[4] + this.dataOffset + messages[3] + this.dataLength);
          this.debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[8]);
          this.debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[9] + usage);
        } 
        // The checksum length declared in the parsed header must equal the computed length before
        // the bytes themselves are compared.
        if (parsedToken.getChecksumLength() != checksum.length)
          I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[10]); 
        // MessageDigest.isEqual compares every byte rather than stopping at the first difference.
        if (!MessageDigest.isEqual(checksum, receivedChecksum)) {
          if (this.debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
            this.debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[0]);
            this.debug.out(Debug.OPTS_CAT_UNMARSHAL, receivedChecksum);
            this.debug.out(Debug.OPTS_CAT_UNMARSHAL, checksum);
          } 
          I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[14]);
        } 
      } else {
        if (this.debug.on(Debug.OPTS_CAT_UNMARSHAL))
          this.debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[16]); 
        Decryptor decryptor = new Decryptor();
        // The body is decrypted with the raw key bytes and the receiving usage.
        decryptor.decrypt(body, this.key.getBytes(), null, usage);
        byte[] decrypted = decryptor.decryptedData(null);
        // The last 16 bytes of the plaintext are the header copy that wrap() appended. A 40-byte
        // plaintext gives a 24-byte payload plus bytes 24 to 39. Plaintext under 16 bytes makes
        // the size negative and ends in FAILURE.
        payload = new byte[decrypted.length - 16];
        System.arraycopy(decrypted, 0, payload, 0, payload.length);
        // The encrypted copy of the header must match the header sent in the clear.
        if (!Arrays.equals(Arrays.copyOfRange(decrypted, payload.length, decrypted.length), parsedToken.getHeader()))
          I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[14]);
      } 
      if (this.debug.on())
        this.debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[11]); 
      // The sequence number comes from the sequence part of the parsed token.
      int sequenceNumber = (new CipherHelper()).decodeSequence(parsedToken.getSequence());
      MessageProp messageProp = new MessageProp(this.privacy);
      // The result is a type-3 token holding the recovered payload. If the received flags are
      // present, its constructor sets privacy from them and overrides the MessageProp value.
      return new Krb5WrapToken4(3, payload, 0, payload.length, messageProp, sequenceNumber, this.initiator, this.key, tokenFlags);
    } catch (GSSException e) {
      throw e;
    } catch (Exception exception) {
      // Any non-GSS failure, such as a parse, array or decryption error, is reported as FAILURE
      // with the exception text.
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[13], new String[] { exception.toString() });
      return null;
    } 
  }
}
