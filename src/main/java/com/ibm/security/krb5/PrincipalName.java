/*
 * Represents a Kerberos principal as a name type, an array of name components and an optional
 * realm. It can be built directly, parsed from an "a/b@REALM" string or read from a DER stream,
 * and it encodes back to DER without the realm, which callers encode separately, for example from
 * getRealm(). A name parsed without "@" has a null realm. match treats that null as matching any
 * realm, while equals treats it as a value of its own. The name type never takes part in equality
 * or hashing.
 */
package com.ibm.security.krb5;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * A Kerberos principal name (RFC 4120 section 5.2.2) and the realm it belongs to:
 * <pre>
 * PrincipalName ::= SEQUENCE {
 *         name-type       [0] Int32,
 *         name-string     [1] SEQUENCE OF KerberosString
 * }
 * </pre>
 * The realm is encoded beside the name, by the message that holds both.
 */
public class PrincipalName {

    // NT-PRINCIPAL and NT-SRV-INST of RFC 4120 section 6.2
    private static final int NT_PRINCIPAL = 1;
    private static final int NT_SRV_INST = 2;

    private final int nameType;

    private final String[] nameStrings;

    private final Realm realm;

    /**
     * Stores the arguments without checks; a null realm gives a name with no realm, as toString
     * and getSalt show.
     */
    public PrincipalName(int nameType, String[] nameStrings, Realm realm) {
        this.nameType = nameType;
        this.nameStrings = nameStrings;
        this.realm = realm;
    }

    /** Parses "component/component@REALM"; without "@REALM" the name has no realm. */
    public PrincipalName(String name) throws KrbException {
        int at = name.lastIndexOf('@');
        this.nameType = NT_PRINCIPAL;
        this.nameStrings = (at < 0 ? name : name.substring(0, at)).split("/", -1);
        this.realm = at < 0 ? null : new Realm(name.substring(at + 1));
    }

    /** Decodes the PrincipalName that comes next in the stream, a name of the given realm. */
    public PrincipalName(DerInputStream der, Realm realm) throws IOException {
        // Reads name-type from [0], then every KerberosString of the [1] sequence until it is used
        // up; an empty sequence gives no components. The realm is not part of this encoding, so
        // the caller supplies it.
        DerInputStream in = der.getSequenceData();
        this.nameType = in.getExplicit(0, false).getInteger();
        DerInputStream names = in.getExplicit(1, false).getSequenceData();
        List<String> list = new ArrayList<>();
        while (names.available() > 0) {
            list.add(names.getGeneralString());
        }
        this.nameStrings = list.toArray(new String[0]);
        this.realm = realm;
    }

    /** Returns the name of the ticket-granting service krbtgt/instance@realm. */
    public static PrincipalName tgsService(String instance, String realm) throws KrbException {
        return new PrincipalName(NT_SRV_INST, new String[] { "krbtgt", instance }, new Realm(realm));
    }

    /**
     * Writes name-type under [0] and the components, in array order, as a SEQUENCE under [1], then
     * wraps both in a SEQUENCE; the realm is left out.
     */
    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        DerOutputStream temp = new DerOutputStream();
        temp.putInteger(nameType);
        out.putExplicit(0, temp);
        DerOutputStream names = new DerOutputStream();
        for (String name : nameStrings) {
            names.putGeneralString(name);
        }
        temp.write(DerValue.tag_Sequence, names);
        out.putExplicit(1, temp);
        return new DerValue(DerValue.tag_Sequence, out.toByteArray()).toByteArray();
    }

    public int getNameType() {
        return nameType;
    }

    public String[] getNameStrings() {
        return nameStrings.clone();
    }

    public Realm getRealm() {
        return realm;
    }

    public String getRealmAsString() {
        return realm == null ? null : realm.toString();
    }

    /**
     * Same result as getRealmAsString, so it is null when there is no realm.
     */
    public String getRealmString() {
        return getRealmAsString();
    }

    /** Returns the default salt of RFC 4120 section 4: the realm followed by the name components. */
    public String getSalt() {
        StringBuilder salt = new StringBuilder(realm == null ? "" : realm.toString());
        for (String name : nameStrings) {
            salt.append(name);
        }
        return salt.toString();
    }

    /** Tells whether the other name has the same components, and the same realm when both have one. */
    public boolean match(PrincipalName other) {
        return Arrays.equals(nameStrings, other.nameStrings)
                && (realm == null || other.realm == null || realm.equals(other.realm));
    }

    /** Same components and realm; the name type is not compared (as MIT compares principals). */
    @Override
    public boolean equals(Object other) {
        return other instanceof PrincipalName && Arrays.equals(nameStrings, ((PrincipalName) other).nameStrings)
                && Objects.equals(realm, ((PrincipalName) other).realm);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, components and realm, so equal names hash alike whatever
        // their types; a null realm adds 0.
        return Arrays.hashCode(nameStrings) * 31 + Objects.hashCode(realm);
    }

    @Override
    public String toString() {
        String name = String.join("/", nameStrings);
        return realm == null ? name : name + "@" + realm;
    }
}
