/*
 * Holds a non-empty realm name, compares it case-sensitively and encodes it as a bare
 * GeneralString, which the enclosing message places under its own tag.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.util.DerOutputStream;

/**
 * A Kerberos realm name (RFC 4120 section 5.2.2): Realm ::= KerberosString.
 */
public class Realm {

    private final String name;

    public Realm(String name) throws RealmException {
        // Null and empty names both fail with code 600; String.valueOf turns a null into the text
        // "null" for the message.
        if (name == null || name.isEmpty()) {
            throw new RealmException(600, String.valueOf(name));
        }
        this.name = name;
    }

    public byte[] asn1Encode() {
        DerOutputStream out = new DerOutputStream();
        out.putGeneralString(name);
        return out.toByteArray();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Realm && name.equals(((Realm) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
