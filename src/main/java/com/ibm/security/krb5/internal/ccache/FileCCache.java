package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sun.security.util.SecurityProperties;

/**
 * A credential cache read from an input stream and written to an output stream.
 */
public class FileCCache extends CCache {

    private CCacheOutputStream writer = null;
    private List<CacheConfigEntry> configEntries = new ArrayList<>();

    private static final String[] strings;
    static {
        String[] encrypted = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", ""
        };
        // each string is XOR-masked with a repeating five-value key
        int[] key = { 78, 91, 118, 97, 77 };
        String[] decoded = new String[encrypted.length];
        for (int stringCount = 0; stringCount < encrypted.length; stringCount++) {
            char[] encrypted_chars = encrypted[stringCount].toCharArray();
            for (int i = 0; i < encrypted_chars.length; i++) {
                encrypted_chars[i] = (char) (encrypted_chars[i] ^ key[i % 5]);
            }
            decoded[stringCount] = new String(encrypted_chars).intern();
        }

        strings = decoded;
    }

    /**
     * Acquires the credential cache for a specified client principal by
     * setting up an input stream from the file which stores the cache.
     * 
     * @param principal
     *            the client principal who owns the cache.
     * @param input
     *            the input stream used to read the file.
     * @exception IOException
     * @exception KrbException
     *                error occurs.
     */
    public FileCCache(PrincipalName principal, InputStream input)
            throws IOException, KrbException {
        if (input != null) {
            CCacheInputStream cis = new CCacheInputStream(input);
            this.principal = principal;
            load(cis);
            cis.close();
        } else {
            I18NException.throwIllegalArgumentException(strings[27]);
        }
    }

    /**
     * Acquires the credential cache for a specified client principal by
     * setting up an output stream for the file which stores the cache.
     * 
     * @param principal
     *            the client principal who owns the cache.
     * @param output
     *            the output stream used to write the file.
     */
    public FileCCache(PrincipalName principal, OutputStream output) {
        if (output != null) {
            writer = new CCacheOutputStream(output);
        } else {
            I18NException.throwIllegalArgumentException(strings[28]);
        }
        if (principal == null)
            I18NException.throwIllegalArgumentException(strings[29]);
        this.principal = principal;
    }

    /**
     * Acquires the credential cache for a specified client principal from
     * an input stream, also taking an output stream.
     * 
     * @param principal
     *            the client principal who owns the cache.
     * @param input
     *            the input stream used to read the file.
     * @param output
     *            the output stream used to write the file.
     * @exception IOException
     * @exception KrbException
     *                error occurs.
     */
    public FileCCache(PrincipalName principal, InputStream input, OutputStream output)
            throws IOException, KrbException {
        this(principal, input);
        if (output == null) {
            I18NException.throwIllegalArgumentException(strings[26]);
        } else
            writer = new CCacheOutputStream(output);
    }

    /**
     * Adds a credential to the cache. A credential with the same service
     * name and realm is replaced when the new one's end time is not earlier.
     * 
     * @param cred
     *            the credential being added.
     */
    @Override
    public void addCredential(Credential cred) {
        boolean found = false;
        if (cred == null)
            I18NException.throwIllegalArgumentException(strings[32]);
        if (credentials.isEmpty()) {
            credentials.addElement(cred);
            return;
        }
        Credential savedCred = null;
        for (int i = 0; i < credentials.size(); i++) {
            savedCred = credentials.elementAt(i);
            if (!sameNames(cred.serverName.getNameStrings(), savedCred.serverName.getNameStrings()))
                continue;
            if (cred.serverName.getRealmString()
                    .equalsIgnoreCase(savedCred.serverName.getRealmString())) {
                found = true;
                if (cred.endTime.getTime() >= savedCred.endTime.getTime()) {
                    if (Krb5Debug.on(Krb5Debug.CCACHE))
                        new Krb5Debug(strings[37] + 
                            Thread.currentThread().getName() + 
                            strings[33]).out(Krb5Debug.CCACHE, strings[31]);
                    credentials.removeElementAt(i);
                    credentials.addElement(cred);
                }
            }
        }
        if (!found) {
            if (Krb5Debug.on(Krb5Debug.CCACHE))
                new Krb5Debug(strings[35] + 
                    Thread.currentThread().getName() +
                    strings[36]).out(Krb5Debug.CCACHE, strings[34]);
            credentials.addElement(cred);
        }
    }

    /**
     * Gets the name of the owner of the cache.
     * 
     * @return the owner's name.
     */
    @Override
    public PrincipalName getPrincipal() {
        return principal;
    }

    /**
     * Writes the principal, the credentials and the configuration entries
     * to the output stream.
     * 
     * @exception IOException
     * @exception KrbException
     *                error occurs.
     */
    @Override
    public synchronized void save() throws IOException, KrbException {
        if (writer == null)
            I18NException.throwIOException(strings[30]);
        writer.writeHeader(principal);
        Credential[] creds = null;
        if ((creds = getCredentials()) != null) {
            for (int i = 0; i < creds.length; i++) {
                writer.writeCredential(creds[i]);
            }
        }
        List<CacheConfigEntry> cacheConfigEntries = getConfigEntries();
        for (CacheConfigEntry configEntry : cacheConfigEntries) {
            writer.writeConfigEntry(principal, configEntry);
        }
        writer.flush();
    }

    boolean sameNames(String[] names1, String[] names2) {
        if (names1.length != names2.length)
            return false;
        for (int i = 0; i < names1.length; i++)
            if (!names1[i].equalsIgnoreCase(names2[i]))
                return false;

        return true;
    }

    /**
     * Gets credentials from the cache.
     * 
     * @return an array of credentials held in the cache, or <code>null</code>
     *         if the cache is empty.
     */
    @Override
    public Credential[] getCredentials() {
        if (credentials.isEmpty()) {
            return null;
        }
        Credential[] creds = new Credential[credentials.size()];
        for (int i = 0; i < credentials.size(); i++)
            creds[i] = credentials.elementAt(i);
        return creds;
    }

    /**
     * Get a credential for a specific service from the cache.
     * 
     * @param options
     *            the options used to acquire the credential, used to match
     *            the credential.
     * @param newPrincipal
     *            the name of the service for which the client has the
     *            credential.
     * @return the credential for the specified service; otherwise,
     *         <code>null</code> is returned.
     */
    @Override
    public Credential findCredential(LoginOptions options,
            PrincipalName newPrincipal) {
        if (options == null)
            return getCredential(newPrincipal);

        Credential[] creds = getCredentials();
        if (creds == null)
            return null;
        for (int i = 0; i < creds.length; i++)
            if (newPrincipal.match(creds[i].serverName))
                if (creds[i].flags.match(options)) {
                    return creds[i];
                }
        return null;
    }

    @Override
    public void addConfigEntry(CacheConfigEntry configEntry) {
        configEntries.add(configEntry);
    }

    @Override
    public List<CacheConfigEntry> getConfigEntries() {
        return Collections.unmodifiableList(configEntries);
    }

    /**
     * Get a credential for a specific service from the cache.
     * 
     * @param newPrincipal
     *            the name of the service for which the client has the
     *            credential.
     * @return the credential for the specified service; otherwise,
     *         <code>null</code> is returned.
     */
    @Override
    public Credential getCredential(PrincipalName newPrincipal) {
        Credential[] creds = getCredentials();
        if (creds == null)
            return null;
        for (int i = 0; i < creds.length; i++)
            if (newPrincipal.match(creds[i].serverName))
                return creds[i];
        return null;
    }

    /*
     * Gets the credentials of the ticket granting ticket. When the cache
     * holds a client principal configuration entry, a security property
     * decides whether a cached ticket issued to that client for the cache
     * owner is attached as proxy, and whether its absence yields null.
     *
     * @return Credentials the default credentials, or null.
     */
    @Override
    public Credentials getDefaultCredentials() {

        Credential credential = getTgt();
        Credentials sourceCred = null;
        if (credential == null)
            return null;
        else
            sourceCred = credential.toCredentials();

        CacheConfigEntry clientPrincipalEntry = getConfigEntry(strings[8]);
        if (clientPrincipalEntry == null) {
            if (Krb5Debug.on(Krb5Debug.CCACHE))
                new Krb5Debug(strings[23] + Thread.currentThread().getName() +
                    strings[21]).out(Krb5Debug.CCACHE, strings[6]);
            return sourceCred;
        }
        String initInvoke = SecurityProperties.privilegedGetOverridable(strings[22]);
        if (initInvoke == null) {
            initInvoke = strings[17];
        }
        boolean strict = false;

        if (initInvoke.equals(strings[3])) {
            if (Krb5Debug.on(Krb5Debug.CCACHE))
                new Krb5Debug(strings[14] + 
                    Thread.currentThread().getName() + strings[7]).out(
                    Krb5Debug.CCACHE, strings[13]);
            return sourceCred;
        } else if (initInvoke.equals(strings[19])) {
            strict = false;
        } else if (initInvoke.equals(strings[5])) {
            strict = true;
        } else {
            throw new RuntimeException(strings[11]);
        }

        try {
            PrincipalName pName = new PrincipalName(new String(clientPrincipalEntry.getData(), StandardCharsets.UTF_8));
            if (sourceCred.getClient().equals(pName)) {
                PrincipalName primaryPrincipal = getPrincipal();
                Credential matchCred = null;
                for (Credential proxycred : getCredentials()) {
                    if (proxycred.getServicePrincipal().equals(primaryPrincipal)
                        && proxycred.getClientPrincipal().equals(pName)) {
                        matchCred = proxycred;
                        break;
                    }
                }

                if (matchCred == null) {
                    if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                        new Krb5Debug(strings[2] + 
                            Thread.currentThread().getName() + strings[24])
                                .out(Krb5Debug.CCACHE, strings[1]);
                    }
                    return strict ? null : sourceCred;
                }

                if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                    new Krb5Debug(strings[15] + 
                        Thread.currentThread().getName() +
                        strings[16]).out(
                            Krb5Debug.CCACHE, strings[12]);
                }
                sourceCred = sourceCred.setProxy(matchCred.toCredentials());
                return sourceCred;
            } else {
                if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                    new Krb5Debug(strings[18] +
                        Thread.currentThread().getName() +
                        strings[4]).out(Krb5Debug.CCACHE, strings[25]);
                }
                return strict ? null : sourceCred;
            }
        } catch (KrbException krbE) {
            if (Krb5Debug.on(Krb5Debug.CCACHE))
                new Krb5Debug(strings[9] + 
                    Thread.currentThread().getName() + 
                    strings[10]).out(Krb5Debug.CCACHE,
                            strings[20]);
        }
        return strict ? null : sourceCred;
    }

    /**
     * Gets the ticket granting ticket from the cache.
     * 
     * @return ticket granting ticket or <code>null</code> if not found.
     */
    @Override
    public Credential getTgt() {
        Credential[] creds = getCredentials();
        if (creds == null)
            return null;
        for (int i = creds.length - 1; i >= 0; i--) {
            if (creds[i].serverName.toString().startsWith(strings[0]))
                return creds[i];
        }
        return null;
    }

    /**
     * Drops the credentials, the principal and the writer of the cache.
     */
    @Override
    public void clear() {
        credentials = null;
        principal = null;
        writer = null;
    }

}
