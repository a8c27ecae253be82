/*
 * Returns the value of the com.ibm.security.krb5.debug system property, or null when it is unset,
 * as a PrivilegedAction that can run inside a privileged block.
 */
package com.ibm.security.krb5;

import java.security.PrivilegedAction;

/**
 * Reads the debug setting of the Kerberos implementation: the system property
 * com.ibm.security.krb5.debug, a list of categories.
 */
class DebugPropertyAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        return System.getProperty("com.ibm.security.krb5.debug");
    }
}
