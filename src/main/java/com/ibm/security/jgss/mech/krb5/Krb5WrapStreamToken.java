/*
 * Holds a wrap token in unwrap mode whose raw bytes come from an InputStream instead of a byte
 * array. The constructor only checks and stores the stream; nothing is read until derive runs.
 * derive accepts only mode 2, reads one token from the stream with readToken and hands it to the
 * inherited parseToken. parseToken checks and, if needed, decrypts the token and returns a mode-3
 * token that holds the application data.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Krb5WrapStreamToken extends Krb5WrapToken3 {


	 // raw data before wrap token parsing for unwrap mode
    private InputStream input;
    /**
     * Filled once at class load through intern; index 1 is the error text for a null stream and
     * index 0 the text for a wrong mode.
     */
    private static final String[] messages5 = new String[2];
    
    static {
		messages5[0] = intern("");
		messages5[1] = intern("");
	}
    
	/**
	 * A null input throws GSSException.FAILURE, so a constructed instance always has a stream to
	 * read from in derive.
	 */
	protected Krb5WrapStreamToken(int modeArg,
		                                           InputStream input,
		                                           MessageProp msgPropArg,
		                                           int localSeqNumberArg,
		                                           boolean initiatorArg,
		                                           EncryptionKey keyArg,
		                                           Krb5Context context) throws GSSException {
		super(modeArg, msgPropArg, localSeqNumberArg, initiatorArg, keyArg,context);

		if (input != null) {
			this.input = input;
		} else {
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages5[1]);
        }
	}


	@Override
	Krb5Token derive() throws GSSException {
		// Any mode other than 2 throws FAILURE with the mode as its argument.
		if (mode != 2) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages5[0], 
					new Integer[] { new Integer(mode) });
        }

		return parseToken(readToken(input));
	}
	
	
	/**
	 * Replaces each character with itself XOR key(position) and returns the JVM-interned result,
	 * so equal results share one String instance.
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
	 * Position mod 5 picks one of five values; for the non-negative positions that intern passes,
	 * a case always matches and the 0x17 default is never returned.
	 */
	private static int key(int pos) {
		int result = 0x17;
		switch (pos % 5) {
		 case 0:
		  result = 0x7a;
		  break;
		 case 1:
		  result = 0x2b;
		  break;
		 case 2:
		  result = 0x04;
		  break;
		 case 3:
		  result = 0x7f;
		  break;
		 case 4:
		  result = 0x3c;
		  break;
		}
		return result;
	}
}
