/*
 * Runs account and certificate logins against the gateway held by AppTestBase and checks what each
 * reply leads to: a service start request, a dialog message, or the next screen. Inherited helpers
 * such as login, dialogMessage and ok drive the screens, and restartGateway with edited settings
 * changes the gateway's replies for the rest of a test. SDK results are also collected straight
 * from VPNServiceManager handlers through results(), to check calls made without the login screen.
 */
package com.example.sslvpn_android_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.example.sslvpn_android_sdk.VPNServiceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

    @Test
    public void accountLoginStartsTheServiceOrShowsTheReason() {
        // A correct password leads to a service start request rather than a dialog.
        login("alice", "Alice123");
        assertTrue(serviceRequested());

        // A wrong password and a locked account give different messages, so the dialog names the
        // gateway's reason instead of one generic failure.
        login("alice", "wrong");
        assertEquals("Wrong Username or Password!", dialogMessage());
        login("erin", "Erin1234");
        assertEquals("Your account has been locked!", dialogMessage());
    }

    @Test
    public void nextStepsOpenTheirScreens() {
        // Accounts whose login needs a further step open SMSActivity, CertificationActivity or
        // ChangePasswordActivity instead of starting the service.
        login("bob", "Bob12345");
        assertEquals(SMSActivity.class.getName(), nextActivity().getComponent().getClassName());
        login("carol", "Carol123");
        Intent cert = nextActivity();
        assertEquals(CertificationActivity.class.getName(), cert.getComponent().getClassName());
        // The certificate screen gets the gateway's port as a string extra.
        assertEquals(String.valueOf(gateway.getPort()), cert.getStringExtra("Port"));
        login("dave", "Dave1234");
        Intent change = nextActivity();
        assertEquals(ChangePasswordActivity.class.getName(), change.getComponent().getClassName());
        // This entry passes 2032 as the int extra "CHANGEPASSWORDTYPE", while the settings screen
        // passes 2031, so the two ways into ChangePasswordActivity differ by this value.
        assertEquals(2032, change.getIntExtra("CHANGEPASSWORDTYPE", 0));
    }

    @Test
    public void userAlreadyOnlineIsKickedOutOnRequest() {
        login("alice", "Alice123");
        assertTrue(serviceRequested());
        // Pops the recorded service start so the check after the second login must find a new one.
        shadowOf(app).getNextStartedService();

        // Signing in again with an account that is still online brings a question dialog;
        // confirming it with ok() leads to another service request.
        login("alice", "Alice123");
        assertEquals("The user is already logged in elsewhere. Log that session out and log in here?",
                dialogMessage());
        ok();
        assertTrue(serviceRequested());
    }

    @Test
    public void certificateLoginFromTheLoginScreen() {
        // Built directly instead of through login() because the certificate flow needs the form's
        // own path picker and fields.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.certificate_login).performClick();
        type(login, R.id.ip, address());
        // Clicking the path field starts a chooser for a result rather than taking typed text.
        login.findViewById(R.id.certificate_path).performClick();
        Intent chooser = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // a document whose path can't be read is said so
        shadowOf(login).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.example.documents/document/7")));
        // A content URI with no readable file path leaves an error on the path field instead of
        // filling it.
        assertEquals("The path of the chosen file can't be read",
                ((android.widget.EditText) login.findViewById(R.id.certificate_path)).getError().toString());
        String alice = new File(gateway.getWorkDir(), "alice.p12").getAbsolutePath();
        // A file URI yields its absolute path, which is copied into the field unchanged.
        shadowOf(login).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(alice))));
        assertEquals(alice, ((android.widget.EditText) login.findViewById(R.id.certificate_path)).getText().toString());

        type(login, R.id.certificate_password, "wrong");
        login.findViewById(R.id.sign_in_button).performClick();
        // A wrong certificate password gives "Failed to auth!", while an unknown certificate file
        // gives "Authentication failed!".
        assertEquals("Failed to auth!", dialogMessage());

        type(login, R.id.certificate_path, new File(gateway.getWorkDir(), "unknown.p12").getAbsolutePath());
        type(login, R.id.certificate_password, "certpass");
        login.findViewById(R.id.sign_in_button).performClick();
        assertEquals("Authentication failed!", dialogMessage());

        type(login, R.id.certificate_path, alice);
        login.findViewById(R.id.sign_in_button).performClick();
        // With the right file and password the service is requested and the gateway lists the
        // account online; stopService then ends that session, which await polls for.
        assertTrue(serviceRequested());
        assertTrue(gateway.isOnline("alice"));
        VPNServiceManager.getVpnServiceManager().stopService(login);
        assertTrue(await(() -> !gateway.isOnline("alice")));

        // SDK callers: an address that isn't one, or no port, is refused, not sent to the last gateway
        List<Integer> results = results();
        // The two results can arrive in either order, so containsAll checks only that both codes
        // came, not which call gave which.
        VPNServiceManager.getVpnServiceManager().authWithCertificationPath(app, "[zz]",
                String.valueOf(gateway.getPort()), alice, "certpass", true);
        VPNServiceManager.getVpnServiceManager().authWithCertificationPath(app, "127.0.0.1", null, alice, "certpass",
                true);
        assertTrue(await(() -> results.size() == 2));
        assertTrue(results.containsAll(List.of(VPNServiceManager.NETWORK_CONNECTION_ERROR,
                VPNServiceManager.PARAMETER_INVALID)));
        // Neither call reached the gateway, so the account stays offline.
        assertFalse(gateway.isOnline("alice"));
    }

    /** The results of the SDK's replies from now on. */
    private static List<Integer> results() {
        // The list is filled by a handler on the main looper, so it only grows as that looper
        // runs; callers poll it with await instead of reading it at once.
        List<Integer> results = new ArrayList<>();
        VPNServiceManager.getVpnServiceManager().addHandler(new Handler(Looper.getMainLooper(), msg -> {
            try {
                // Each reply's obj is a JSON string whose "result" field is the code; returning
                // add's true marks the message as handled.
                return results.add(new JSONObject((String) msg.obj).getInt("result"));
            } catch (JSONException e) {
                // A reply that isn't JSON fails the test instead of being skipped.
                throw new IllegalStateException(e);
            }
        }));
        return results;
    }

    @Test
    public void gatewayWithAnUntrustedCertificateIsRefused() throws Exception {
        Properties settings = settings();
        // The gateway restarts without its "tls.keystore" setting; after this every login path
        // must fail and leave the account offline.
        settings.remove("tls.keystore");
        restartGateway(settings);

        login("alice", "Alice123");
        assertEquals("Connection is unusual, please check the network settings or whether the address is correct!",
                dialogMessage());
        List<Integer> results = results();
        // Each SDK call is awaited before the next one, so the results list keeps their order,
        // unlike the unordered check in the certificate test.
        VPNServiceManager.getVpnServiceManager().authWithAccount(app, "127.0.0.1", gateway.getPort(), "alice",
                "Alice123");
        assertTrue(await(() -> results.size() == 1));
        VPNServiceManager.getVpnServiceManager().authWithCertificationPath(app, "127.0.0.1",
                String.valueOf(gateway.getPort()), new File(gateway.getWorkDir(), "alice.p12").getAbsolutePath(),
                "certpass", true);
        assertTrue(await(() -> results.size() == 2));
        // For the same refused gateway, account login reports a network error and certificate
        // login an auth failure.
        assertEquals(List.of(VPNServiceManager.NETWORK_CONNECTION_ERROR, VPNServiceManager.AUTH_FAILED), results);
        assertFalse(gateway.isOnline("alice"));
    }

    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        Properties settings = settings();
        // An "update.version" above the client's 1.0 makes the login offer an update first.
        settings.setProperty("update.version", "2.0");
        restartGateway(settings);

        login("alice", "Alice123");
        assertEquals("A new version is available. Update now?", dialogMessage());
        ok();
        // Confirming downloads the package and opens it through a content URI from the app's file
        // provider, with the package archive MIME type.
        Intent install = nextActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.example.sslvpn_android_client.fileprovider", install.getData().getAuthority());
        // The file name carries the new version, and its content must equal the package file the
        // gateway serves.
        File apk = new File(app.getFilesDir(), "SSLVPN/sslvpn_android_client_2.0.apk");
        assertEquals(Files.readString(new File("stubs/gateway/sslvpn_android_client.apk").toPath()),
                Files.readString(apk.toPath()));

        // With "update.file" pointing at an absent file, the confirmed download fails and a toast
        // reports it.
        settings.setProperty("update.file", "missing.apk");
        login("alice", "Alice123");
        // The update question was checked above; here it only has to be read before ok() confirms
        // it.
        dialogMessage();
        ok();
        assertTrue(await(() -> "The update failed to download".equals(ShadowToast.getTextOfLatestToast())));

        // With the gateway stopped, login shows the same connection message as for the refused
        // certificate.
        gateway.stop();
        login("alice", "Alice123");
        assertEquals("Connection is unusual, please check the network settings or whether the address is correct!",
                dialogMessage());
    }
}
