/*
 * Drives LoginActivity under Robolectric on its own, without AppTestBase, and checks the form
 * itself: field validation, the log folder and version label made at start, and which values
 * SharedPreferences carry into the next start. Each test builds fresh activities with start(),
 * sets fields through fill(), clicks, and reads views back with text(). Settings stored by one
 * sign-in click are read by the next start() in the same test, so the order of starts and clicks
 * inside a test matters.
 */
package com.example.sslvpn_android_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.example.sslvpn_android_sdk.LogTool;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginFormTest {
    /**
     * Name of the preferences file the activity loads saved settings from; the last test writes
     * into it directly to feed the next start values the form itself would not store.
     */
    private static final String PREFS = "com.example.sslvpn_android_activity.LoginActivity";

    /**
     * Runs before every test; storage write permission lets the activity make its log folder at
     * start, which the first test checks.
     */
    @Before
    public void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
    }

    private static LoginActivity start() {
        // setup() takes the activity through create, start and resume, so views are laid out and
        // saved settings are already loaded when it returns.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static String text(LoginActivity login, int id) {
        // Casting to TextView also covers the EditText fields, since EditText extends TextView.
        return ((TextView) login.findViewById(id)).getText().toString();
    }

    /**
     * Overwrites all three account fields at once, so no value from an earlier fill carries over;
     * an empty string clears a field.
     */
    private static void fill(LoginActivity login, String ip, String user, String password) {
        ((EditText) login.findViewById(R.id.ip)).setText(ip);
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
    }

    @Test
    public void startMakesTheLogFolderAndShowsTheVersion() throws Exception {
        LoginActivity login = start();
        // The path is relative, so it resolves against the test process's working directory.
        assertTrue(new File("DPConnect/log").isDirectory());
        assertEquals("SSL VPN Client   1.0", text(login, R.id.version_login));

        // past 16 MiB the log starts over with the entry once
        File log = new File(((VPNApplication) RuntimeEnvironment.getApplication()).getAppLogFilePath().toString());
        // 16 * 1024 * 1024 + 1 is 16777217 bytes, one past the limit; try-with-resources closes
        // the handle before LogTool opens the file again.
        try (RandomAccessFile big = new RandomAccessFile(log, "rw")) {
            big.setLength(16 * 1024 * 1024 + 1);
        }
        LogTool.Log(4, "LoginFormTest", "after 16 MiB");
        // Exactly one line shows the oversized content was dropped rather than kept with the entry
        // appended after it.
        assertEquals(1, Files.readAllLines(log.toPath()).size());
    }

    @Test
    public void badFieldsShowErrorsAndSendNothing() {
        LoginActivity login = start();
        // Port 70000 is above 65535 and the username is empty, so one click marks both fields.
        fill(login, "127.0.0.1:70000", "", "secret");
        login.findViewById(R.id.sign_in_button).performClick();
        assertEquals("This field is required",
                ((EditText) login.findViewById(R.id.username)).getError().toString());
        assertEquals("The port must be between 1 and 65535",
                ((EditText) login.findViewById(R.id.ip)).getError().toString());
        // A port that isn't a number gets the same range message as one out of range.
        fill(login, "127.0.0.1:https", "", "secret");
        login.findViewById(R.id.sign_in_button).performClick();
        assertEquals("The port must be between 1 and 65535",
                ((EditText) login.findViewById(R.id.ip)).getError().toString());
        // 65535 is the upper bound itself and passes, while the empty username still stops the
        // sign-in, so no dialog appears.
        fill(login, "127.0.0.1:65535", "", "secret");
        login.findViewById(R.id.sign_in_button).performClick();
        assertNull(((EditText) login.findViewById(R.id.ip)).getError());
        assertNull(ShadowDialog.getLatestDialog());

        // In certificate mode the required fields become the address, certificate path and
        // certificate password instead of username and password.
        login.findViewById(R.id.certificate_login).performClick();
        fill(login, "", "", "");
        login.findViewById(R.id.sign_in_button).performClick();
        assertEquals("This field is required", ((EditText) login.findViewById(R.id.ip)).getError().toString());
        // the settings screen gets no address left from an earlier one
        fill(login, "10.0.0.9", "", "");
        login.findViewById(R.id.btn_setting).performClick();
        assertEquals("10.0.0.9", shadowOf(login).getNextStartedActivity().getStringExtra("ip"));
        fill(login, "", "", "");
        login.findViewById(R.id.btn_setting).performClick();
        assertNull(shadowOf(login).getNextStartedActivity().getStringExtra("ip"));
        assertEquals("This field is required",
                ((EditText) login.findViewById(R.id.certificate_path)).getError().toString());
        assertEquals("This field is required",
                ((EditText) login.findViewById(R.id.certificate_password)).getError().toString());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void savedSettingsFillTheNextStartAndKeepPasswordsOnlyWhenChecked() {
        LoginActivity login = start();
        // Port 0 is outside 1 to 65535, yet the next start still shows every value, so saving
        // happens on the click whether or not validation passes.
        fill(login, "10.0.0.1:0", "alice", "Alice123");
        ((EditText) login.findViewById(R.id.certificate_path)).setText("/sdcard/alice.p12");
        ((EditText) login.findViewById(R.id.certificate_password)).setText("certpass");
        ((CheckBox) login.findViewById(R.id.c_save_cfg)).setChecked(true);
        login.findViewById(R.id.sign_in_button).performClick();

        // A new activity reads the same preferences file, so it shows what the previous click
        // stored, passwords included because the save box was checked.
        login = start();
        assertEquals("10.0.0.1:0", text(login, R.id.ip));
        assertEquals("alice", text(login, R.id.username));
        assertEquals("Alice123", text(login, R.id.password));
        assertEquals("/sdcard/alice.p12", text(login, R.id.certificate_path));
        assertEquals("certpass", text(login, R.id.certificate_password));
        assertTrue(((CheckBox) login.findViewById(R.id.c_save_cfg)).isChecked());

        ((CheckBox) login.findViewById(R.id.c_save_cfg)).setChecked(false);
        // Clicking with the box unchecked rewrites the settings: the username survives, both
        // password fields come back empty.
        login.findViewById(R.id.sign_in_button).performClick();
        login = start();
        assertEquals("alice", text(login, R.id.username));
        assertEquals("", text(login, R.id.password));
        assertEquals("", text(login, R.id.certificate_password));

        RuntimeEnvironment.getApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("IP", "10.0.0.2").putString("port", "8443").putBoolean("is_checked", true).commit();
        assertEquals("10.0.0.2:8443", text(start(), R.id.ip));
        // "is_checked" stays true from the previous commit since only two keys are rewritten; an
        // IP that already holds a port is shown as it is, without the stored port appended.
        RuntimeEnvironment.getApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("IP", "10.0.0.2:443").putString("port", "8443").commit();
        assertEquals("10.0.0.2:443", text(start(), R.id.ip));
    }
}
