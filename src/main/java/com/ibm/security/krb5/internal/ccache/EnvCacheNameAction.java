/*
 * Reads KRB5CCNAME in a privileged action, giving null when it is unset; only a "FILE:" prefix is
 * stripped, so "FILE:/tmp/cc" gives "/tmp/cc".
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Gives the cache named by the environment variable KRB5CCNAME, without its "FILE:" prefix, or null.
 */
class EnvCacheNameAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        String name = System.getenv("KRB5CCNAME");
        return name != null && name.startsWith("FILE:") ? name.substring(5) : name;
    }
}
