/*
 * Robolectric tests of SDK helpers, run without a live connection. HttpUtils downloads from a
 * local JDK HttpServer. PullParseXml reads each resource and user XML document and returns null on
 * malformed input. IpUtils converts addresses and mask lengths. DeviceStateReceiver forwards a
 * message to its Handler only once the VPN network reports connected. Each test builds its own
 * inputs, so none of them depends on the gateway or on another test.
 */
package com.example.sslvpn_android_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.callatec.sslvpn.Utils.HttpUtils;
import net.callatec.sslvpn.Utils.IpUtils;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class SdkHelpersTest {

    /**
     * Wraps a literal as a UTF-8 byte stream, the input form every parser method takes.
     */
    private static InputStream xml(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void downloadTakesAnUnquotedFileNameAndABodyOfUnknownLength() throws Exception {
        // Port 0 lets the system pick a free port; the request URL reads the chosen port back from
        // the server's address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The file name comes without quotes, so the client has to take it from the header
            // exactly as sent.
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=client_2.0.apk");
            // For the JDK server, a length of 0 means chunked transfer with no Content-Length, so
            // the client cannot know the body size in advance.
            exchange.sendResponseHeaders(200, 0); // chunked
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("new version".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        try {
            HttpUtils utils = new HttpUtils();
            // doGet gets null for its last three arguments. It must report DOWNLOAD_SUCESS and
            // expose the saved file through downloadFile, with the file named from the header.
            assertEquals(HttpUtils.DOWNLOAD_SUCESS, utils.doGet(RuntimeEnvironment.getApplication(),
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/update", null, null, null));
            assertEquals("client_2.0.apk", utils.downloadFile.getName());
            assertEquals("new version", Files.readString(utils.downloadFile.toPath()));
        } finally {
            // Stopping with no delay in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void parsersReadEachDocumentAndRefuseMalformedXml() {
        PullParseXml parser = new PullParseXml();
        List<Res_IP> ips = parser.parseRes_IP(xml("<L><IP_RESES><net>168296448</net><mask>4294967040</mask>"
                + "<hide>1</hide></IP_RESES><IP_RESES><net>1</net></IP_RESES></L>"));
        assertEquals(2, ips.size());
        assertEquals(168296448L, ips.get(0).getNet());
        assertEquals(1, ips.get(0).getHide());
        assertEquals(1, ips.get(1).getNet());
        assertEquals("/w", parser.parseRes_Web(xml("<L><WEB_RESES><name>W</name><url>/w</url></WEB_RESES></L>"))
                .get(0).getUrl());
        assertEquals("m", parser.parseRes_ShortCut(xml("<L><SHORTCUT_RESES><shortcut>m</shortcut><hide>0</hide>"
                + "</SHORTCUT_RESES></L>")).get(0).getShortcut());
        // Each TAP_INFO element lands in its own getter: vNet in getNet, vDNS in getMainDNS and
        // sDNS in getSpareDNS.
        TapInfo tap = parser.parseTapInfo(xml("<TAP_INFO><vNet>5</vNet><vMask>6</vMask><vDNS>7</vDNS>"
                + "<sDNS>8</sDNS></TAP_INFO>"));
        assertEquals(5, tap.getNet());
        assertEquals(7, tap.getMainDNS());
        assertEquals(8, tap.getSpareDNS());
        UserInfo user = parser.parseUserInfo(xml("<USER_INFO><username>u</username><en_chpwd>1</en_chpwd>"
                + "<password_level>2</password_level></USER_INFO>"));
        assertEquals("u", user.getUsername());
        assertEquals(2, user.getPassword_level());

        // Unclosed or mismatched tags must make each parser return null, not throw and not return
        // a partial result.
        assertNull(parser.parseRes_IP(xml("<L><IP_RESES></L>")));
        assertNull(parser.parseRes_Web(xml("<L><WEB_RESES></L>")));
        assertNull(parser.parseRes_ShortCut(xml("<<")));
        assertNull(parser.parseTapInfo(xml("<TAP_INFO><vNet>5</vMask>")));
        assertNull(parser.parseUserInfo(xml("<USER_INFO></x>")));
    }

    @Test
    public void ipUtilsConvertAddressesAndCountMasks() {
        assertEquals(0x0A0800FEL, IpUtils.IP2Intl("10.8.0.254"));
        assertEquals("192.168.200.7", IpUtils.Intl2IP(IpUtils.IP2Intl("192.168.200.7")));
        assertEquals(24, IpUtils.getMaskLen("255.255.255.0"));
        assertEquals(0, IpUtils.getMaskLen("0.0.0.0"));
        assertEquals(32, IpUtils.getMaskLen(0xFFFFFFFFL));
    }

    @Test
    public void deviceStateReceiverSendsOnlyWhenTheVpnIsConnected() {
        Context context = RuntimeEnvironment.getApplication();
        List<Integer> codes = new ArrayList<>();
        // The handler runs on the main looper and records each message's what code, so the list
        // holds exactly what the receiver sent.
        DeviceStateReceiver receiver = new DeviceStateReceiver(new Handler(Looper.getMainLooper(),
                msg -> codes.add(msg.what)));
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

        // The receiver is called first with no VPN network info at all, and then with a
        // disconnected VPN network; neither call may send anything.
        receiver.onReceive(context, change);
        // The info's type, 17, is Android's TYPE_VPN; it is registered under
        // DeviceStateReceiver.NETWORK_TYPE_VPN so that the receiver can look it up.
        shadowOf(cm).setNetworkInfo(DeviceStateReceiver.NETWORK_TYPE_VPN, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, 17, 0, true, NetworkInfo.State.DISCONNECTED));
        receiver.onReceive(context, change);
        // Idling delivers anything the receiver posted, so the empty list really means that no
        // message was sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(codes.isEmpty());

        shadowOf(cm).setNetworkInfo(DeviceStateReceiver.NETWORK_TYPE_VPN, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, 17, 0, true, NetworkInfo.State.CONNECTED));
        receiver.onReceive(context, change);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the connected VPN state sends a message, and it sends exactly one, with code 20012.
        assertEquals(List.of(20012), codes);
    }
}
