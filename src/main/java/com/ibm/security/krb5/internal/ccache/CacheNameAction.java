/*
 * Builds the cache's name inside a privileged action, reading the filename field of the given
 * CCache at each run rather than when the action is made.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Gives the name of a cache: "FILE:" followed by its file name.
 */
class CacheNameAction implements PrivilegedAction<String> {

    private final CCache cache;

    CacheNameAction(CCache cache) {
        this.cache = cache;
    }

    @Override
    public String run() {
        return "FILE:" + cache.filename;
    }
}
