/*
 * Holds the four fields of a SPNEGO target negotiation token (negotiation result, supported
 * mechanism, response token and MIC) and converts them to and from DER. One constructor takes the
 * values directly for an outgoing token, and the other parses a DerInputStream for an incoming
 * one. encode() writes each non-null field under an explicit context tag [0] to [3] inside one
 * SEQUENCE. GSSUtil.useMSInterop() changes how tag [3] is handled in both directions. A static
 * initializer fills the string table used for debug output and toString, and creates the Debug and
 * HexDumpEncoder that all instances share.
 */
package com.ibm.security.jgss.mech.spnego;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

class TargNegToken
{

    /**
     * Captured once per instance from debug.on(...), so parsing and encoding test this field
     * instead of querying the Debug object again.
     */
    private boolean debugEnabled;
    /**
     * Kept as an Integer so that null can mean absent; encode() then writes no [0] field.
     */
    private Integer negResult;
    /**
     * Values negResult may carry; parseToken stores whatever enumerated value arrives without
     * comparing it to these.
     */
    public static final int ACCEPT_COMPLETED = 0;
    public static final int ACCEPT_INCOMPLETE = 1;
    public static final int REJECT = 2;
    /**
     * Static and shared, assigned only at the end of the static initializer; both constructors
     * call debug.on, which relies on that.
     */
    private static Debug debug;
    private static HexDumpEncoder hexEncoder;
    private Oid supportedMech;
    private byte responseToken[];
    private byte mechListMIC[];
    /**
     * Nine entries, indexes 0 to 8, used as debug message text and as toString labels.
     */
    private static final String strings[];

    static
    {
        // Filled in state order: the first pass stores index 0, then states 0 to 7 store indexes 1
        // to 8.
        String values[] = new String[9];
        int index = 0;
        String encoded = "";
        int next = -1;
decode:
        do
        {
            // On the first pass this is -1, which matches no case, so control reaches the
            // statements after the switch.
            int current = next;
            char chars[] = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            // XOR each character with a repeating five-value key
            while(pos < length)
            {
                int key;
                // The key depends only on pos % 5; for example, position 7 gives 7 % 5 = 2 and
                // uses key 108.
                switch(pos % 5)
                {
                case 0:
                    key = 74;
                    break;

                case 1:
                    key = 105;
                    break;

                case 2:
                    key = 108;
                    break;

                case 3:
                    key = 41;
                    break;

                default:
                    key = 9;
                    break;
                }
                chars[pos] = (char)(chars[pos] ^ key);
                pos++;
            }

            String decoded = (new String(chars)).intern();
            switch(current)
            {
            // Each case stores the string just built at the current index, sets the index for the
            // next pass and moves to the next state.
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
                // The table, debug and hexEncoder are published only after all nine entries are
                // stored.
                strings = values;
                debug = new Debug();
                hexEncoder = new HexDumpEncoder();
                break decode;
            }
            // Reached only on the first pass (state -1): stores values[0] and moves to state 0
            // with index 1.
            values[index] = decoded;
            index = 1;
            encoded = "";
            next = 0;
        } while(true);
    }

    /**
     * Both arrays are cloned, so later changes to the caller's arrays do not alter the token. Null
     * arguments leave the fields null, and encode() then omits them.
     */
    public TargNegToken(Integer negResult, Oid supportedMech, byte responseToken[], byte mechListMIC[])
    {
        this.negResult = negResult;
        this.supportedMech = supportedMech;
        if(responseToken != null)
            this.responseToken = responseToken.clone();
        if(mechListMIC != null)
            this.mechListMIC = mechListMIC.clone();
        debugEnabled = debug.on(Debug.OPTS_CAT_CONTEXT);
    }

    public TargNegToken(DerInputStream input)
        throws IOException, GSSException
    {
        // Must be set before parseToken runs, because the tag [3] branch reads it.
        debugEnabled = debug.on(Debug.OPTS_CAT_CONTEXT);
        parseToken(input);
    }

    private void parseToken(DerInputStream input)
        throws IOException, GSSException
    {
        // Fields missing from the sequence stay null. An empty sequence therefore yields a token
        // with every field null.
        DerValue values[] = input.getSequence(3);
        if(values.length > 0)
        {
            // Tags are matched on their low five bits, so [0] to [3] may arrive in any order. A
            // repeated tag overwrites the earlier value, and any other number throws an
            // IOException.
            for(int i = 0; i < values.length; i++)
                switch(values[i].getTag() & 0x1f)
                {
                case 0:
                    // BigInteger.intValue keeps only the low 32 bits, so an out-of-range
                    // enumerated value is truncated rather than rejected.
                    negResult = new Integer(values[i].getData().getEnumerated().intValue());
                    break;

                case 1:
                    // The OID passes through its dotted string form to become an org.ietf.jgss
                    // Oid.
                    supportedMech = new Oid(values[i].getData().getOID().toString());
                    break;

                case 2:
                    responseToken = values[i].getData().getOctetString();
                    break;

                case 3:
                    // In interop mode the [3] field is read past but not stored, so mechListMIC
                    // stays null.
                    if(!GSSUtil.useMSInterop())
                    {
                        mechListMIC = values[i].getData().getOctetString();
                        if(debugEnabled)
                            debug.out(Debug.OPTS_CAT_CONTEXT, strings[2] + toHexDump(mechListMIC));
                    }
                    break;

                default:
                    throw new IOException(strings[1]);
                }

        }
    }

    /**
     * Fields are appended in tag order [0] to [3], each DER-encoded and then wrapped in a
     * constructed context tag. With every field null the result is an empty SEQUENCE.
     */
    public byte[] encode()
        throws IOException
    {
        ArrayList fields = new ArrayList();
        if(negResult != null)
        {
            DerOutputStream derOutputstream = new DerOutputStream();
            // The Integer reaches the encoder through its decimal string form as a BigInteger.
            derOutputstream.putEnumerated(new BigInteger(negResult.toString()));
            fields.add(new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0), derOutputstream.toByteArray()));
        }
        if(supportedMech != null)
        {
            DerOutputStream derOutputstream = new DerOutputStream();
            derOutputstream.putOID(new ObjectIdentifier(supportedMech.toString()));
            fields.add(new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)1), derOutputstream.toByteArray()));
        }
        if(responseToken != null)
        {
            DerOutputStream derOutputstream = new DerOutputStream();
            derOutputstream.putOctetString(responseToken);
            fields.add(new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)2), derOutputstream.toByteArray()));
        }
        if(mechListMIC != null)
        {
            DerOutputStream derOutputstream = new DerOutputStream();
            derOutputstream.putOctetString(mechListMIC);
            fields.add(new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)3), derOutputstream.toByteArray()));
        } else
        if(GSSUtil.useMSInterop() && responseToken != null)
        {
            if(debugEnabled)
                debug.out(Debug.OPTS_CAT_CONTEXT, strings[0]);
            DerOutputStream derOutputstream = new DerOutputStream();
            derOutputstream.putOctetString(responseToken);
            fields.add(new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)3), derOutputstream.toByteArray()));
        }
        DerValue encodedFields[] = new DerValue[fields.size()];
        fields.toArray(encodedFields);
        DerOutputStream sequence = new DerOutputStream();
        sequence.putSequence(encodedFields);
        return sequence.toByteArray();
    }

    public Integer getNegResult()
    {
        return negResult;
    }

    public Oid getSupportedMech()
    {
        return supportedMech;
    }

    /**
     * Returns the internal array without copying, so a caller that changes it changes this token.
     */
    public byte[] getResponseToken()
    {
        return responseToken;
    }

    /**
     * Also returns the internal array; after parsing in interop mode this is null even if the
     * input had a [3] field.
     */
    public byte[] getMechListMIC()
    {
        return mechListMIC;
    }

    @Override
    public String toString()
    {
        // strings[8] opens the text and strings[7] closes it; only non-null fields add a label and
        // value between them.
        StringBuffer buffer = new StringBuffer();
        buffer.append(strings[8]);
        if(negResult != null)
            buffer.append(strings[3] + negResult.toString());
        if(supportedMech != null)
            buffer.append(strings[6] + supportedMech.toString());
        if(responseToken != null)
            buffer.append(strings[4] + toHexDump(responseToken));
        if(mechListMIC != null)
            buffer.append(strings[5] + toHexDump(mechListMIC));
        buffer.append(strings[7]);
        return buffer.toString();
    }

    /**
     * Uses the single static HexDumpEncoder shared by all instances.
     */
    private String toHexDump(byte bytes[])
    {
        return hexEncoder.encode(bytes);
    }

}
