/*
 * Base of the in-memory form of a credential cache file. load reads a CCacheInputStream in a fixed
 * order: configuration entries go to the subclass's addConfigEntry, and credentials go into the
 * shared vector. Subclasses supply lookup and storage through the abstract methods. The four
 * operations at the end fail unless a subclass overrides them.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

/**
 * A credential cache as MIT's cache files hold it: a default principal, its credentials and the
 * cache's configuration entries. FileCCache and FileCredentialsCache are one design under two sets of
 * names: the default principal is both <code>principal</code> and <code>primaryPrincipal</code>, the
 * credentials both <code>credentials</code> and <code>credentialsList</code>; load sets each pair to
 * the same object.
 */
public abstract class CCache {

    /** The file of the cache that FileCredentialsCache opened or stored last. */
    static String filename;

    /** The version of the file format, 0x0503 or 0x0504. */
    int version = 0x0503;

    /**
     * Both names must be set together; load assigns them in one statement.
     */
    PrincipalName principal;
    PrincipalName primaryPrincipal;

    /**
     * credentialsList is initialised from credentials, so at construction both names refer to one
     * Vector; reassigning only one of them would split them.
     */
    Vector<Credential> credentials = new Vector<>();
    Vector<Credential> credentialsList = credentials;

    /**
     * Reads a cache file: its version and header, the default principal, then the credentials to the
     * end of the stream. MIT's configuration entries go to addConfigEntry.
     * 
     * @param cis
     *            the stream of the file.
     * @exception IOException
     * @exception KrbException
     *                the file cannot be read.
     */
    void load(CCacheInputStream cis) throws IOException, KrbException {
        // readVersion has to run before readPrincipal and readEntry, because it consumes the
        // version and the 0x0504 header that precede the principal.
        version = cis.readVersion();
        principal = primaryPrincipal = cis.readPrincipal();
        // A fresh Vector replaces any earlier credentials, so calling load again does not append
        // to them; configuration entries still go to addConfigEntry, which this method does not
        // reset.
        credentials = credentialsList = new Vector<>();
        while (cis.available() > 0) {
            Object entry = cis.readEntry();
            if (entry instanceof CacheConfigEntry)
                addConfigEntry((CacheConfigEntry) entry);
            else
                credentials.addElement((Credential) entry);
        }
    }

    /**
     * Gets the configuration entry of the given name.
     * 
     * @param name
     *            the name of the entry.
     * @return the entry, or <code>null</code> if the cache has none of that name.
     */
    public CacheConfigEntry getConfigEntry(String name) {
        // Scans getConfigEntries in order and returns the first entry whose name equals the
        // argument.
        for (CacheConfigEntry entry : getConfigEntries())
            if (entry.getName().equals(name))
                return entry;
        return null;
    }

    public abstract void addCredential(Credential cred);

    public abstract PrincipalName getPrincipal();

    public abstract Credential[] getCredentials();

    public abstract Credential findCredential(LoginOptions options, PrincipalName principal);

    public abstract void addConfigEntry(CacheConfigEntry configEntry);

    public abstract List<CacheConfigEntry> getConfigEntries();

    public abstract Credential getTgt();

    /*
     * The methods below are FileCCache's; FileCredentialsCache holds them under the names of
     * CredentialsCache (write, findCredentialByName, getCredentialsWithProxy, destroy).
     */

    public void save() throws IOException, KrbException {
        // Subclasses that support saving override this; here the call goes to I18NException with
        // the key krb5.ccache.unsupported.
        I18NException.throwUnsupportedOperationException("krb5.ccache.unsupported");
    }

    public Credential getCredential(PrincipalName principal) {
        I18NException.throwUnsupportedOperationException("krb5.ccache.unsupported");
        // Reached only if the I18NException call returns.
        return null;
    }

    public Credentials getDefaultCredentials() {
        I18NException.throwUnsupportedOperationException("krb5.ccache.unsupported");
        return null;
    }

    public void clear() {
        I18NException.throwUnsupportedOperationException("krb5.ccache.unsupported");
    }
}
