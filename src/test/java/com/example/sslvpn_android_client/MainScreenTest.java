/*
 * Signs in, starts the service and opens MainActivity, then checks the resource list, its group
 * filter popup, what tapping a row opens, and the user page with its settings and exit actions.
 * rows() turns any adapter on these screens into plain strings, so resource, group and key-value
 * lists can all be compared with lists of text. The gateway's group settings decide the rows, and
 * the second test removes some of them to show how partly filled groups are listed.
 */
package com.example.sslvpn_android_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.sslvpn_android_sdk.SSLVPNService;
import com.example.sslvpn_android_sdk.VPNServiceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

public class MainScreenTest extends AppTestBase {

    /**
     * Idling the main looper after opening lets posted work fill the lists before the caller reads
     * them.
     */
    private MainActivity online() {
        login("alice", "Alice123");
        runService();
        MainActivity main = open(nextActivity());
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Items are told apart by type: a Resource gives its name plus the item_data text of its row
     * view, a ResourceGroup its name, and anything else is read as a Map.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Resource) {
                Resource r = (Resource) item;
                // getView with a null convertView inflates a new row, so the text is read exactly
                // as the adapter binds it.
                TextView data = list.getAdapter().getView(i, null, list).findViewById(R.id.item_data);
                rows.add(r.getName() + " " + data.getText());
            } else if (item instanceof ResourceGroup) {
                rows.add(((ResourceGroup) item).getName());
            } else {
                // Only the Map's first value in iteration order is kept, such as "Account: alice"
                // on the user page.
                rows.add(String.valueOf(((Map<?, ?>) item).values().iterator().next()));
            }
        }
        return rows;
    }

    @Test
    public void resourcePageListsGroupsAndOpensRows() {
        MainActivity main = online();
        ListView list = main.findViewById(R.id.list_resource1);
        List<String> all = rows(list);
        // Five rows come from both groups together; containsAll ignores their order.
        assertEquals(5, all.size());
        assertTrue(all.containsAll(List.of("Mail https://mail.example.com/", "Portal /portal/index.html",
                "Intranet 10.8.0.0/24", "Wiki /wiki/", "Lab hosts 10.9.0.0/16")));

        main.findViewById(R.id.popupwindowbutton).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ListView groups = popup.getContentView().findViewById(R.id.listresoucegroup);
        assertEquals(List.of("All", "Office", "Lab"), rows(groups));
        // Position 2 is "Lab", after "All" and "Office"; the click closes the popup, renames the
        // header and narrows the list to Lab's two rows.
        groups.performItemClick(null, 2, 2);
        assertFalse(popup.isShowing());
        assertEquals("Lab", ((TextView) main.findViewById(R.id.resoucegroupname)).getText().toString());
        assertEquals(List.of("Wiki /wiki/", "Lab hosts 10.9.0.0/16"), rows(list));

        list.performItemClick(null, 0, 0);
        // A relative web path opens against VPNServiceManager.host with the session added as the
        // "sslid" query value.
        assertEquals(VPNServiceManager.host + "/wiki/?sslid=" + VPNServiceManager.session,
                shadowOf(main).getNextStartedActivity().getData().toString());
        list.performItemClick(null, 1, 1);
        // The address-range row opens no activity.
        assertNull(shadowOf(main).getNextStartedActivity());

        main.findViewById(R.id.popupwindowbutton).performClick();
        groups = shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.listresoucegroup);
        groups.performItemClick(null, 1, 1);
        // After choosing "Office" at position 1 the Mail row is found by its text, since its
        // position isn't fixed; its full URL opens as is, with no session added.
        list.performItemClick(null, rows(list).indexOf("Mail https://mail.example.com/"), 0);
        assertEquals("https://mail.example.com/", shadowOf(main).getNextStartedActivity().getData().toString());
    }

    @Test
    public void groupsWithoutSomeKindsOfResourceListTheRest() throws Exception {
        Properties settings = settings();
        // Dropping Office's ip entry and Lab's web entry removes Intranet and Wiki, so 5 − 2 = 3
        // rows remain.
        settings.remove("group.Office.ip");
        settings.remove("group.Lab.web");
        restartGateway(settings);

        List<String> all = rows(online().findViewById(R.id.list_resource1));
        assertEquals(3, all.size());
        assertTrue(all.containsAll(List.of("Mail https://mail.example.com/", "Portal /portal/index.html",
                "Lab hosts 10.9.0.0/16")));
    }

    @Test
    public void userPageShowsTheAccountOpensSettingsAndExits() {
        MainActivity main = online();
        main.findViewById(R.id.tab_user).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Account: alice", "Group: Staff"), rows(main.findViewById(R.id.user_listView)));

        main.findViewById(R.id.setting).performClick();
        assertEquals(SettingActivity2.class.getName(), nextActivity().getComponent().getClassName());

        // Confirming exit must end the gateway session, clear SSLVPNService.isOnline and return to
        // LoginActivity.
        main.findViewById(R.id.exit1).performClick();
        assertEquals("Disconnect the VPN and exit?", dialogMessage());
        ok();
        assertTrue(await(() -> !gateway.isOnline("alice")));
        assertFalse(SSLVPNService.isOnline);
        assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());
    }
}
