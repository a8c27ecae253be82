/*
 * Converts one principal's keytab keys into the mechanism's EncryptionKey type, matching the
 * principal by its string form.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;

import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;

/**
 * Helpers of the Kerberos mechanism.
 */
public class Krb5Util {

    private Krb5Util() {
    }

    /**
     * Returns the keys of a principal in a keytab.
     */
    public static EncryptionKey[] keysFromJavaxKeyTab(KeyTab keyTab, PrincipalName principal) {
        // A principal with no keys in the keytab gives an empty array.
        KerberosKey[] keys = keyTab.getKeys(new KerberosPrincipal(principal.toString()));
        EncryptionKey[] result = new EncryptionKey[keys.length];
        for (int i = 0; i < keys.length; i++) {
            // Each key keeps its etype and its raw bytes.
            result[i] = new EncryptionKey(keys[i].getKeyType(), keys[i].getEncoded());
        }
        return result;
    }
}
