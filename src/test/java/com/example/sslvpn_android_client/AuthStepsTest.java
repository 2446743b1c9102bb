/*
 * Covers the steps after the password: an SMS code, a client certificate and a forced password
 * change, each driven through its own screen against the Gateway. Each test checks the exact
 * messages shown and where the app goes next, either asking for the VPN service or returning to
 * LoginActivity. Some tests first restart the gateway with changed settings, and one stops it to
 * check that an unreachable gateway gives exactly one message.
 */
package com.example.sslvpn_android_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Properties;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AuthStepsTest extends AppTestBase {

    private String smsCode() throws Exception {
        // The code is the second space-separated word of sms.txt in the gateway's work dir, so "x
        // 123456" gives "123456".
        return Files.readString(new File(gateway.getWorkDir(), "sms.txt").toPath()).trim().split(" ")[1];
    }

    private ActivityController<SMSActivity> smsScreen;

    private SMSActivity smsStep(String user, String password) {
        login(user, password);
        // The SMS screen is built from the intent the login screen started.
        smsScreen = Robolectric.buildActivity(SMSActivity.class, nextActivity()).setup();
        SMSActivity sms = smsScreen.get();
        Button getCode = sms.findViewById(R.id.getcode);
        // Waits until the button shows its retry text, then checks below that it can't be clicked
        // meanwhile.
        assertTrue(await(() -> getCode.getText().toString().startsWith("Get again(")));
        assertEquals("07700900123", ((TextView) sms.findViewById(R.id.phonenumber)).getText().toString());
        assertFalse(getCode.isClickable());
        return sms;
    }

    private static void confirm(Activity sms, String code) {
        type(sms, R.id.edit_code, code);
        sms.findViewById(R.id.yes).performClick();
    }

    @Test
    public void smsStepTakesTheRightCodeAfterTwoWrongOnes() throws Exception {
        SMSActivity sms = smsStep("bob", "Bob12345");
        // Two wrong codes each show the failure message and leave the screen open.
        for (int i = 0; i < 2; i++) {
            confirm(sms, "000000x");
            assertEquals("Failed to auth!", dialogMessage());
            ok();
            assertFalse(sms.isFinishing());
        }
        // The right code, read back from the gateway, leads the app to ask for the service.
        confirm(sms, smsCode());
        assertTrue(serviceRequested());
    }

    @Test
    public void smsStepStopsAtTheThirdWrongCode() throws Exception {
        SMSActivity sms = smsStep("bob", "Bob12345");
        for (int i = 0; i < 2; i++) {
            confirm(sms, "000000x");
            dialogMessage();
            ok();
        }
        // The third wrong code shows a different message, and the gateway drops the session before
        // OK is even pressed.
        confirm(sms, "000000x");
        assertEquals("Wrong code three times, please log in again!", dialogMessage());
        assertTrue(await(() -> !gateway.isOnline("bob")));
        ok();
        assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());

        // the retry countdown ends with the screen
        Button getCode = sms.findViewById(R.id.getcode);
        // Once the screen is destroyed, three seconds of looper time must leave the button text
        // unchanged.
        smsScreen.pause().stop().destroy();
        String shown = getCode.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(shown, getCode.getText().toString());
    }

    @Test
    public void smsStepWithNoResourceShowsItOnce() throws Exception {
        Properties settings = settings();
        settings.setProperty("groups", "");
        restartGateway(settings);

        SMSActivity sms = smsStep("bob", "Bob12345");
        // Counted before confirming, so the count after shows the message appeared exactly once.
        long before = alertsShown();
        confirm(sms, smsCode());
        assertEquals("No resource, configure the resource!", dialogMessage());
        assertEquals(before + 1, alertsShown());
    }

    @Test
    public void smsStepWithoutPhoneGoesBackToLogin() {
        login("frank", "Frank123");
        // This account has no phone number, so the SMS screen shows the error as soon as it opens.
        open(nextActivity());
        assertEquals("Not configured phone number!", dialogMessage());
        ok();
        assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void certificateStepAfterLogin() {
        login("carol", "Carol123");
        Intent intent = nextActivity();
        // an empty path kept from before, as read back after a restart, is no certificate
        app.getSharedPreferences("CertificationActivity", 0).edit().putString("CERTIFICATEPATH", new String())
                .commit();
        CertificationActivity cert = open(intent);
        Button confirm = cert.findViewById(R.id.yes_cer);
        type(cert, R.id.certificate_password1, "certpass");
        // Confirm can't be clicked until a readable certificate file is chosen, even with a
        // password typed.
        assertFalse(confirm.isClickable());
        cert.findViewById(R.id.certificate_path1).performClick();
        // Tapping the path field starts a chooser for a result, and the test answers it directly.
        Intent chooser = shadowOf(cert).getNextStartedActivityForResult().intent;
        // nor is a document whose path can't be read
        shadowOf(cert).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.example.documents/document/7")));
        assertFalse(confirm.isClickable());
        assertEquals("The path of the chosen file can't be read",
                ((TextView) cert.findViewById(R.id.certificate_path1)).getError().toString());
        File carol = new File(gateway.getWorkDir(), "carol.p12");
        // A file URI of the gateway's certificate file makes confirm clickable.
        shadowOf(cert).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(carol)));
        assertTrue(confirm.isClickable());
        confirm.performClick();
        assertTrue(serviceRequested());

        // an ended session leads back to login
        shadowOf(app).getNextStartedService();
        cert = open(intent);
        type(cert, R.id.certificate_password1, "certpass");
        // The gateway ends the session before confirming, so this attempt fails, and OK leads back
        // to the login screen.
        gateway.endSession("carol", 0);
        cert.findViewById(R.id.yes_cer).performClick();
        dialogMessage();
        ok();
        assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    /**
     * Types the old password and the new one twice, then asserts the dialog's message and
     * dismisses it.
     */
    private void changeTo(Activity change, String oldPassword, String newPassword, String expected) {
        type(change, R.id.oldpassword, oldPassword);
        type(change, R.id.newpassword, newPassword);
        type(change, R.id.confirmpassword, newPassword);
        change.findViewById(R.id.change_password_ok).performClick();
        assertEquals(expected, dialogMessage());
        ok();
    }

    @Test
    public void forcedPasswordChangeChecksTheRulesAndTheGatewayKeepsTheNewPassword() throws Exception {
        Properties settings = settings();
        settings.remove("gateway.version");
        restartGateway(settings);

        login("dave", "Dave1234");
        Intent changeIntent = nextActivity();
        ChangePasswordActivity change = open(changeIntent);
        // Waits until the manager holds user info before any change is submitted.
        assertTrue(await(() -> com.example.sslvpn_android_sdk.VPNServiceManager.getVpnServiceManager()
                .getUserInfo() != null));
        // Each case breaks one rule in turn, then a wrong old password is refused and the right
        // one accepted.
        changeTo(change, "Dave1234", "", "The password must not be empty!");
        changeTo(change, "Dave1234", "Dave1234", "The new password is the same as the old one!");
        changeTo(change, "Dave1234", "New&Pass1", "The password must not contain & < > space ? ' \" \\ or /!");
        changeTo(change, "Dave1234", "newpass1", "The password must be 8 to 16 characters with digits, "
                + "upper and lower case letters, and must not contain the user name!");
        changeTo(change, "Wrong123", "New+Pass12", "Failed to change the password!");
        changeTo(change, "Dave1234", "New+Pass12", "Password changed. Please log in again.");
        Intent back = nextActivity();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        // Both flags must be set on the intent back to login, so the old task is cleared.
        int newTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(newTask, back.getFlags() & newTask);

        // The old password is now refused and the new one accepted, so the gateway kept the
        // change.
        login("dave", "Dave1234");
        assertEquals("Wrong Username or Password!", dialogMessage());
        login("dave", "New+Pass12");
        assertTrue(serviceRequested());

        // the user info can't be had: one message
        gateway.stop();
        long before = alertsShown();
        open(changeIntent);
        assertEquals("Connection is unusual, please check the network settings or whether the address is correct!",
                dialogMessage());
        assertEquals(before + 1, alertsShown());
    }
}
