/*
 * Reads the user.home system property inside a privileged action, giving null when the property is
 * unset.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Gives the home folder of the user: the system property user.home.
 */
class UserHomeAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        return System.getProperty("user.home");
    }
}
