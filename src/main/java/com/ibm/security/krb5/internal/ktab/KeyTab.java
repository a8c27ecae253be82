package com.ibm.security.krb5.internal.ktab;

/** The library's snapshot of a keytab, as named by JavaxSecurityAuthKerberosAccess; nothing calls it. */
public class KeyTab {
}
