/*
 * Builds a Kerberos AS request (ASReq) and holds it for encoding. The constructor rejects options
 * that have any of bits 2, 4, 28, 30 or 31 set, logging the reasons and throwing
 * KrbException(101). Otherwise it fills in defaults for the service principal, end time and
 * addresses, and adds an encrypted-timestamp pre-authentication entry when a key is given.
 * encode() and getAsReq() then read the stored request. A static initializer fills the string
 * table and creates the debug logger shared by all instances.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.ASReq;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.PAEncTSEnc;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.crypto.Des3EType;
import com.ibm.security.krb5.internal.crypto.Nonce;

import java.io.IOException;

public class KrbAsReq {
    /**
     * Assigned only on the success path; a constructor that throws produces no object, so encode()
     * never sees it null.
     */
    private ASReq asReq;
    /**
     * Shared logger whose name includes the name of the thread that first initialized this class.
     */
    static Krb5Debug debug;
    public KrbAsReq(EncryptionKey key, KDCOptions options, PrincipalName clientName, PrincipalName servicePrincipal, KerberosTime startTime, KerberosTime endTime, KerberosTime renewTill, int etypes[], HostAddresses addresses)
        throws KrbException, IOException
    {
        // Stays null when no key is given, so the request carries no pre-authentication data.
        PAData pa[] = null;
        // A null options argument becomes a fresh KDCOptions, which sets none of the rejected bits
        // and takes the normal path.
        if(options == null)
            options = new KDCOptions();
        // If any one of these five bits is set, the request is refused in the else branch.
        if(!options.get(2) && !options.get(4) && !options.get(28) && !options.get(30) && !options.get(31))
        {
            // startTime is kept only when bit 6 is set and renewTill only when bit 8 is set;
            // otherwise they are silently dropped.
            if(!options.get(6) && startTime != null)
                startTime = null;
            if(!options.get(8) && renewTill != null)
                renewTill = null;
            if(key != null)
            {
                debug.out(Krb5Debug.AS, strings[4]);
                PAEncTSEnc ts = new PAEncTSEnc();
                // A fresh timestamp is ASN.1-encoded, encrypted with the caller's key under the
                // KD_AS_REQ_PA_ENC_TS usage, and carried in a PAData entry of type 2.
                EncryptedData encTs = new EncryptedData(key, ts.asn1Encode(), Des3EType.KD_AS_REQ_PA_ENC_TS);
                PAData encTsPa = new PAData(2, encTs.asn1Encode());
                pa = new PAData[1];
                pa[0] = encTsPa;
            }
            // Checked after the pre-authentication entry is built. A null realm throws
            // RealmException 601, and a null clientName throws NullPointerException here.
            if(clientName.getRealm() == null)
                throw new RealmException(601, strings[8]);
            debug.out(Krb5Debug.AS, strings[6]);
            // Local addresses are added only when the caller passed none and the configuration
            // enables addresses.
            if(addresses == null && Config.getInstance().useAddresses())
                addresses = HostAddresses.getLocalAddresses();
            // The default service principal is the TGS service for the client's realm, with that
            // realm given as both arguments.
            if(servicePrincipal == null)
            {
                String realmString = clientName.getRealmAsString();
                servicePrincipal = PrincipalName.tgsService(realmString, realmString);
            }
            // A missing end time becomes KerberosTime(0L) rather than being left out.
            if(endTime == null)
                endTime = new KerberosTime(0L);
            // Each request gets a new nonce from Nonce.value(); the last two body arguments are
            // left null.
            KDCReqBody body = new KDCReqBody(options, clientName, servicePrincipal, startTime, endTime, renewTill, Nonce.value(), etypes, addresses, null, null);
            asReq = new ASReq(pa, body);
        } else
        {
            // The debug message starts with strings[5] and appends one string for each rejected
            // bit that is set, using an empty string for bits that are not set. For example, bits
            // 2 and 30 append strings[7] and then strings[3]. KrbException(101) is thrown in every
            // case.
            StringBuilder reason = new StringBuilder(strings[5]);
            String forwardedReason;
            if(options.get(2))
                forwardedReason = strings[7];
            else
                forwardedReason = "";
            String proxyReason;
            if(options.get(4))
                proxyReason = strings[2];
            else
                proxyReason = "";
            String encTktInSkeyReason;
            if(options.get(28))
                encTktInSkeyReason = strings[1];
            else
                encTktInSkeyReason = "";
            String renewReason;
            if(options.get(30))
                renewReason = strings[3];
            else
                renewReason = "";
            String validateReason;
            if(options.get(31))
                validateReason = strings[0];
            else
                validateReason = "";
            debug.out(Krb5Debug.AS, reason.append(forwardedReason).append(proxyReason).append(encTktInSkeyReason).append(renewReason).append(validateReason).toString());
            throw new KrbException(101);
        }
    }

    byte[] encode()
        throws IOException, Asn1Exception
    {
        return asReq.asn1Encode();
    }

    ASReq getAsReq()
    {
        return asReq;
    }

    /**
     * Eleven entries, indexes 0 to 10, used in debug messages, the realm error and the logger
     * name.
     */
    private static final String strings[];

    static 
    {
        // Filled in state order: the first pass (state -1) stores index 0, then states 0 to 9
        // store indexes 1 to 10.
        String values[] = new String[11];
        int index = 0;
        String encoded = "";
        int next = -1;
decode:
        do
        {
            int current = next;
            char chars[] = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            // XOR each character with a repeating five-value key
            while(pos < length)
            {
                // The key depends only on pos % 5; for example, position 5 gives 0 and uses key 7.
                int key;
                switch(pos % 5)
                {
                case 0:
                    key = 7;
                    break;

                case 1:
                    key = 80;
                    break;

                case 2:
                    key = 10;
                    break;

                case 3:
                    key = 74;
                    break;

                default:
                    key = 70;
                    break;
                }
                chars[pos] = (char)(chars[pos] ^ key);
                pos++;
            }

            String decoded = (new String(chars)).intern();
            switch(current)
            {
            case 0:
                values[index] = decoded;
                index = 2;
                encoded = "";
                next = 1;
                continue decode; 

            case 1:
                values[index] = decoded;
                index = 3;
                encoded = "";
                next = 2;
                continue decode; 

            case 2:
                values[index] = decoded;
                index = 4;
                encoded = "";
                next = 3;
                continue decode; 

            case 3:
                values[index] = decoded;
                index = 5;
                encoded = "";
                next = 4;
                continue decode; 

            case 4:
                values[index] = decoded;
                index = 6;
                encoded = "";
                next = 5;
                continue decode; 

            case 5:
                values[index] = decoded;
                index = 7;
                encoded = "";
                next = 6;
                continue decode; 

            case 6:
                values[index] = decoded;
                index = 8;
                encoded = "";
                next = 7;
                continue decode; 

            case 7:
                values[index] = decoded;
                index = 9;
                encoded = "";
                next = 8;
                continue decode; 

            case 8:
                values[index] = decoded;
                index = 10;
                encoded = "";
                next = 9;
                continue decode; 

            case 9:
                values[index] = decoded;
                strings = values;
                // The logger is created only after strings[9] and strings[10] exist, because its
                // name is built from them.
                debug = new Krb5Debug(strings[9] + Thread.currentThread().getName() + strings[10]);
                break decode;
            }
            // Reached only on the first pass: stores values[0] and moves to state 0 with index 1.
            values[index] = decoded;
            index = 1;
            encoded = "";
            next = 0;
        } while(true);
    }
}
