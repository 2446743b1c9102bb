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

/**
 * Settings list whose entries depend on the device. The "allow background operation" row exists
 * only on Huawei devices.
 */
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

		if (handler == null) {
			handler = new Handler(this);
		}
		vpnServiceManager = VPNServiceManager.getVpnServiceManager();
		vpnServiceManager.addHandler(handler);
		back = findViewById(R.id.setting_back);
		lv = findViewById(R.id.setting_listview);
		
		item = new HashMap<String, Object>();
		listItems = new ArrayList<Map<String, Object>>();
		
		item = new HashMap<>();
		item.put("SETTING",getString(R.string.change_password));
		listItems.add(item);
		
        // OS type 0 is Huawei
        isHuaWei = (SystemUtils.getOSType() == 0);
        if (isHuaWei) {
        	item = new HashMap<>();
    		item.put("SETTING",getString(R.string.allow_background_operation));
    		listItems.add(item);
        }
		
		PackageManager manager = this.getPackageManager();
		String version = "";
		try {
			// On failure the version stays empty and the row reads "()".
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
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Positions follow the order of listItems. On non-Huawei devices position 1 is the
				// version row, and the isHuaWei check makes it do nothing.
				switch (position) {
				case 0:
					// A value of 0 shows the disabled message instead of opening
					// ChangePasswordActivity.
					if (VPNServiceManager.getVpnServiceManager().getUserInfo().getEn_chpwd() == 0) {
						alertDialog(R.string.tip,
								R.string.change_password_disable_chpwd,
								R.string.ok);
					} else {
						Intent intent = new Intent(SettingActivity2.this,
								ChangePasswordActivity.class);
						intent.putExtra("CHANGEPASSWORDTYPE", 2031);
						startActivity(intent);
					}
					break;
				case 1:
					if (isHuaWei) {
		                String osVersion = SystemUtils.getOsVersion(0);
		                if(osVersion != null && !"".equals(osVersion)) {
		                	// emui keeps its previous value (0 at first) when no OS version is
		                	// reported, which falls through to the ProtectActivity screen.
		                	emui = SystemUtils.getHuaweiEmuiVersion(osVersion);
		                }
		                // the startup manager screen differs between EMUI versions
		                if (emui == 8) {
		                	cls = "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity";
		                } else if (emui > 8) {
		                	cls = "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity";
		                } else {
		                	cls = "com.huawei.systemmanager.optimize.process.ProtectActivity";
		                }           
		                SystemUtils.goSystemSetting(SettingActivity2.this, "com.huawei.systemmanager", cls);
		            }
					break;
				default:
					break;
				}
			}
		});

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// onDestroy removes the handler again after finish.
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
	 * Message given by resource id. OK only closes the dialog.
	 */
	private void alertDialog(int titleId, int messageId, int positive) {

		new AlertDialog.Builder(this).setTitle(titleId).setMessage(messageId)
				.setPositiveButton(positive, null).show();
	}

	/**
	 * Message given as text. The dialog is non-cancellable and OK returns to LoginActivity.
	 */
	private void alertDialog(int titleId, String message, int OkTextId) {

		new AlertDialog.Builder(this).setTitle(titleId).setMessage(message)
				.setCancelable(false)
				.setPositiveButton(OkTextId, new OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						Intent intent = new Intent(SettingActivity2.this,
								LoginActivity.class);
						startActivity(intent);
						if (!SettingActivity2.this.isFinishing()) {
							SettingActivity2.this.finish();
						}
					}
				}).show();
	}

	@Override
	public boolean handleMessage(Message msg) {
		try {
			JSONObject jsonObject = new JSONObject((String) msg.obj);
			LogTool.Log(Log.INFO, TAG,
					"handleMessage-->" + jsonObject.toString());
			
			int result = jsonObject.optInt("result");
			String reason = jsonObject.optString("reason");
			// Results 0, 18 and 19 always show the dialog that returns to LoginActivity.
			if (result == 0
					|| result == 18
					|| result == 19) {
				alertDialog(R.string.tip, reason, R.string.ok);
				
			} else {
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

		// Returning true stops the Handler from running its own handleMessage.
		return true;
	}

	private int emui;
    private String cls;
    private boolean isHuaWei = false;
}
