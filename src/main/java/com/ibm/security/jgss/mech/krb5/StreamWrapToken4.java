/*
 * Holds a wrap token whose bytes come from an input stream instead of an array. The constructor
 * rejects a null stream after the superclass has been built. derive accepts only mode 2: it reads
 * the token from the stream with readToken and hands the bytes to decodeToken.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Wrap token that is read from an input stream.
 */
class StreamWrapToken4 extends Krb5WrapBytesToken {
   /**
    * Set only by the constructor and read by derive, which consumes the token bytes from it.
    */
   private InputStream is;
   private static final String[] messages;

   static {
      // Each entry is turned into a message by XORing every character with one of five masks
      // picked by its position modulo 5. The exception calls below look messages up by index.
      String[] encoded = { "", "" };
      messages = new String[encoded.length];
      for (int i = 0; i < encoded.length; i++) {
         char[] chars = encoded[i].toCharArray();
         for (int j = 0; j < chars.length; j++) {
            int mask;
            switch (j % 5) {
               case 0:
                  mask = 31;
                  break;
               case 1:
                  mask = 114;
                  break;
               case 2:
                  mask = 106;
                  break;
               case 3:
                  mask = 18;
                  break;
               default:
                  mask = 78;
                  break;
            }
            chars[j] = (char) (chars[j] ^ mask);
         }
         messages[i] = new String(chars).intern();
      }
   }

   protected StreamWrapToken4(
      int mode,
      InputStream is,
      MessageProp messageProp,
      int sequenceNumber,
      boolean initiator,
      EncryptionKey key,
      Krb5Context params)

      throws GSSException {
      super(mode, messageProp, sequenceNumber, initiator, key, params);
      // The stream is checked only after super has run, because Java requires the superclass
      // constructor call to come first.
      if (is != null)
         this.is = is;
      else
         I18NException.throwGSSException(
            GSSException.FAILURE,
            0,
            messages[0]);
   }

   /**
    * Reads the token from the stream and decodes it. Only mode 2 is accepted.
    */
   @Override
   Krb5Token derive() throws GSSException {

      // Any mode other than 2 is rejected before readToken runs, so no bytes are taken from the
      // stream in that case.
      if (mode != 2)
         I18NException.throwGSSException(
            GSSException.FAILURE,
            0,
            messages[1],
            new Integer[] {
               new Integer(mode)});
      return decodeToken(readToken(is));
   }

}
