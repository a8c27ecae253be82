/*
 * Lifecycle states of a request builder: fresh, requested, and destroyed.
 */
package com.ibm.security.krb5;

/**
 * The states of a KrbAsReqBuilder: before its request, after it, destroyed.
 */
enum RequestState {
    INIT, REQ_OK, DESTROYED
}
