/*
 * Stand-in for the tun device under Robolectric, where VpnService.Builder.establish() returns
 * null: it hands out one end of a TunDevice socket pair instead, and keeps the other in
 * TunDevice.peer. Registered with shadows= in robolectric.properties.
 */
package stubs.tun;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    @Implementation
    protected ParcelFileDescriptor establish() {
        // The addresses and routes set on the builder are never applied here, unlike Android's
        // establish().
        FileDescriptor[] pair = TunDevice.socketPair();
        TunDevice.peer = pair[1];
        return new ParcelFileDescriptor(pair[0]);
    }
}
