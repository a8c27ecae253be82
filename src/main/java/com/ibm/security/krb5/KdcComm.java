/*
 * Sends one encoded request to the KDCs of a realm and returns the first reply it gets. send tries
 * each configured KDC in order for up to three rounds, choosing UDP or TCP by request size. A UDP
 * reply that is a KRB-ERROR with code 52 is sent again over TCP to the same KDC. An I/O failure
 * moves on to the next KDC, and the last failure is thrown once every round is used up.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KRBError;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * Sends a request to the KDCs that the configuration names for a realm and
 * returns the first reply (RFC 4120 section 7.2): over UDP, or over TCP with
 * a four-byte length before each message when the request is larger than
 * udp_preference_limit or the KDC answers KRB_ERR_RESPONSE_TOO_BIG.
 */
public class KdcComm {

    // Milliseconds to wait for each reply, and rounds over the KDCs of the realm.
    private static final int TIMEOUT = 3000;
    private static final int ROUNDS = 3;

    private static final Krb5Debug debug = new Krb5Debug(KdcComm.class.getName());

    private final String realm;

    public KdcComm(String realm) {
        this.realm = realm;
    }

    public byte[] send(byte[] request) throws IOException, KrbException {
        Config config = Config.getInstance();
        String[] kdcs = config.getKdcList(realm);
        // An empty KDC list fails at once, without any network traffic.
        if (kdcs.length == 0) {
            throw new KrbException(60);
        }
        // A request longer than the limit goes over TCP to every KDC; one of exactly the limit's
        // length stays on UDP. For example, with a limit of 1465, a 1500-byte request uses TCP.
        boolean tcp = request.length > config.getUdpPreferenceLimit();
        IOException failure = null;
        for (int round = 0; round < ROUNDS; round++) {
            for (String kdc : kdcs) {
                int colon = kdc.lastIndexOf(':');
                // A colon counts as the port separator only when it comes after any closing
                // bracket. So "[::1]:750" gives host [::1] and port 750, while "[::1]" alone or a
                // plain host name gets the default Kerberos port 88.
                InetSocketAddress address = (colon > kdc.lastIndexOf(']'))
                    ? new InetSocketAddress(kdc.substring(0, colon), Integer.parseInt(kdc.substring(colon + 1)))
                    : new InetSocketAddress(kdc, 88);
                try {
                    byte[] reply = tcp ? sendTcp(address, request) : sendUdp(address, request);
                    // 0x7e is the first byte of a constructed [APPLICATION 30] tag, which marks a
                    // KRB-ERROR; only such a reply is decoded to read its error code.
                    if (!tcp && reply.length > 0 && reply[0] == 0x7e
                            && new KRBError(reply).getErrorCode() == 52) {
                        reply = sendTcp(address, request);
                    }
                    // Returns the first reply received, including a KRB-ERROR with any code other
                    // than 52; the caller decides what an error reply means.
                    return reply;
                } catch (IOException e) {
                    debug.out(Krb5Debug.KDC, kdc + " " + e);
                    // Keeps only the latest failure; earlier ones appear only in the debug output.
                    failure = e;
                }
            }
        }
        // Reached only after every attempt threw an IOException, so failure holds the last one.
        throw failure;
    }

    private static byte[] sendUdp(InetSocketAddress address, byte[] request) throws IOException {
        debug.out(Krb5Debug.KDC, "UDP " + address + " " + request.length);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(TIMEOUT);
            socket.connect(address);
            socket.send(new DatagramPacket(request, request.length));
            // A 65536-byte buffer is large enough for any UDP datagram; the reply is then cut to
            // its real length.
            DatagramPacket reply = new DatagramPacket(new byte[65536], 65536);
            socket.receive(reply);
            return Arrays.copyOf(reply.getData(), reply.getLength());
        }
    }

    private static byte[] sendTcp(InetSocketAddress address, byte[] request) throws IOException {
        debug.out(Krb5Debug.KDC, "TCP " + address + " " + request.length);
        try (Socket socket = new Socket()) {
            socket.connect(address, TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // TCP framing puts the request length before the message as a 4-byte big-endian
            // integer, which DataOutputStream.writeInt writes.
            out.writeInt(request.length);
            out.write(request);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // The length prefix sizes the reply buffer, and readFully waits for every byte, with
            // the socket timeout applying to each read.
            byte[] reply = new byte[in.readInt()];
            in.readFully(reply);
            return reply;
        }
    }
}
