package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NResource;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.Krb5;

/**
 * This class represents krb5 errors.
 */
public class KrbException extends Exception {

    private static final long serialVersionUID = 2128533996461728859L;

    private int returnCode;

    private String className;

    private String message;

    // The KRB-ERROR message from KDC
    private KRBError krbError = null;

    private static final String[] strings;

    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", ""
        };
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    // Strings are kept XOR-masked with a five byte key and unmasked on class load.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 62;
                    break;
                case 1:
                    mask = 86;
                    break;
                case 2:
                    mask = 5;
                    break;
                case 3:
                    mask = 44;
                    break;
                default:
                    mask = 70;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /** returnCode protected constructor.
     *  <p>
     *  @param returnCode an int indicating the message to use
     */
    protected KrbException(final String className, final int returnCode) {
        this(returnCode);
        if (className != null) this.className = className;
    }

    /** protected constructor.
     *  <p>
     *  @param resourceKey an String indicating the message key
     */
    protected KrbException(final String className, final String resourceKey, final Object[] arguments) {
        this(resourceKey, arguments);
        if (className != null) this.className = className;
    }

    /** returnCode protected constructor.
     *  <p>
     *  @param returnCode an int indicating the message to use
     *  @param resourceKey an String indicating the message key
     */
    protected KrbException(final String className, final int returnCode, final String resourceKey, final Object[] arguments) {
        this(returnCode, resourceKey, arguments);
        if (className != null) this.className = className;
    }

    /** message protected constructor.
     *  <p>
     *  @param message a String indicating the message.
     *  @param preFormatted a boolean indicating if the message is already formatted. If it is false, the message param is considered as a message file key
     */
    protected KrbException(final String className, final String message, final boolean preFormatted) {
        this(message, preFormatted);
        if (className != null) this.className = className;
    }

    /** Message key constructor.
     *  <p>
     *  @param message an String indicating the message key
     *  @param messageArguments An array of objects that will be used to replace
     *  insertion strings in the message with the key specified
     *  by the "message" parameter.
     */
    public KrbException(final String message, final Object[] messageArguments) {
        this.className = KrbException.strings[1];
        if (message != null) {
            final PropertyResource propertyResource = PropertyResource.getExceptionInstance();
            if (messageArguments != null) {
                this.message = propertyResource.getFormattedString(message, messageArguments);
            } else {
                this.message = propertyResource.getString(message);
            }
        }
    }

    /** returnCode Constructor to create new krb5 error messages.
     *  <p>
     *  This method uses the krb5 error message key in the property file to fetch
     *  the error message.
     *  <p>
     *  @param returnCode an int indicating the message to use
     */
    public KrbException(final int returnCode) {
        this.className = KrbException.strings[0];
        this.returnCode = returnCode;
        this.message = KrbException.errorMessage(returnCode);
    }

    /** returnCode Constructor to create new krb5 error messages.
     *  <p>
     *  Also keeps the KRBError received from the KDC.
     *  <p>
     *  @param returnCode an int indicating the message to use
     *  @param error a KRBError message received from the KDC that's represented
     *  by this KrbException.
     */
    public KrbException(final int returnCode, final KRBError error) {
        this.className = KrbException.strings[6];
        this.returnCode = returnCode;
        this.message = KrbException.errorMessage(returnCode);
        this.krbError = error;
    }

    /** returnCode message  constructor.
     *  <p>
     *  The String is used as the error message key. If the array of arguments
     *  is not null, it is used to format the message.
     *  <p>
     *  @param returnCode an int indicating the message to use
     *  @param message an String indicating the message key
     *  @param messageArguments an Object[] of message substitution text
     */
     public KrbException(final int returnCode, final String message, final Object[] messageArguments) {
        this(message, messageArguments);
        this.returnCode = returnCode;
     }

     /** returnCode message  constructor.
      *  <p>
      *  @param returnCode an int indicating the message to use
      *  @param message an String indicating the message, or the message key
      *  if pre is false
      */
      public KrbException(final int returnCode, final String message, final boolean pre) {
         this.className = KrbException.strings[2];
         if(pre) {
             this.message = message;
         }
         else {
             this.message = PropertyResource.getExceptionInstance().getString(message);
         }
         this.returnCode = returnCode;
      }

      public KrbException(final String message, final boolean pre) {
         this.className = KrbException.strings[5];
         if(pre) {
             this.message = message;
         }
         else {
             this.message = PropertyResource.getExceptionInstance().getString(message);
         }
      }

    public KrbException(final String message, final Object[] messageArguments, final I18NResource messages) {
        this.className = KrbException.strings[8];
        if (message != null && messages != null) {
            if (messageArguments != null) {
                this.message = messages.getFormattedString(message, messageArguments);
            } else {
                this.message = messages.getString(message);
            }
        }
    }

    public KrbException(final int returnCode, final String message, final Object[] messageArguments, final I18NResource messages) {
         this(message, messageArguments, messages);
         this.returnCode = returnCode;
     }

    /** returnCode protected constructor appending extra text to the message.
     *  <p>
     *  @param returnCode an int indicating the message to use
     *  @param text a String appended to the error message
     */
    protected KrbException(final String className, final int returnCode, final String text) {
        this(returnCode);
        if (className != null) this.className = className;
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.message);
        buffer.append(" ");
        buffer.append(text);
        this.message = buffer.toString();
        this.returnCode = returnCode;
    }

     /** Throwable constructor.
      *  <p>
      *  This constructor initializes the <tt>KrbException</tt> from a different
      *  throwable.
      *  <p>
      *  @param cause A throwable object used to initialize this exception.
      */
     public KrbException(final Throwable cause) {
         super(cause);
         this.className = KrbException.strings[7];
     }

     /** Returns the krb5 error code for this exception.
      *  <p>
      *  @return an int indicating the krb5 error code associated with this exception.
      */
    public int returnCode() {
        return this.returnCode;
    }

    /** Returns the krb5 error message associated with this exception.
     *  <p>
     *  @return a String containing the krb5 error message associated with this exception.
     */
    public String returnCodeMessage() {
        return KrbException.errorMessage(this.returnCode);
    }

    /** Returns the localized message for a krb5 error code.
     *  <p>
     *  @return the message, or null if the code has no message key.
     */
    public static String errorMessage(final int code) {
        final PropertyResource propertyResource = PropertyResource.getExceptionInstance();
        final String resourceKey = Krb5.getErrorMessageKey(code);
        if (resourceKey != null) {
            return propertyResource.getString(resourceKey);
        } else {
            return null;
        }
    }

    /** Returns a detail message for this class instance.
     *  <p>
     *  @return a String containing a message for this instance.
     */
    @Override
    public String toString() {
        final PropertyResource propertyResource = PropertyResource.getGeneralInstance();
        if (this.message != null)
            return propertyResource.getFormattedString(KrbException.strings[3], new Object[] {
                    this.className,
                    new Integer(this.returnCode),
                    this.message
                });
        return propertyResource.getFormattedString(KrbException.strings[4], new Object[] {
                this.className,
                new Integer(this.returnCode)
            });
    }

    @Override
    public String getMessage() {
        return this.message;
    }

    public KRBError getError() {
        return krbError;
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 37 * result + returnCode;
        if (krbError != null) {
            result = 37 * result + krbError.hashCode();
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof KrbException)) return false;
        KrbException e = (KrbException)obj;
        if (this.returnCode != e.returnCode) return false;
        return (this.krbError == null ? e.krbError == null :
                this.krbError.equals(e.krbError));
    }
}
