/*
 * Builds, sends and decrypts a Kerberos AS request for one client principal, authenticating with
 * either a private copy of a password or a keytab. Setters work only while the builder is in INIT.
 * action() moves it to REQ_OK and runs sendAndRetry, which resends once with a key for the
 * KDC-preferred encryption type when the KDC answers with error 24 or 25. decryptReply then
 * decrypts the reply and merges its pre-authentication data. getCreds, getCCreds and getKeys(true)
 * read the result afterwards, and destroy ends the life cycle and zeroes the password.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.ccache.Credential;
import com.ibm.security.krb5.internal.crypto.KerberosEType;

import java.io.IOException;
import java.util.Arrays;

import javax.security.auth.kerberos.KeyTab;

public class KrbAsReqBuilder {

    // KDC options for the request
    private KDCOptions options;

    // The name of the client to which the credentials are issued
    private PrincipalName clientPrincipal;

    // Target service to which the credentials are issued
    private PrincipalName target;

    // The start of the credentials life time
    private KerberosTime fromTime;

    // The end of the credentials life time.
    private KerberosTime tillTime;

    // The end of the renewable life of the credentials.
    private KerberosTime renewTime;

    // The addresses of the hosts from which the credentials can be used.
    private HostAddresses addresses;

    /**
     * Private copy of the caller's password, or null in keytab mode; each constructor sets one of
     * password and keyTab and nulls the other, and destroy overwrites this array with zeros.
     */
    private final char[] password;
    private final KeyTab    keyTab;

    /**
     * Null until the KDC returns a pre-authentication error; it then holds that error's padata,
     * later extended with the reply's padata, and getKeys reads salts and parameters from it.
     */
    private PAData[] preAuthData;

    int[] eTypes;

    private KrbAsReq request;
    private KrbAsRep reply;

    private static Krb5Debug debug;

    /**
     * Life-cycle state: INIT after construction, REQ_OK once action starts, DESTROYED after
     * destroy; checkState compares against it at the start of most public methods.
     */
    private RequestState    state;

    private static final String[] strings;

    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", ""
        };
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
        // The debug prefix is fixed at class load, so it embeds the name of the thread that first
        // loaded the class, not the name of later callers.
        debug = new Krb5Debug(KrbAsReqBuilder.strings[14]
                              + Thread.currentThread().getName()
                              + KrbAsReqBuilder.strings[15]);
    }

    // Strings are kept XOR-masked with a five byte key and unmasked on class load.
    private static String decode(String s) {
        // Each char is XORed with the mask for its position modulo 5, so applying decode twice
        // returns the input; interning lets equal results share one instance.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 48;
                    break;
                case 1:
                    mask = 32;
                    break;
                case 2:
                    mask = 2;
                    break;
                case 3:
                    mask = 49;
                    break;
                default:
                    mask = 73;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    private void setClientName(PrincipalName clientPrincipal)
        throws KrbException {

        this.clientPrincipal = clientPrincipal;
        // Both constructors go through here, so a new builder always starts in INIT.
        state = RequestState.INIT;
    }

    public KrbAsReqBuilder(PrincipalName clientPrincipal,
                           KeyTab keyTab) throws KrbException {

        setClientName(clientPrincipal);
        this.keyTab = keyTab;
        this.password = null;
    }

    public KrbAsReqBuilder(PrincipalName clientPrincipal,
                           char[] password) throws KrbException {

        setClientName(clientPrincipal);
        // Cloning keeps later changes to the caller's array from reaching this builder, and
        // destroy clears only this copy.
        this.password = password.clone();
        this.keyTab   = null;
    }

    public EncryptionKey[] getKeys(boolean readPassword) throws KrbException {
        // With readPassword true, keys can only be derived after action, so the KDC's salts in
        // preAuthData are available; with false they can only be asked for before action, from
        // whatever padata is already present.
        checkState(readPassword ? RequestState.REQ_OK : RequestState.INIT,
                   KrbAsReqBuilder.strings[3]);

        if (this.password != null) {
            int[] eTypes =
                KerberosEType.getETypes(KrbAsReqBuilder.strings[2]);
            EncryptionKey[] keyList = new EncryptionKey[eTypes.length];
            String salt = null;
            try {
                for (int i = 0; i < eTypes.length; i++) {

                    // First pass: etypes for which the padata carries salt and parameters get
                    // their key from them; the other entries stay null for the second pass.
                    PAData.SaltAndParams snp =
                        PAData.getSaltAndParams(eTypes[i], preAuthData);
                    if (snp != null) {
                        // etype 23 (RC4-HMAC) takes no salt
                        if (eTypes[i] != 23 &&
                            snp.salt != null) {
                            // salt keeps the last non-null salt seen, e.g. with etypes [18, 17,
                            // 16] and padata salts only for 18 and 17, the key for 16 is later
                            // derived with the salt given for 17.
                            salt = snp.salt;
                        }
                        keyList[i] =
                            EncryptionKey.acquireSecretKey(clientPrincipal,
                                                           this.password,
                                                           eTypes[i],
                                                           snp);
                    }
                }
                // Fall back to the principal's default salt when the KDC
                // returned none.
                if (salt == null) {
                    salt = clientPrincipal.getSalt();
                }
                for (int i = 0; i < eTypes.length; i++) {
                    // Second pass fills only the gaps, using the shared salt and no parameters.
                    if (keyList[i] != null) continue;
                    keyList[i] = EncryptionKey.acquireSecretKey(this.password,
                                                                salt, eTypes[i],
                                                                null);
                }
                return keyList;
            } catch (IOException e) {
                // IOExceptions from key derivation are wrapped so callers see only KrbException,
                // with the original kept as its cause.
                KrbException ke = new KrbException(909);
                ke.initCause(e);
                throw ke;
            }
        } else {
            I18NException.throwIllegalStateException(KrbAsReqBuilder.strings[4]);
        }
        return null;
    }

    public void setOptions(KDCOptions options) {
        checkState(RequestState.INIT, strings[7]);
        this.options = options;
    }

    public void setTarget(PrincipalName target) {
        checkState(RequestState.INIT, strings[0]);
        this.target = target;
    }

    public void setAddresses(HostAddresses addresses) {
        checkState(RequestState.INIT, strings[1]);
        this.addresses = addresses;
    }

    private KrbAsReq buildRequest(EncryptionKey key) throws KrbException, IOException {
        int[] eTypes = null;

        // In password mode the etype list comes from configuration alone; in keytab mode it is
        // computed from configuration together with the keys the keytab holds for the client.
        if (password != null) {
            eTypes =
                KerberosEType.getETypes(strings[5]);
        } else {
            EncryptionKey[] pKeys =
                Krb5Util.keysFromJavaxKeyTab(keyTab, clientPrincipal);
            eTypes =
                KerberosEType.getETypes(strings[6], pKeys);
            // The keytab keys are needed only to choose etypes, so they are destroyed at once.
            for (EncryptionKey pKey: pKeys) {
                pKey.destroy();
            }
        }
        // key is null in the first round and the pre-authentication key in the resend.
        return new KrbAsReq(key,
                            options,
                            clientPrincipal,
                            target,
                            fromTime,
                            tillTime,
                            renewTime,
                            eTypes,
                            addresses);
    }

    private KrbAsReqBuilder decryptReply()
        throws KrbException, Asn1Exception, IOException {

        if (keyTab != null) {
            reply.decrypt(keyTab, request, clientPrincipal);
        } else {
            reply.decrypt(password, request, clientPrincipal);
        }

        // merge the pre-authentication data of the reply
        if (reply.getPA() != null) {
            // Without earlier padata the reply's array is taken as is; otherwise it is appended,
            // e.g. 2 existing entries plus 3 from the reply give an array of 5 with the reply's
            // entries at indices 2 to 4.
            if (this.preAuthData == null || this.preAuthData.length == 0) {
                this.preAuthData = reply.getPA();
            } else {
                int off = preAuthData.length;
                int len = reply.getPA().length;
                if (len > 0) {
                    preAuthData = Arrays.copyOf(preAuthData, off + len);
                    System.arraycopy(reply.getPA(), 0, preAuthData, off, len);
                }
            }
        }

        return this;
    }

    /**
     * This method sends the KRB-AS-REQ to a KDC, waits for KRB-AS-REP.
     *
     * In the first round, the request is built using the private data
     * (preAuthType, password/keyTab) in the builder. If a PREAUTH_REQUIRED
     * or PREAUTH_FAILED error is received, the response updates the
     * pre-authentication data, and a second round is performed with the
     * key chosen for the preferred encryption type.
     */
    private KrbAsReqBuilder sendAndRetry() throws KrbException, IOException {
        // retry allows exactly one resend; any KrbException in the second round is rethrown.
        boolean retry = false;
        EncryptionKey key = null;
        // The KDC is found from the client's realm, and one KdcComm serves both rounds.
        KdcComm comm = new KdcComm(clientPrincipal.getRealmAsString());
        while (true) {
            try {
                this.request = buildRequest(key);
                byte[] response = comm.send(this.request.encode());
                reply = new KrbAsRep(response);
                break;
            } catch (KrbException ke) {
                // Send the request again with updated pre-authentication
                // data if the KDC asked for pre-authentication.
                if (retry) {
                    throw ke;
                }
                // 24: KDC_ERR_PREAUTH_FAILED, 25: KDC_ERR_PREAUTH_REQUIRED
                if (ke.returnCode() != 24 &&
                    ke.returnCode() != 25) {
                    throw ke;
                }
                retry = true;
                KrbAsReqBuilder.debug.out(
                                          Krb5Debug.AS, KrbAsReqBuilder.strings[8]);
                KRBError krbErr = ke.getError();
                // The KDC's padata picks the etype, and the first configured etype is passed in as
                // the default.
                int preferredEType = PAData.getPreferredEType(krbErr.getPA(),
                                                   KerberosEType.getETypes(strings[9])[0]);
                if (password == null) {
                    EncryptionKey[] pKeys =
                        Krb5Util.keysFromJavaxKeyTab(keyTab, clientPrincipal);
                    key = EncryptionKey.findKey(preferredEType, pKeys);
                    if (key != null) {
                        // The clone is taken before the loop below destroys every keytab key,
                        // because the found key is one of them; if no keytab key matches, key
                        // stays null for the resend.
                        key = (EncryptionKey) key.clone();
                    }
                    for (EncryptionKey pKey: pKeys) {
                        pKey.destroy();
                    }
                } else {
                    // Password keys are derived with the salt and parameters the KDC sent for the
                    // chosen etype.
                    key = EncryptionKey.acquireSecretKey(clientPrincipal, password,
                                                         preferredEType, PAData.getSaltAndParams(preferredEType, krbErr.getPA()));
                }
                // Stored so that getKeys and decryptReply later see the KDC's salts.
                preAuthData = krbErr.getPA();
            }
        }
        return this;
    }

    public KrbAsReqBuilder action()
        throws KrbException, Asn1Exception, IOException {
        checkState(RequestState.INIT, KrbAsReqBuilder.strings[10]);
        // State moves to REQ_OK before sending, so after a failed action the same builder rejects
        // another call to action.
        state = RequestState.REQ_OK;

        // Decryption uses request, which sendAndRetry leaves set to the request that received the
        // reply.
        return sendAndRetry().decryptReply();
    }

    public Credentials getCreds()
        throws Exception {
        checkState(RequestState.REQ_OK, KrbAsReqBuilder.strings[11]);
        return reply.getCreds();
    }

    public Credential getCCreds() {
        checkState(RequestState.REQ_OK, KrbAsReqBuilder.strings[12]);
        return reply.getCCreds();
    }

    public void destroy() {
        // Only the password is cleared; the keytab, request and reply fields keep their values.
        state = RequestState.DESTROYED;
        if (password != null) {
            Arrays.fill(password, '\0');
        }
    }

    private void checkState(RequestState expectedState, String message) {
        if (state != expectedState) {
            I18NException.throwIllegalStateException(message, new String[] { expectedState + KrbAsReqBuilder.strings[13]
            });
        }
    }

}
