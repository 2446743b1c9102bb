/*
 * Hosts the tabbed screen shown while the tunnel is up, and listens for messages from the
 * VPNServiceManager singleton. onCreate registers a Handler backed by handleMessage with the
 * manager, and onDestroy removes that same handler, so the two calls must stay paired. The two
 * fragments are built once with the activity and swapped into main_content whenever the checked
 * tab changes. Every message that arrives is treated as the end of the session and ends in a
 * dialog that leads back to LoginActivity.
 */
package com.example.sslvpn_android_client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RadioGroup;

import com.example.sslvpn_android_sdk.LogTool;
import com.example.sslvpn_android_sdk.VPNServiceManager;

import org.json.JSONObject;

/**
 * Screen shown while the VPN is up: the resource page and the user page, switched by two tabs.
 */
public class MainActivity extends Activity implements Handler.Callback {

	private static final String TAG = "MainActivity";

	private Handler handler;
	private VPNServiceManager vpnServiceManager;
	/**
	 * Both fragments are created once per activity, so switching back to a tab shows the same
	 * instance rather than a new one.
	 */
	private Fragment resourceFragment = new Resource_Fragment();
	private Fragment userFragment = new User_Fragment();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		handler = new Handler(this);
		vpnServiceManager = VPNServiceManager.getVpnServiceManager();
		vpnServiceManager.addHandler(handler);

		RadioGroup tabs = findViewById(R.id.tabs);
		tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any checked id other than tab_user falls back to the resource fragment.
				getFragmentManager().beginTransaction().replace(R.id.main_content,
						checkedId == R.id.tab_user ? userFragment : resourceFragment).commit();
			}
		});
		// Checking a tab from code fires the listener set just above, and that is how the first
		// fragment gets shown, so the listener must be set before this call.
		tabs.check(R.id.tab_resource);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		vpnServiceManager.removeHandler(handler);
	}

	/**
	 * The session ended while online: shows the reason, then OK returns to LoginActivity.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		try {
			// msg.obj must be a JSON string: a non-String or malformed text throws, lands in the
			// catch, and no dialog shows.
			JSONObject jsonObject = new JSONObject((String) msg.obj);
			LogTool.Log(Log.INFO, TAG, "handleMessage-->" + jsonObject.toString());
			// The dialog can't be cancelled, so OK is the only way out, and it opens LoginActivity
			// and finishes this screen.
			new AlertDialog.Builder(this).setTitle(R.string.tip)
					.setMessage(jsonObject.optString("reason"))
					.setCancelable(false)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startActivity(new Intent(MainActivity.this, LoginActivity.class));
							if (!isFinishing()) {
								finish();
							}
						}
					}).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns true even when parsing failed, so every message is consumed here.
		return true;
	}
}
