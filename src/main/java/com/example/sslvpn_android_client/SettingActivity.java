/*
 * Shows a one-item settings list whose entry uploads the app log and crash log to the gateway. A
 * click reads the ip and port extras. Without both, the screen just closes; otherwise an
 * UploadLogTask sends both files in the background to an HTTPS URL built from them. The task shows
 * a blocking progress dialog and toasts the outcome. It deletes the local files only on success
 * and closes the screen either way.
 */
package com.example.sslvpn_android_client;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.example.sslvpn_android_sdk.LogTool;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.callatec.sslvpn.util.HttpsUtil;

public class SettingActivity extends Activity {

	private final static String TAG = "SettingActivity";
	private ListView settingList;
	private List<Map<String, String>> data;
	private Map<String,String> map;
	private SimpleAdapter adapter;
	private VPNApplication application;
	private Intent intent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		Log.e(TAG, "onCreate: ");
		application = (VPNApplication) getApplication();
		intent = getIntent();
		Log.e(TAG, "11111");
		settingList = findViewById(R.id.lv_setting);
		Log.e(TAG, "22222");
		data = new ArrayList<Map<String, String>>();
		map = new HashMap<String, String>();
		map.put("title", getString(R.string.upload_log));
		data.add(map);
		Log.e(TAG, "33333");
		// Binds each map's "title" to item_setting_title. The list holds a single map, so the
		// click handler ignores position.
		adapter = new SimpleAdapter(getApplicationContext(), data, R.layout.item_setting, 
									new String[]{"title"}, new int[]{R.id.item_setting_title});
		Log.e(TAG, "44444");
		settingList.setAdapter(adapter);
		Log.e(TAG, "55555");
		settingList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// The keys are lowercase "ip" and "port", unlike the "IP" and "Port" extras read
				// by SMSActivity.
				String ip = intent.getStringExtra("ip");
				String port = intent.getStringExtra("port");
				if (ip==null||ip.isEmpty()||port==null||port.isEmpty()) {
					finish();
				}else{
					String url = String.format("https://%s:%s/virtualRequest/SSLVPN_UPLOAD_LOG",
							ip,port);
					new UploadLogTask().execute(url);
				}



			}
		});
	}
	
	/**
	 * Returns 0 when both uploads complete and 1 when any step throws.
	 */
	class UploadLogTask extends AsyncTask<String, Integer, Integer> {

		private ProgressDialog progressDialog;
		private StringBuffer appLogFilePath=null;
		private StringBuffer appCrashLogPath=null;
		
		/**
		 * The dialog is created here on the UI thread and configured and shown in onPreExecute.
		 */
		UploadLogTask () {
			progressDialog = new ProgressDialog(SettingActivity.this);
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			
			Integer ret = 0;
			appLogFilePath = application.getAppLogFilePath();
			appCrashLogPath = application.getAppCrashLogPath();
			String url = params[0];
			
			HttpsUtil util = new HttpsUtil();
			
			try {
				// The uploads run one after the other, so if the app log upload throws, the crash
				// log is not sent. A null path also throws inside the try and yields 1.
				util.uploadFile(url, appLogFilePath.toString());
				util.uploadFile(url, appCrashLogPath.toString());
			} catch (Exception e) {
				LogTool.printStackTrace(e);
				ret = 1;
			}
			return ret;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			progressDialog.dismiss();
			
			if (result == 0) {
				Toast.makeText(SettingActivity.this, getString(R.string.upload_log_success), Toast.LENGTH_SHORT).show();
				// Files are removed only after both uploads returned, so a failure leaves them in
				// place for another try.
				File fileAppLog = new File(appLogFilePath.toString());
				fileAppLog.delete();
				File fileApCrashLog = new File(appCrashLogPath.toString());
				fileApCrashLog.delete();
			}else{
				Toast.makeText(SettingActivity.this, getString(R.string.upload_log_failed), Toast.LENGTH_SHORT).show();
			}
			
			// The screen closes on success and failure alike, so each upload needs a fresh visit.
			finish();
		}
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getString(R.string.uploading_log));
			progressDialog.show();
		}
	}
	
}
