/*
 * Detects the OS variant by reading a system property through reflection, extracts its major
 * version number and opens system settings screens by explicit component name. getOSType and
 * getOsVersion both read KEY_EMUI_VERSION_CODE, and getHuaweiEmuiVersion turns that string into an
 * int. Both go methods start an activity in a new task; goSystemSetting swallows failures, while
 * goAppDetailsSetting lets them propagate.
 */
package net.callatec.sslvpn.Utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.lang.reflect.Method;

public class SystemUtils {
    public final static int EMUI = 0;
    public final static int OTHER = 1;

    public static final String KEY_HUAWEI_SYSTEMMANAGER = "com.huawei.systemmanager";
    public static final String KEY_SETTINGS = "com.android.settings";
    public static final String KEY_STARTUP_APP_CONTROL_CODE_9 = "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity";
    public static final String KEY_STARTUP_APP_CONTROL_CODE_8 = "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity";
    public static final String KEY_PROTECT_CODE = "com.huawei.systemmanager.optimize.process.ProtectActivity";
    public static final String KEY_APPLICATION_DETAILS_SETTINGS = "com.android.settings.applications.InstalledAppDetails";
    private static final String KEY_EMUI_VERSION_CODE = "ro.build.version.emui";

    /**
     * android.os.SystemProperties is not in the public SDK, hence reflection; a non-empty property
     * value means EMUI, while any reflection failure is printed and yields false.
     */
    private static boolean isHuawei() {
        boolean result = false;
        try {
            Class c = Class.forName("android.os.SystemProperties");
            Method m = c.getDeclaredMethod("get", String.class);
            String version = (String) m.invoke(c, KEY_EMUI_VERSION_CODE);
            if (!version.equals("")) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static int getOSType() {
        return isHuawei() ? EMUI : OTHER;
    }

    /**
     * Returns null for any type other than EMUI or when the reflective call fails.
     */
    public static String getOsVersion(int osType) {
        String version = null;
        if (osType == EMUI) {
            try {
                Class c = Class.forName("android.os.SystemProperties");
                Method m = c.getDeclaredMethod("get", String.class);
                version = (String) m.invoke(c, KEY_EMUI_VERSION_CODE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return version;
        }
        return null;
    }

    // Parses the digits before the first dot as the major version
    public static int getHuaweiEmuiVersion(String version) {
        // Non-digit characters before the first dot are skipped: 10.0.1 gives 10, v9.1 gives 9 and
        // an empty string gives 0; a null version throws.
        int sum = 0;
        for (int i = 0; i < version.length() && version.charAt(i) != '.'; i++)
            if (version.charAt(i) >= '0' && version.charAt(i) <= '9')
                sum = sum * 10 + version.charAt(i) - '0';
        return sum;
    }

    /**
     * Unlike goSystemSetting this has no try block, so a missing component throws from
     * startActivity to the caller; the package: URI names the app whose details are shown.
     */
    public static void goAppDetailsSetting(Context context, String packageName, String component, String pkg) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(new ComponentName(packageName, component));
        intent.setData(Uri.parse("package:" + pkg));
        context.startActivity(intent);
    }

    public static void goSystemSetting(Context context, String packageName, String component) {
        try {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ComponentName comp = new ComponentName(packageName, component);
            intent.setComponent(comp);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
