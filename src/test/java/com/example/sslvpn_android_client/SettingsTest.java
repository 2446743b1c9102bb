/*
 * Covers both settings screens: SettingActivity, opened with the gateway address as extras,
 * uploads the log files, and SettingActivity2, reached after an online login, lists the password
 * change, an optional background row and the version. Password changes go through
 * ChangePasswordActivity, whose checks follow the change flag and password level the test sets
 * directly on VPNServiceManager's user info.
 */
package com.example.sslvpn_android_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.example.sslvpn_android_sdk.VPNServiceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {

    /**
     * Address and port arrive as the string extras "ip" and "port", the same "ip" key the login
     * form's settings button sets.
     */
    private SettingActivity uploadScreen() {
        Intent intent = new Intent(app, SettingActivity.class).putExtra("ip", "127.0.0.1")
                .putExtra("port", String.valueOf(gateway.getPort()));
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    @Test
    public void uploadSendsBothLogFilesAndDeletesThem() throws Exception {
        VPNApplication application = (VPNApplication) app;
        File log = new File(application.getAppLogFilePath().toString());
        File crash = new File(application.getAppCrashLogPath().toString());
        // Both files get known content so the uploaded copies can be compared with it.
        Files.writeString(log.toPath(), "log line\n");
        Files.writeString(crash.toPath(), "crash line\n");

        ListView list = uploadScreen().findViewById(R.id.lv_setting);
        // The first row starts the upload; its toast comes after background work, hence await.
        list.performItemClick(null, 0, 0);
        assertTrue(await(() -> "Log uploaded".equals(ShadowToast.getTextOfLatestToast())));
        File uploads = new File(gateway.getWorkDir(), "uploads");
        assertEquals("log line\n", Files.readString(new File(uploads, "sslvpn.log").toPath()));
        assertEquals("crash line\n", Files.readString(new File(uploads, "crash.log").toPath()));
        assertFalse(log.exists());
        assertFalse(crash.exists());

        // no crash file now: the log alone goes up
        Files.writeString(log.toPath(), "second\n");
        // Clearing toasts keeps the await below from matching the toast left by the first upload.
        ShadowToast.reset();
        list = uploadScreen().findViewById(R.id.lv_setting);
        list.performItemClick(null, 0, 0);
        assertTrue(await(() -> "Log uploaded".equals(ShadowToast.getTextOfLatestToast())));
        // The gateway's copy of sslvpn.log is replaced by the second content.
        assertEquals("second\n", Files.readString(new File(uploads, "sslvpn.log").toPath()));
        assertFalse(log.exists());
    }

    private SettingActivity2 mainSettings() {
        login("alice", "Alice123");
        runService();
        // Consuming the main screen's start leaves the settings screen, built next, as the only
        // one in use.
        nextActivity();
        return Robolectric.buildActivity(SettingActivity2.class).setup().get();
    }

    private static String row(ListView list, int i) {
        // Each row is a Map whose "SETTING" value is the shown label.
        return String.valueOf(((Map<?, ?>) list.getAdapter().getItem(i)).get("SETTING"));
    }

    @Test
    public void settingsChangeThePasswordAndShowTheVersion() {
        ListView list = mainSettings().findViewById(R.id.setting_listview);
        // Without the ro.build.version.emui property there are two rows: password change at 0 and
        // the version at 1.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Version (1.0)", row(list, 1));

        // A change flag of 0 makes the first row refuse with a dialog; 1 opens
        // ChangePasswordActivity with type 2031.
        VPNServiceManager.getVpnServiceManager().getUserInfo().setEn_chpwd(0);
        list.performItemClick(null, 0, 0);
        assertEquals("Changing the password is disabled for this user!", dialogMessage());

        VPNServiceManager.getVpnServiceManager().getUserInfo().setEn_chpwd(1);
        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(2031, intent.getIntExtra("CHANGEPASSWORDTYPE", 0));
        ChangePasswordActivity change = open(intent);
        // the length rule says which end is wrong
        VPNServiceManager.getVpnServiceManager().getUserInfo().setPassword_level(2);
        for (String[] tried : new String[][] { { "Alice4567890123456", "The password must be at most 16 characters!" },
                { "Ali4567", "The password must be at least 8 characters!" } }) {
            type(change, R.id.oldpassword, "Alice123");
            type(change, R.id.newpassword, tried[0]);
            type(change, R.id.confirmpassword, tried[0]);
            change.findViewById(R.id.change_password_ok).performClick();
            assertEquals(tried[1], dialogMessage());
        }
        type(change, R.id.oldpassword, "Alice123");
        type(change, R.id.newpassword, "Alice456");
        type(change, R.id.confirmpassword, "Alice456");
        change.findViewById(R.id.change_password_ok).performClick();
        // A successful change ends the session: ok() returns to LoginActivity, the gateway shows
        // the account offline, and the new password signs in.
        assertEquals("Password changed. Please log in again.", dialogMessage());
        ok();
        assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(await(() -> !gateway.isOnline("alice")));
        login("alice", "Alice456");
        assertTrue(serviceRequested());
    }

    @Test
    public void backgroundRowShowsOnEmuiOnly() {
        // Setting ro.build.version.emui adds a third row at position 1, which opens the system
        // startup manager activity named below.
        ShadowSystemProperties.override("ro.build.version.emui", "EmotionUI_9.1.0");
        ListView list = mainSettings().findViewById(R.id.setting_listview);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Allow background operation", row(list, 1));
        list.performItemClick(null, 1, 1);
        assertEquals("com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
