/*
 * Base for Robolectric tests that drive the real screens and SSLVPNService against a local
 * Gateway, started before each test and stopped after it. startGateway resets the
 * VPNServiceManager singleton by hand, including its private handler set through reflection. The
 * helpers wait by idling the main looper and sleeping in turns, since gateway replies arrive on
 * other threads. login, nextActivity, runService and dialogMessage are chained in the order a user
 * would act, and dialogMessage and clickDialog share lastDialog, so ok always acts on the dialog
 * most recently returned.
 */
package com.example.sslvpn_android_client;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.example.sslvpn_android_sdk.SSLVPNService;
import com.example.sslvpn_android_sdk.VPNServiceManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import stubs.gateway.Gateway;

/**
 * Runs the app against the stand-in gateway on a free port. The test plays Android's part: the
 * user's VPN consent, and starting the service the app asks for (runService).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected Gateway gateway;
    /**
     * Set only by runService and destroyed in stopGateway, so the tunnel and the receiver don't
     * outlive the test.
     */
    protected ServiceController<SSLVPNService> service;

    /** The stand-in's settings; a test changes them before the gateway starts. */
    protected Properties settings() throws Exception {
        Properties settings = Gateway.load("stubs/gateway/gateway.properties");
        // Port 0 lets the system pick a free port; address() reads the one chosen.
        settings.setProperty("port", "0");
        settings.setProperty("work.dir", "target/gateway-test");
        return settings;
    }

    @Before
    public void startGateway() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // A null prepare result makes VpnService.prepare report consent as already given, so no
        // consent screen is needed.
        ShadowVpnService.setPrepareResult(null);
        // The SDK's singleton outlives each test's activities
        VPNServiceManager manager = VPNServiceManager.getVpnServiceManager();
        // The field is found by its name as a string, so renaming it in VPNServiceManager breaks
        // every test here.
        Field handlers = VPNServiceManager.class.getDeclaredField("mHandlerSet");
        handlers.setAccessible(true);
        ((Set<?>) handlers.get(manager)).clear();
        manager.flagOldApi = false;
        manager.setUserInfo(null);
        VPNServiceManager.cookies = null;
        // A static field, so it keeps its value from one test to the next.
        SSLVPNService.isOnline = false;
        gateway = new Gateway(settings());
        gateway.start();
    }

    @After
    public void stopGateway() throws Exception {
        if (service != null) {
            // destroy runs onDestroy, which closes the tunnel and unregisters the receiver.
            service.destroy();
        }
        gateway.stop();
    }

    /** Starts the gateway again with these settings. */
    protected void restartGateway(Properties settings) throws Exception {
        gateway.stop();
        gateway = new Gateway(settings);
        gateway.start();
    }

    protected String address() {
        return "127.0.0.1:" + gateway.getPort();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private ActivityController<LoginActivity> loginScreen;

    /** Logs in from the login screen, the same one until it finishes, as a user would. */
    protected LoginActivity login(String user, String password) {
        // A finishing login screen is torn down and a new one built; otherwise the same screen is
        // reused, and a second login types into it again.
        if (loginScreen == null || loginScreen.get().isFinishing()) {
            if (loginScreen != null) {
                loginScreen.pause().stop().destroy();
            }
            loginScreen = Robolectric.buildActivity(LoginActivity.class).setup();
        }
        LoginActivity login = loginScreen.get();
        type(login, R.id.ip, address());
        type(login, R.id.username, user);
        type(login, R.id.password, password);
        login.findViewById(R.id.sign_in_button).performClick();
        return login;
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    protected static boolean await(BooleanSupplier condition) {
        // 200 rounds with 50 ms sleeps give about ten seconds; the condition is checked after each
        // idle, so one already true still costs one idle.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // false after the time runs out; callers assert on it.
        return false;
    }

    private Intent nextActivity;

    /** The next activity the app starts, waited for. */
    protected Intent nextActivity() {
        // Reset first, so a value from an earlier call can't be returned; getNextStartedActivity
        // consumes the intent, so each call yields a new one.
        nextActivity = null;
        await(() -> (nextActivity = shadowOf(app).getNextStartedActivity()) != null);
        assertNotNull("no activity started", nextActivity);
        return nextActivity;
    }

    @SuppressWarnings("unchecked")
    protected <T extends Activity> T open(Intent intent) {
        try {
            // The class comes from the intent's component, so the intent must be explicit.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the app asked for the VPN service. */
    protected boolean serviceRequested() {
        // Peeking doesn't consume the request, so runService can still take it afterwards.
        return await(() -> shadowOf(app).peekNextStartedService() != null);
    }

    /** Starts the service the app asked for, as Android would. */
    protected void runService() {
        // Fails with that message when no service start shows up within the wait.
        assertNotNull("no service requested", serviceRequested() ? "" : null);
        // create then startCommand run onCreate and onStartCommand, which starts the connect
        // thread.
        service = Robolectric.buildService(SSLVPNService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    /**
     * Index into Robolectric's list of shown dialogs past which none has been returned yet, so
     * each call yields a new dialog and repeats of the same message are told apart.
     */
    private int seenDialogs;
    private AlertDialog lastDialog;

    /** The message of the next alert dialog that shows, waited for. */
    protected String dialogMessage() {
        AlertDialog[] next = new AlertDialog[1];
        await(() -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int i = seenDialogs; i < shown.size(); i++) {
                // ProgressDialog is itself an AlertDialog, so it has to be excluded explicitly.
                if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)) {
                    next[0] = (AlertDialog) shown.get(i);
                    seenDialogs = i + 1;
                    return true;
                }
            }
            return false;
        });
        assertNotNull("no dialog", next[0]);
        lastDialog = next[0];
        // String.valueOf turns a null message into "null" instead of throwing.
        return String.valueOf(shadowOf(next[0]).getMessage());
    }

    /** How many alert dialogs have shown so far, once the main looper has run what is waiting. */
    protected static long alertsShown() {
        try {
            // The fixed sleep lets replies from other threads reach the looper; counts taken
            // before and after an action show how many dialogs it caused.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof AlertDialog && !(d instanceof ProgressDialog)).count();
    }

    protected void clickDialog(int which) {
        // Acts on the dialog last returned by dialogMessage, which is null before the first call.
        lastDialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void ok() {
        clickDialog(DialogInterface.BUTTON_POSITIVE);
    }
}
