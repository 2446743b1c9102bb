/*
 * Stand-in for the tun device, which can't be had here: an AF_UNIX SOCK_SEQPACKET socket pair
 * made by the stand-in native library (stubs/native). The app's end goes to VpnService.Builder's
 * ParcelFileDescriptor; whoever plays the device's other side (a test, the start command) holds
 * the peer end, where each read or write is one IP packet.
 */
package stubs.tun;

import java.io.FileDescriptor;

public class TunDevice {
    static {
        System.loadLibrary("sslvpncrypto");
    }

    /** The other end of the adapter that establish() handed out last. */
    public static volatile FileDescriptor peer;

    static native FileDescriptor[] socketPair();
}
