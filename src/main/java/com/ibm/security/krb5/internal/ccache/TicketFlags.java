/*
 * Wraps the flag array of a cached ticket and checks it against the flags that login options
 * request.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.internal.LoginOptions;

/**
 * The flags of a cached ticket (RFC 4120 section 5.3), flag 0 first.
 */
class TicketFlags {

    // forwardable, proxiable and renewable: the same bits in KDCOptions and TicketFlags
    private static final int[] MATCHED = { 1, 3, 8 };

    final boolean[] bits;

    TicketFlags(boolean[] bits) {
        this.bits = bits;
    }

    /** Tells whether the ticket has each of the forwardable, proxiable and renewable flags the options ask for. */
    boolean match(LoginOptions options) {
        // Only a requested flag can fail the match; for example, options asking only for renewable
        // pass for a ticket that is both forwardable and renewable.
        for (int bit : MATCHED)
            if (options.get(bit) && !bits[bit])
                return false;
        return true;
    }
}
