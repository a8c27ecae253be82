package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.HostAddress;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.Arrays;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;

/** Channel bindings as used by the kerberos mechanism, which compares
 * a 16 byte digest of their encoded representation.
 */
class KrbChannelBinding extends ChannelBinding {
    private byte encodedBindings[] = null;
    private byte digestBytes[] = null;
    HostAddress initiatorAddress = null;
    HostAddress acceptorAddress = null;
    byte applicationData[] = null;
    final static byte zeroBytes[] = {0, 0, 0, 0};

    private final static String STR[];
    static {
        String s[] = {
            "Z9MLEESQYCSJWY7H3S9QO", // 0
            "[XK'VC}>nG&P+83Uq", // 1
            "w.;",   // 2
            "sV8=*^uN~XY42.",  // 3
            "^)sY]&ohC<?)TW4",  // 4
            "H|k)DNi/i*UujYISi", // 5
            "5k5n[m5e1.uZ<Cm6@w}~", // 6
            "([iB[Y]Z~!Z>}iiEs",  // 7
        };
        // The strings are stored XOR-masked with a five character key.
        char key[] = {20, 121, 55, 70, 51};
        for (int i = 0; i < s.length; i++) {
            char chars[] = s[i].toCharArray();
            for (int j = 0; j < chars.length; j++)
                chars[j] ^= key[j % 5];
            s[i] = new String(chars).intern();
        }
        STR = s;
    }

    private static Debug debug = new Debug();

    /** Constructs a KrbChannelBinding from an already existing one. */
    KrbChannelBinding(ChannelBinding binding) {
        super(binding.getInitiatorAddress(), binding.getAcceptorAddress(), binding.getApplicationData());

        InetAddress initiator = binding.getInitiatorAddress();
        InetAddress acceptor = binding.getAcceptorAddress();
        byte appData[] = binding.getApplicationData();

        if (initiator != null)
            initiatorAddress = new HostAddress(initiator);
        if (acceptor != null)
            acceptorAddress = new HostAddress(acceptor);
        if (appData != null) {
            applicationData = new byte[appData.length];
            System.arraycopy(appData, 0, applicationData, 0, appData.length);
        }
    }

    /** Encodes this class into an encoded byte array.
     */
    byte[] encode() {
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        byte octets[];
        if (initiatorAddress != null) {
            octets = Krb5Token.intToFourBytes(initiatorAddress.addrType);
            encoded.write(octets, 0, octets.length);
            if (initiatorAddress.address != null) {
                octets = Krb5Token.intToFourBytes(initiatorAddress.address.length);
                encoded.write(octets, 0, octets.length);
                encoded.write(initiatorAddress.address, 0, initiatorAddress.address.length);
            } else
                encoded.write(zeroBytes, 0, zeroBytes.length);
        } else {
            encoded.write(zeroBytes, 0, zeroBytes.length);
            encoded.write(zeroBytes, 0, zeroBytes.length);
        }

        if (acceptorAddress != null) {
            octets = Krb5Token.intToFourBytes(acceptorAddress.addrType);
            encoded.write(octets, 0, octets.length);
            if (acceptorAddress.address != null) {
                octets = Krb5Token.intToFourBytes(acceptorAddress.address.length);
                encoded.write(octets, 0, octets.length);
                encoded.write(acceptorAddress.address, 0, acceptorAddress.address.length);
            } else
                encoded.write(zeroBytes, 0, zeroBytes.length);
        } else {
            encoded.write(zeroBytes, 0, zeroBytes.length);
            encoded.write(zeroBytes, 0, zeroBytes.length);
        }

        if (applicationData != null) {
            octets = Krb5Token.intToFourBytes(applicationData.length);
            encoded.write(octets, 0, octets.length);
            encoded.write(applicationData, 0, applicationData.length);
        } else
            encoded.write(zeroBytes, 0, zeroBytes.length);

        encodedBindings = encoded.toByteArray();

        debug.out(Debug.OPTS_CAT_MARSHAL, STR[1]);
        debug.out(Debug.OPTS_CAT_MARSHAL, encodedBindings);

        return encodedBindings;
    }

    /** Computes the 16 byte digest of the encoded bindings. */
    byte[] computeDigest() throws GSSException {
        MessageDigest hasher;

        if (encodedBindings == null)
             I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, STR[3]);

        try {
            hasher = MessageDigest.getInstance(STR[7]);
            hasher.update(encodedBindings);
            digestBytes = hasher.digest();
            // Check the size of the digest.
            if (digestBytes.length != 16) {
                digestBytes = null;
                I18NException.throwGSSException(GSSException.FAILURE, 0, STR[4],
                     new Integer[] {new Integer(digestBytes.length), new Integer(16)});
            }

            debug.out(Debug.OPTS_CAT_MARSHAL, STR[5]);
            debug.out(Debug.OPTS_CAT_MARSHAL, digestBytes);

            return digestBytes;
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, STR[6],
                 new String[] {e.toString()});
        }

        return null;
    }

    /** Returns a 16 byte array containing all zeros.
    */
    static byte[] zeroDigest() {
        byte bytes[] = new byte[16];

        for (int i = 0; i < bytes.length; i++)
            bytes[i] = 0;

        debug.out(Debug.OPTS_CAT_MARSHAL, STR[0]);
        return bytes;
    }

    /** Compares the digest calculated from a class instance with a
     * received one.
     *
     * @param requestedDigest the digest byte array.
     * @throws GSSException Containing the error conditions for the operation.
     *
     * @return true on success.
     */
    private boolean verify(byte requestedDigest[]) throws GSSException {
        if (requestedDigest == null)
            I18NException.throwGSSException(GSSException.FAILURE, 0, STR[2]);

        if (encodedBindings == null)
            this.encode();

        if (digestBytes == null)
            this.computeDigest();

        return Arrays.equals(digestBytes, requestedDigest);
    }

    /** Compares the specified channel bindings with the requested digest byte array.
     * Returns true if no channel bindings are given.
     *
     * @param bindings the channel bindings.
     * @param requestedDigest the digest from the channel bindings.
     * @throws GSSException Containing the error conditions for the operation.
     */
    protected static boolean verifyBinding(KrbChannelBinding bindings, byte requestedDigest[])
    throws GSSException {
        boolean equal = true;
        if (bindings != null)
            equal = bindings.verify(requestedDigest);
        return equal;
    }

    /** Compares the specified object with this channel binding. The two
     * channel bindings are equal if their application data, initiator
     * and acceptor addresses are equal.
     *
     * @param obj the object to compare to.
     * @return true of those objects are equal. Otherwise false.
     */
    @Override
    public boolean equals(Object obj) {
        try {
            if (obj == null || !(obj instanceof KrbChannelBinding))
                return super.equals(obj);

            KrbChannelBinding binding = (KrbChannelBinding)obj;

            if (!Arrays.equals(applicationData, binding.applicationData))
                return false;

            boolean initOK =
                ((initiatorAddress == null && binding.initiatorAddress == null) ||
                 (initiatorAddress != null && initiatorAddress.equals(binding.initiatorAddress)));
            if (!initOK)
                return false;

           boolean acceptOK =
               ((acceptorAddress == null && binding.acceptorAddress == null) ||
                (acceptorAddress != null && acceptorAddress.equals(binding.acceptorAddress)));

            return acceptOK;
        } catch (Exception e) {}

        return false;
    }

    /** Accessor for the initiatorAddress.
     *
     * @return <b>HostAddress</b> of the initiator.
     */
    HostAddress getInitiatorHostAddress() {
        return initiatorAddress;
    }
}
