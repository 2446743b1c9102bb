package com.example.sslvpn_android_client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.sslvpn_android_sdk.SSLVPNService;
import com.example.sslvpn_android_sdk.VPNServiceManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

import stubs.tun.TunDevice;

public class VpnConnectionTest extends AppTestBase {

    /**
     * Logs in, runs the service and opens the next started activity as the main screen; the tests
     * that need a live tunnel start from here.
     */
    private MainActivity online(String user, String password) {
        login(user, password);
        runService();
        return open(nextActivity());
    }

    @Test
    public void loginReachesTheMainScreenThroughTheService() {
        online("alice", "Alice123");
        VPNServiceManager manager = VPNServiceManager.getVpnServiceManager();
        assertTrue(SSLVPNService.isOnline);
        assertEquals("alice", manager.getUserInfo().getUsername());
        assertEquals("Staff", manager.getUserInfo().getGroup_name());
        assertEquals(3, manager.getRes_IPs().size());
        assertEquals(0xFFFF0000L, manager.getRes_IPs().get(2).getMask());
        assertEquals(2, manager.getRes_Webs().size());
        assertTrue(manager.getResourceInfo().contains("\"Name\":\"Lab\""));
    }

    private static byte[] ping(int dst, int id) {
        byte[] p = new byte[36];
        p[0] = 0x45;
        p[3] = (byte) p.length;
        p[8] = 64;
        p[9] = 1;
        byte[] src = {10, (byte) 200, 0, 2};
        System.arraycopy(src, 0, p, 12, 4);
        byte[] to = {10, 8, 0, (byte) dst};
        System.arraycopy(to, 0, p, 16, 4);
        p[20] = 8;
        p[25] = (byte) id;
        Arrays.fill(p, 28, 36, (byte) 'x');
        return p;
    }

    @Test
    public void pingGoesThroughTheEncryptedTunnel() throws Exception {
        online("alice", "Alice123");
        // Both streams use TunDevice.peer, the test's side of the tunnel. The outside packet is
        // written first, so the single reply read must answer the second request.
        FileOutputStream toTunnel = new FileOutputStream(TunDevice.peer);
        FileInputStream fromTunnel = new FileInputStream(TunDevice.peer);
        byte[] outside = ping(5, 1);
        outside[17] = 99; // 10.99.0.5: in no IP resource, dropped
        toTunnel.write(outside);
        byte[] request = ping(5, 2);
        toTunnel.write(request);

        byte[] reply = new byte[100];
        int n = fromTunnel.read(reply);
        assertEquals(request.length, n);
        assertEquals(0, reply[20]); // echo reply
        assertEquals(2, reply[25]);
        // The reply's source is the request's destination and its destination is the request's
        // source.
        assertArrayEquals(Arrays.copyOfRange(request, 16, 20), Arrays.copyOfRange(reply, 12, 16));
        assertArrayEquals(Arrays.copyOfRange(request, 12, 16), Arrays.copyOfRange(reply, 16, 20));
        byte[] wire = gateway.lastTunnelFrame;
        // The payload's eight 'x' bytes must not appear in the captured frame, which shows the
        // packet crossed the wire encrypted.
        assertFalse(new String(wire, "ISO-8859-1").contains("xxxxxxxx"));
        // The gateway's AES-GCM framing adds a 12-byte nonce and a 16-byte tag, so the 36-byte
        // packet travels as a 64-byte frame.
        assertEquals(request.length + 28, wire.length);
    }

    /**
     * Restarts the gateway with one setting changed, logs in and runs the service, then returns
     * the dialog text after checking that the service stayed offline.
     */
    private String failureWith(String key, String value) throws Exception {
        Properties settings = settings();
        settings.setProperty(key, value);
        restartGateway(settings);
        login("alice", "Alice123");
        runService();
        String message = dialogMessage();
        assertFalse(SSLVPNService.isOnline);
        return message;
    }

    @Test
    public void missingTapInfoResourcesOrSaFailTheConnection() throws Exception {
        // With tap.net empty, the gateway answers TAP_INFO with 404. With groups empty, the
        // resource calls get 404. If sa is not on, the SA request gets 404, and with tunnel off
        // the tunnel request gets 403. Each case must give its own message.
        assertEquals("Get tap info failed, login again!", failureWith("tap.net", ""));
        assertEquals("Get resource failed, login again!", failureWith("groups", ""));
        assertEquals("Get SA failed, login again!", failureWith("sa", "off"));
        assertEquals("Connection is unusual, please check the network settings or whether the address is correct!",
                failureWith("tunnel", "off"));
    }

    @Test
    public void sessionEndedByTheGatewayGoesBackToLogin() {
        online("alice", "Alice123");
        // The gateway drops the session and writes a control frame with this code into the open
        // tunnel; the app must show the timeout text and return to login.
        gateway.endSession("alice", VPNServiceManager.VPN_SERVICE_TIME_OUT_ERROR);
        assertEquals("Due to the long time no operation,the login session has been canceled!", dialogMessage());
        assertFalse(SSLVPNService.isOnline);
        ok();
        assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());
    }
}
