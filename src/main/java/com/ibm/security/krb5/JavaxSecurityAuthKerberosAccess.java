/*
 * Declares three operations on javax.security.auth.kerberos types: converting a KeyTab to this
 * package's KeyTab, and getting or setting a ticket's proxy.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.ktab.KeyTab;

import javax.security.auth.kerberos.KerberosTicket;

public interface JavaxSecurityAuthKerberosAccess {
    KeyTab keyTabTakeSnapshot(javax.security.auth.kerberos.KeyTab keyTab);

    KerberosTicket kerberosTicketGetProxy(KerberosTicket ticket);

    void kerberosTicketSetProxy(KerberosTicket tgt, KerberosTicket proxy);
}
