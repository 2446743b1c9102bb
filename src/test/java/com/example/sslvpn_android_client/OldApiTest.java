/*
 * Exercises VPNServiceManager's startServiceByLocal entry point, whose results arrive as bare
 * codes in msg.what on a handler and as a "com.example.VPN_RESULT" broadcast carrying the same
 * code as the "MESSAGE_CODE" string extra. After a login while already online, the test waits for
 * code 22 and then calls kickUser, which must lead to a new service request.
 */
package com.example.sslvpn_android_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.example.sslvpn_android_sdk.VPNServiceManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class OldApiTest extends AppTestBase {

    @Test
    public void oldApiGivesBareCodesAndKicksTheUser() {
        VPNServiceManager manager = VPNServiceManager.getVpnServiceManager();
        List<Integer> codes = new ArrayList<>();
        // Here msg.what is the code, unlike the newer calls whose obj holds JSON with a "result"
        // field.
        manager.addHandler(new Handler(Looper.getMainLooper(), msg -> codes.add(msg.what)));
        manager.addBroadcastReceiver("com.example.VPN_RESULT");

        manager.startServiceByLocal(app, "127.0.0.1", gateway.getPort(), "alice", "wrong");
        assertTrue(await(() -> !codes.isEmpty()));
        // A wrong password gives code 2 on the handler and "2" as text in the broadcast.
        assertEquals(List.of(2), codes);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.example.VPN_RESULT", last.getAction());
        assertEquals("2", last.getStringExtra("MESSAGE_CODE"));

        manager.startServiceByLocal(app, "127.0.0.1", gateway.getPort(), "alice", "Alice123");
        assertTrue(serviceRequested());
        // Pops the recorded start so the final check must find a new request.
        shadowOf(app).getNextStartedService();

        codes.clear();
        manager.startServiceByLocal(app, "127.0.0.1", gateway.getPort(), "alice", "Alice123");
        assertTrue(await(() -> codes.contains(22)));
        manager.kickUser(app);
        assertTrue(serviceRequested());
    }
}
