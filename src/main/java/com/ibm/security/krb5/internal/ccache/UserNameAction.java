/*
 * Reads the user.name system property inside a privileged action, giving null when the property is
 * unset.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Gives the name of the user: the system property user.name.
 */
class UserNameAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        return System.getProperty("user.name");
    }
}
