package com.example.sslvpn_android_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

public class AuthStepsTest extends AppTestBase {

    private String smsCode() throws Exception {
        return Files.readString(new File(gateway.getWorkDir(), "sms.txt").toPath()).trim().split(" ")[1];
    }

    private SMSActivity smsStep(String user, String password) {
        login(user, password);
        SMSActivity sms = open(nextActivity());
        Button getCode = sms.findViewById(R.id.getcode);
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
        for (int i = 0; i < 2; i++) {
            confirm(sms, "000000x");
            assertEquals("Failed to auth!", dialogMessage());
            ok();
            assertFalse(sms.isFinishing());
        }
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
        confirm(sms, "000000x");
        assertEquals("Wrong code three times, please log in again!", dialogMessage());
        assertTrue(await(() -> !gateway.isOnline("bob")));
        ok();
        assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void smsStepWithoutPhoneGoesBackToLogin() {
        login("frank", "Frank123");
        open(nextActivity());
        assertEquals("Not configured phone number!", dialogMessage());
        ok();
        assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void certificateStepAfterLogin() {
        login("carol", "Carol123");
        Intent intent = nextActivity();
        CertificationActivity cert = open(intent);
        Button confirm = cert.findViewById(R.id.yes_cer);
        type(cert, R.id.certificate_password1, "certpass");
        assertFalse(confirm.isClickable());
        cert.findViewById(R.id.certificate_path1).performClick();
        Intent chooser = shadowOf(cert).getNextStartedActivityForResult().intent;
        File carol = new File(gateway.getWorkDir(), "carol.p12");
        shadowOf(cert).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(carol)));
        assertTrue(confirm.isClickable());
        confirm.performClick();
        assertTrue(serviceRequested());

        // an ended session leads back to login
        shadowOf(app).getNextStartedService();
        cert = open(intent);
        type(cert, R.id.certificate_password1, "certpass");
        gateway.endSession("carol", 0);
        cert.findViewById(R.id.yes_cer).performClick();
        dialogMessage();
        ok();
        assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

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
        gateway.stop();
        Properties settings = settings();
        settings.remove("gateway.version");
        gateway = new stubs.gateway.Gateway(settings);
        gateway.start();

        login("dave", "Dave1234");
        ChangePasswordActivity change = open(nextActivity());
        assertTrue(await(() -> com.example.sslvpn_android_sdk.VPNServiceManager.getVpnServiceManager()
                .getUserInfo() != null));
        changeTo(change, "Dave1234", "", "The password must not be empty!");
        changeTo(change, "Dave1234", "Dave1234", "The new password is the same as the old one!");
        changeTo(change, "Dave1234", "New&Pass1", "The password must not contain & < > space ? ' \" \\ or /!");
        changeTo(change, "Dave1234", "newpass1", "The password must be 8 to 16 characters with digits, "
                + "upper and lower case letters, and must not contain the user name!");
        changeTo(change, "Wrong123", "NewPass12", "Failed to change the password!");
        changeTo(change, "Dave1234", "NewPass12", "Password changed. Please log in again.");
        assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());

        login("dave", "Dave1234");
        assertEquals("Wrong Username or Password!", dialogMessage());
        login("dave", "NewPass12");
        assertTrue(serviceRequested());
    }
}
