/*
 * Builds a settings menu with three kinds of rows: change password, an EMUI-only row that opens a
 * Huawei system-manager screen, and a version line read from the package info. While open it keeps
 * a Handler registered with VPNServiceManager. Any JSON reply either shows its reason in a dialog
 * that returns to LoginActivity or, with no reason, closes the screen. The handler is removed on
 * back and again in onDestroy.
 */
package com.example.sslvpn_android_client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.example.sslvpn_android_sdk.LogTool;
import com.example.sslvpn_android_sdk.VPNServiceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.callatec.sslvpn.Utils.SystemUtils;

import org.json.JSONObject;

public class SettingActivity2 extends Activity implements Callback {

	private final static String TAG = "SettingActivity2";
	private Handler handler;
	private VPNServiceManager vpnServiceManager;
	private ImageButton back;
	private ListView lv;
	Map<String, Object> item;
	List<Map<String, Object>> listItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting2);

		// handler is an instance field, so it is always null at this point in a fresh instance.
		if (handler == null) {
			handler = new Handler(this);
		}
		vpnServiceManager = VPNServiceManager.getVpnServiceManager();
		vpnServiceManager.addHandler(handler);
		back = findViewById(R.id.setting_back);
		lv = findViewById(R.id.setting_listview);
		
		listItems = new ArrayList<Map<String, Object>>();
		
		item = new HashMap<>();
		item.put("SETTING",getString(R.string.change_password));
		listItems.add(item);
		
        // Decides whether the second row exists. It is kept in a field because the click handler
        // needs it to tell what position 1 is.
        isHuaWei = (SystemUtils.getOSType() == SystemUtils.EMUI);
        if (isHuaWei) {
        	item = new HashMap<>();
    		item.put("SETTING",getString(R.string.allow_background_operation));
    		listItems.add(item);
        }
		
		PackageManager manager = this.getPackageManager();
		// If the package lookup fails this stays "", leaving empty parentheses in the version
		// label.
		String version = "";
		try {
			version = manager.getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		item = new HashMap<>();
		item.put("SETTING",getString(R.string.version)+" (" + version + ")");
		listItems.add(item);
				
		SimpleAdapter simpleAdapter = new SimpleAdapter(this, 
				listItems, R.layout.more, new String[] { "SETTING" },
				new int[] { R.id.MORE_TITLE });
		lv.setAdapter(simpleAdapter);
		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions follow the rows added above. 0 is always change password. On EMUI, 1
				// is background operation and 2 is the version, which falls to default. Elsewhere
				// 1 is the version, and the isHuaWei check makes it a no-op.
				switch (position) {
				case 0:
					// A value of 0 from the user info means password changes are disabled. The
					// user then gets only a dismiss-only notice.
					if (VPNServiceManager.getVpnServiceManager().getUserInfo().getEn_chpwd() == 0) {
						alertDialog(R.string.tip,
								R.string.change_password_disable_chpwd,
								R.string.ok);
					} else {
						Intent intent = new Intent(SettingActivity2.this,
								ChangePasswordActivity.class);
						intent.putExtra("CHANGEPASSWORDTYPE", VPNServiceManager.VPN_SERVICE_CHANGEPASSWORD_TYPE_GENERAL);
						startActivity(intent);
					}
					break;
				case 1:
					if (isHuaWei) {
		                String osVersion = SystemUtils.getOsVersion(SystemUtils.EMUI);
		                // With no readable version, emui keeps its previous value, 0 on first use,
		                // so the pre-8 screen is chosen.
		                if(osVersion != null && !"".equals(osVersion)) {
		                	// Example: a parsed 8 selects KEY_STARTUP_APP_CONTROL_CODE_8, 9 or
		                	// more selects KEY_STARTUP_APP_CONTROL_CODE_9, and anything lower
		                	// selects KEY_PROTECT_CODE.
		                	emui = SystemUtils.getHuaweiEmuiVersion(osVersion);
		                }
		                // the startup manager screen differs between EMUI versions
		                if (emui == 8) {
		                	cls = SystemUtils.KEY_STARTUP_APP_CONTROL_CODE_8;
		                } else if (emui > 8) {
		                	cls = SystemUtils.KEY_STARTUP_APP_CONTROL_CODE_9;
		                } else {
		                	cls = SystemUtils.KEY_PROTECT_CODE;
		                }           
		                SystemUtils.goSystemSetting(SettingActivity2.this, SystemUtils.KEY_HUAWEI_SYSTEMMANAGER, cls);
		            }
					break;
				default:
					break;
				}
			}
		});

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The handler is detached before finishing, and onDestroy removes it again.
				vpnServiceManager.removeHandler(handler);
				SettingActivity2.this.finish();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		vpnServiceManager.removeHandler(handler);
	}

	/**
	 * Dismiss-only variant used for the disabled-password notice; the screen stays open.
	 */
	private void alertDialog(int titleId, int messageId, int positive) {

		new AlertDialog.Builder(this).setTitle(titleId).setMessage(messageId)
				.setPositiveButton(positive, null).show();
	}

	/**
	 * Not cancelable. OK opens LoginActivity and then finishes this screen unless it is already
	 * finishing.
	 */
	private void alertDialog(int titleId, String message, int positiveId) {

		new AlertDialog.Builder(this).setTitle(titleId).setMessage(message)
				.setCancelable(false)
				.setPositiveButton(positiveId, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(SettingActivity2.this,
								LoginActivity.class);
						startActivity(intent);
						if (!SettingActivity2.this.isFinishing()) {
							SettingActivity2.this.finish();
						}
					}
				}).show();
	}

	/**
	 * Handles every reply the manager delivers while this screen is registered, whatever its type.
	 * Returning true marks the message as consumed.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		try {
			JSONObject jsonObject = new JSONObject((String) msg.obj);
			LogTool.Log(Log.INFO, TAG,
					"handleMessage-->" + jsonObject.toString());
			
			int result = jsonObject.optInt("result");
			String reason = jsonObject.optString("reason");
			// These results always show the dialog that returns to LoginActivity.
			if (result == VPNServiceManager.VPN_SERVICE_LOGIN_AGAIN
					|| result == VPNServiceManager.VPN_SERVICE_TIME_OUT_ERROR
					|| result == VPNServiceManager.VPN_SERVICE_ONLINT_TIME_OVER) {
				alertDialog(R.string.tip, reason, R.string.ok);
				
			} else {
				// For other results, a non-empty reason gets the same login dialog and an empty
				// reason just closes the screen. So the three results above differ only in showing
				// the dialog even when the reason is empty.
				if(!"".equals(reason)) {
					alertDialog(R.string.tip, reason, R.string.ok);
				}else {
					if (!this.isFinishing()){
						this.finish();
					}
				}
				
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * emui and cls are set only by the background-operation click; cls is the target passed to
	 * goSystemSetting.
	 */
	private int emui;
    private String cls;
    private boolean isHuaWei = false;
}
