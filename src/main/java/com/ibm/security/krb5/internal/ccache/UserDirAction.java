/*
 * Reads the user.dir system property inside a privileged action, giving null when the property is
 * unset.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Gives the working folder: the system property user.dir.
 */
class UserDirAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        return System.getProperty("user.dir");
    }
}
