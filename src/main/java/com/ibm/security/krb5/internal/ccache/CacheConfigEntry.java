/*
 * Holds one configuration entry of a credential cache as a name, an optional principal and the
 * value bytes; the package-private constructor sets the fields once, and getData returns the same
 * array it was given.
 */
package com.ibm.security.krb5.internal.ccache;

/**
 * A configuration entry of a cache: MIT keeps it as a credential for the service
 * krb5_ccache_conf_data/name[/principal]@X-CACHECONF: whose ticket is the value.
 */
public class CacheConfigEntry {

    private final String name;

    // the principal the entry is about, or null
    final String principal;

    private final byte[] data;

    CacheConfigEntry(String name, String principal, byte[] data) {
        this.name = name;
        this.principal = principal;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public byte[] getData() {
        return data;
    }
}
