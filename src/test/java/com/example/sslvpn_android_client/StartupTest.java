/*
 * Robolectric tests of what happens when the client starts. They cover the storage-permission
 * prompt on first launch, and the refusal dialog that offers the settings or an exit to the home
 * screen. They also cover a background tip that appears once when the ro.build.version.emui
 * property is set, and the crash file written for an uncaught exception on any thread. Each test
 * builds a fresh LoginActivity and reads the newest AlertDialog through ShadowAlertDialog, so
 * every text assertion must come right after the step that shows that dialog.
 */
package com.example.sslvpn_android_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    /**
     * Reads the message of the most recently shown AlertDialog only, so it answers for whichever
     * dialog the previous step opened.
     */
    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void storagePermissionIsRequestedAndRefusalOffersSettingsOrExit() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("The app needs storage access to keep its log files.", message());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the click posted to the main looper, so the permission request has been
        // made before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(STORAGE, shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);

        // Delivers a denial straight to the activity in place of the system's answer to the
        // request above; the refusal dialog is expected in reply.
        login.onRequestPermissionsResult(1, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Storage access was refused. Allow it in the settings, or exit.", message());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button is the exit choice and is expected to send the user away through an
        // intent carrying the HOME category.
        assertTrue(shadowOf(login).getNextStartedActivity().hasCategory("android.intent.category.HOME"));
    }

    @Test
    public void grantedOnEmuiShowsTheBackgroundTipOnce() {
        // The property sets the device's reported vendor UI version, and granting storage
        // beforehand skips the permission dialog, so the first dialog shown is the background tip.
        ShadowSystemProperties.override("ro.build.version.emui", "EmotionUI_8.0.0");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("To stay connected in the background, allow the app to run in the background in the phone "
                + "manager.", message());
        tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the phone manager's startup-control screen, named as an
        // explicit component.
        assertEquals("com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity",
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // Clearing the shadow's record and then building a second activity shows that the tip is
        // not repeated, because no dialog appears at all.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void uncaughtExceptionIsWrittenToTheCrashFile() throws Exception {
        VPNApplication application = (VPNApplication) RuntimeEnvironment.getApplication();
        // Deleting the file first makes sure the text read below was written during this test.
        File crash = new File(application.getAppCrashLogPath().toString());
        crash.delete();
        // The thread has no handler of its own, so its exception goes to the default
        // uncaught-exception handler, which the application is expected to provide.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("crash for the log");
        });
        thread.start();
        // The uncaught handler runs on the dying thread, so once join returns the file has been
        // written.
        thread.join();
        String text = Files.readString(crash.toPath());
        assertTrue(text.contains("java.lang.IllegalStateException: crash for the log"));
        // The stack trace names this test class through the lambda, which shows that the whole
        // trace was logged and not just the message.
        assertTrue(text.contains("StartupTest"));
    }
}
