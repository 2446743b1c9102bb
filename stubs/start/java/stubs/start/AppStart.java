/*
 * Start command: starts the stand-in gateway (stubs/gateway) with its settings, then the app the
 * way Android would, under Robolectric, and prints what its screens show. With -Duser and
 * -Dpassword it types them and the gateway's address into the login form and logs in.
 *
 * mvn -q test -Dtest=AppStart [-Duser=alice -Dpassword=Alice123]
 */
package stubs.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.sslvpn_android_client.LoginActivity;
import com.example.sslvpn_android_client.R;
import com.example.sslvpn_android_sdk.SSLVPNService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import stubs.gateway.Gateway;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Gateway gateway = new Gateway(Gateway.load(System.getProperty("gateway.settings",
                "stubs/gateway/gateway.properties")));
        gateway.start();
        System.out.println("Stand-in gateway on 127.0.0.1:" + gateway.getPort());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        Activity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        print(screen);
        String user = System.getProperty("user");
        if (user != null) {
            ((EditText) screen.findViewById(R.id.ip)).setText("127.0.0.1:" + gateway.getPort());
            ((EditText) screen.findViewById(R.id.username)).setText(user);
            ((EditText) screen.findViewById(R.id.password)).setText(System.getProperty("password", ""));
            ShadowVpnService.setPrepareResult(null); // the user consents to the VPN
            screen.findViewById(R.id.sign_in_button).performClick();
            // Unlike Android, which runs the app's work as it arrives, main-looper tasks and
            // requested services run only during these 100 polls of 100 ms, about ten seconds, and
            // anything the app starts after that never runs.
            for (int i = 0; i < 100; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
                // Android starts the service the app asked for
                Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                if (service != null) {
                    // Each requested start builds and creates a fresh SSLVPNService with start id
                    // 1, whereas Android calls onCreate once for a running service and gives later
                    // starts to onStartCommand with rising start ids.
                    Robolectric.buildService(SSLVPNService.class, service).create().startCommand(0, 1);
                }
            }
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                Activity activity = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                print(activity);
            }
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog: " + shadowOf((android.app.AlertDialog) dialog).getMessage());
            }
        }
        gateway.stop();
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String kind = view.getClass().getSimpleName();
            String hint = text.getHint() == null ? "" : " [" + text.getHint() + "]";
            System.out.println(indent + kind + ": " + text.getText() + hint);
        } else if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                print(list.getAdapter().getView(i, null, list), indent + "- ");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
