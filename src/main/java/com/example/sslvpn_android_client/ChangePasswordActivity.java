/*
 * Changes the user's password through the shared VPNServiceManager and reports each outcome in a
 * dialog. onCreate registers a static Handler with the manager. When the launching intent marks
 * this as a first-time change, onCreate also fetches the user's info over HTTP on a background
 * thread, using the manager's host and session cookie, and stores the parsed result in the
 * manager. The OK button checks that the new password and its confirmation match before sending
 * the request. Replies arrive as message codes in handleMessage, where success stops the service
 * and restarts at LoginActivity in a fresh task.
 */
package com.example.sslvpn_android_client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.example.sslvpn_android_sdk.LogTool;
import com.example.sslvpn_android_sdk.UserInfo;
import com.example.sslvpn_android_sdk.VPNServiceManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class ChangePasswordActivity extends Activity implements
		Handler.Callback {
	private static final String TAG = "ChangePasswordActivity";
	/**
	 * 连接超时时长，30秒
	 */
	private static final int CONN_TIMEOUT_COUNT = 30000;

	/**
	 * 用户信息
	 */
	public static final String urlUserInfo = "/sslvpn/action/UserInfo";

	private String oldPassword;
	private String newPassword;
	private String confirmPassword;
	private EditText oldPasswordView;
	private EditText newPasswordView;
	private EditText confirmPasswordView;
	private Button okButton;
	private Button cancelButton;
	public static Handler handler;
	VPNServiceManager vpnServiceManager;
	/**
	 * Read from the CHANGEPASSWORD_TYPE extra, defaulting to 0; it is passed to changePassword and
	 * decides whether user info is fetched first.
	 */
	private int changePasswordType;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		setTitle(getString(R.string.change_password));
		handler = new Handler(this);
		vpnServiceManager = VPNServiceManager.getVpnServiceManager();
		vpnServiceManager.addHandler(handler);
		changePasswordType = getIntent().getIntExtra("CHANGEPASSWORDTYPE",0);

		oldPasswordView = findViewById(R.id.oldpassword);
		newPasswordView = findViewById(R.id.newpassword);
		confirmPasswordView = findViewById(R.id.confirmpassword);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.connecting));
		progressDialog.setCancelable(false);
		
		okButton = findViewById(R.id.change_password_ok);
		// Network I/O must stay off the main thread, so the fetch runs on a new thread; its result
		// goes to the manager, not to the UI.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				if (changePasswordType == VPNServiceManager.VPN_SERVICE_CHANGEPASSWORD_TYPE_FIRST) 
					getUserInfo();
			}
		}).start();
		
		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				oldPassword = oldPasswordView.getText().toString();
				newPassword = newPasswordView.getText().toString();
				confirmPassword = confirmPasswordView.getText().toString();
				// Only exact equality is checked here; empty, weak or invalid passwords are left
				// to the manager, and its reply codes are shown in handleMessage.
				if (newPassword != null && confirmPassword != null
						&& newPassword.equals(confirmPassword)) {
					LogTool.Log(Log.INFO, TAG, "onClick()");
					// This activity's handler is the reply target; the progress dialog shown next
					// is dismissed by the first message handled.
					vpnServiceManager.changePassword(ChangePasswordActivity.this, oldPassword, newPassword,
							changePasswordType,handler);
					progressDialog.show();
				} else {
					alertDialog(R.string.tip, R.string.password_not_consistent,
							R.string.ok);
				}
			}
		});

		cancelButton = findViewById(R.id.change_password_cancel);
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel only closes this screen without contacting the service.
				if (!ChangePasswordActivity.this.isFinishing())
					ChangePasswordActivity.this.finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		vpnServiceManager.removeHandler(handler);
	}

	/**
	 * 向一个地址发送请求
	 * 
	 * @param resPath
	 *            请求地址
	 * @return 服务器返回的信息
	 */
	private InputStream getConnInfo(String resPath) {
		// Returns a buffered stream only for HTTP 200 when the status message is not login_again.
		// Any other response disconnects and returns null, as do malformed URLs and I/O errors, so
		// callers treat null as a connection failure. The manager's session value is sent as a
		// cookie.
		HttpURLConnection httpConn;
		try {
			LogTool.Log(Log.INFO, TAG, VPNServiceManager.host + resPath);
			httpConn = (HttpURLConnection) new URL(VPNServiceManager.host
					+ resPath).openConnection();
			httpConn.setConnectTimeout(CONN_TIMEOUT_COUNT);
			httpConn.setReadTimeout(CONN_TIMEOUT_COUNT);
			httpConn.setRequestProperty("Cookie", "Dptech_SSLID="
					+ VPNServiceManager.session);
			// getResponseCode sends the request and blocks until a reply or timeout, which is why
			// this runs off the main thread.
			int responseCode = httpConn.getResponseCode();
			String responseMessage = httpConn.getResponseMessage();
			LogTool.Log(Log.INFO, TAG, responseCode + " " + responseMessage);
			if (responseCode == HttpURLConnection.HTTP_OK
					&& !responseMessage.equals("login_again")) {
				// The connection stays open for the caller to read; closing the stream is the
				// caller's job, as parseUserInfoByJson does.
				return new BufferedInputStream(httpConn.getInputStream());
			}
			httpConn.disconnect();
		} catch (MalformedURLException e) {
			LogTool.Log(Log.ERROR, TAG, "getConnInfo MalformedURLException "
					+ e.toString());
			return null;
		} catch (IOException e) {
			LogTool.Log(Log.ERROR, TAG, "getConnInfo IOException "
					+ e.toString());
			return null;
		}
		return null;
	}
	/**
	 * Runs on the background thread from onCreate. On a null stream it posts CONNECT_IOERROR, and
	 * handleMessage shows an I/O error dialog on the main thread. A parse failure still stores
	 * null in the manager.
	 */
	private UserInfo getUserInfo(){
		UserInfo userInfo;
		InputStream inputStream = getConnInfo(urlUserInfo);
		if (inputStream == null) {
			handler.sendEmptyMessage(VPNServiceManager.VPN_SERVICE_CONNECT_IOERROR);
			return null;
		}
		else 
			userInfo = parseUserInfoByJson(inputStream);
		System.out.println("userInfo===" + userInfo);
		vpnServiceManager.setUserInfo(userInfo);
		return userInfo;
	}
	/**
	 * 解析服务器返回的JSON格式用户信息
	 * 
	 * @param inputStream
	 *            JSON数据流
	 * @return UserInfo类型, 解析失败时为null
	 */
	private UserInfo parseUserInfoByJson(InputStream inputStream) {
		UserInfo userInfo = null;
		BufferedReader bufferedReader = null;
		try {
			StringBuffer output = new StringBuffer();
			bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			String line = null;
			// Each line is prefixed with a newline, so the text starts with one; JSONObject skips
			// that leading whitespace.
			while ((line = bufferedReader.readLine()) != null)
				output.append("\n").append(line);
			JSONObject jsonObject = new JSONObject(output.toString());
			// optString and optInt give an empty string and 0 for missing keys, so a partial reply
			// still yields a UserInfo; only unparsable text gives null.
			userInfo = new UserInfo();
			userInfo.setUsername(jsonObject.optString("UserName"));
			userInfo.setGroup_name(jsonObject.optString("GroupName"));
			userInfo.setEn_chpwd(jsonObject.optInt("EnableChangePassword"));
			userInfo.setPassword_level(jsonObject.optInt("PassWordLevel"));
		} catch (Exception e) {
			LogTool.printStackTrace(e);
			userInfo = null;
		} finally {
			try {
				// Both the stream and the reader wrapping it are closed; an error while closing is
				// only logged.
				if (inputStream != null) 
					inputStream.close();
				if (bufferedReader != null)
					bufferedReader.close();
			} catch (IOException e) {
				LogTool.printStackTrace(e);
			}
		}
		return userInfo;
	}
	/**
	 * 单击OK弹出窗口
	 * 
	 * @param title
	 *            对话框标题
	 * @param msg
	 *            对话框信息
	 * @param ok
	 *            单击ok
	 */
	private void alertDialog(int title, int msg, int ok) {
		// Unlike the certificate screen's version, the message here is a string resource id, and
		// OK only dismisses the dialog.
		new AlertDialog.Builder(this).setTitle(title).setMessage(msg)
				.setPositiveButton(ok, null).show();
	}

	public boolean handleMessage(Message msg) {
		// Dismissed for every code, including the I/O error posted by the background fetch when no
		// dialog is showing.
		progressDialog.dismiss();
		switch (msg.what) {
		// The service connection closed, so this screen simply closes.
		case VPNServiceManager.VPN_SERVICE_CONNECT_CLOSED:
			if (!isFinishing())
				finish();
			break;
		case VPNServiceManager.VPN_SERVICE_CONNECT_IOERROR:
			alertDialog(R.string.tip, R.string.connect_ioerror, R.string.ok);
			break;
		case VPNServiceManager.VPN_SERVICE_CHANGEPASSWORD_SUCCESS:
			new AlertDialog.Builder(this)
			.setTitle(R.string.tip)
			.setMessage(R.string.change_password_success)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// On success the service stops and LoginActivity starts with NEW_TASK and
					// CLEAR_TASK, which clears the existing task so no earlier screen remains
					// behind the login screen.
					if (!ChangePasswordActivity.this.isFinishing()) {
						ChangePasswordActivity.this.finish();
						vpnServiceManager.stopService(getApplicationContext());
						Intent intent = new Intent(ChangePasswordActivity.this, LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
					}
				}
			}).show();
			break;
		case VPNServiceManager.VPN_SERVICE_CHANGEPASSWORD_FAIL:
			alertDialog(R.string.tip, R.string.change_password_fail, R.string.ok);
			break;
		case VPNServiceManager.VPN_SERVICE_CHANGEPASSWORD_NOT_NULL:
			alertDialog(R.string.tip, R.string.password_not_null, R.string.ok);
			break;
		case VPNServiceManager.VPN_SERVICE_CHANGEPASSWORD_ILLEGAL_CHARACTERS:
			alertDialog(R.string.tip, R.string.password_illegal_characters, R.string.ok);
			break;
		case VPNServiceManager.VPN_SERVICE_CHANGEPASSWORD_DISABLE_CHPWD:
			alertDialog(R.string.tip, R.string.change_password_disable_chpwd, R.string.ok);
			break;
		case VPNServiceManager.VPN_SERVICE_CHANGEPASSWORD_UNMODIFIED:
			alertDialog(R.string.tip, R.string.password_unmodified, R.string.ok);
			break;	
		// Each password-rule code maps to its own request string; unknown codes fall to default
		// and show nothing.
		case VPNServiceManager.VPN_SERVICE_CHANGEPASSWORD_NOT_STRENGTH:
			alertDialog(R.string.tip, R.string.new_password_request_1, R.string.ok);
			break;	
		case VPNServiceManager.VPN_SERVICE_CHANGEPASSWORD_CONTAIN_USERNAME:
			alertDialog(R.string.tip, R.string.new_password_request_2, R.string.ok);
			break;	
		case VPNServiceManager.VPN_SERVICE_CHANGEPASSWORD_TOO_LONG:
			alertDialog(R.string.tip, R.string.new_password_request_3, R.string.ok);
			break;	
		case VPNServiceManager.VPN_SERVICE_CHANGEPASSWORD_TOO_SHORT:
			alertDialog(R.string.tip, R.string.new_password_request_4, R.string.ok);
			break;
		default:
			break;
		}
		// Returning true marks the message handled, so the Handler's own handleMessage is not
		// called.
		return true;
	}
}
