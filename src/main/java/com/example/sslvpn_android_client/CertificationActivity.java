/*
 * Lets the user pick a certificate file and type its password, then asks the shared
 * VPNServiceManager to authenticate against the IP and port handed over by the previous screen.
 * The chosen path is saved in this activity's private preferences and restored on the next start.
 * The confirm button is enabled only while both a path and a non-empty password are present.
 * Results come back as JSON strings on a Handler registered with the manager in onCreate and
 * removed in onDestroy. handleMessage turns successful authentication into a VPN service start, a
 * successful connection into MainActivity, and failures into dialogs that lead back to
 * LoginActivity.
 */
package com.example.sslvpn_android_client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.example.sslvpn_android_sdk.LogTool;
import com.example.sslvpn_android_sdk.VPNServiceManager;

import org.json.JSONObject;

/**
 * 证书认证界面
 */
public class CertificationActivity extends Activity implements Handler.Callback {
	/**
	 * Request code checked in onActivityResult, so only results from the certificate chooser are
	 * handled.
	 */
	private final int FILE_SELECT_CODE = 1;
	/**
	 * True while the path field holds a non-empty path; together with a non-empty password it
	 * gates the confirm button.
	 */
	private boolean haveCertification = false;
	private String IP = null;
	private String port = null;
	private EditText certification;
	private EditText certificate_password;
	private Button confirm;
	private ImageButton back;
	/**
	 * Static and replaced on every onCreate, so it always refers to the handler of the most
	 * recently created instance; the manager posts authentication and connection results through
	 * it.
	 */
	public static Handler handler;
	public VPNServiceManager vpnServiceManager;
	private ProgressDialog progressDialog;
	private static final String TAG = "CertificationActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cer);
		Intent intent = getIntent();
		IP = intent.getStringExtra("IP"); // 取出上一个activity传过来的IP
		port = intent.getStringExtra("Port"); // 取出上一个activity传过来的port
		// 初始化VPNServiceManager
		vpnServiceManager = VPNServiceManager.getVpnServiceManager();
		// 初始化用于证书登录的handler
		handler = new Handler(this);
		// Registration has to come before any authentication call so that replies reach
		// handleMessage.
		vpnServiceManager.addHandler(handler);
		// 初始化进度框
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.connecting));
		// Not cancelable, so the user cannot act while authentication runs; handleMessage
		// dismisses it on every reply.
		progressDialog.setCancelable(false);
		certification = findViewById(R.id.certificate_path1);
		certificate_password = findViewById(R.id.certificate_password1);
		back = findViewById(R.id.cer_back);
		confirm = findViewById(R.id.yes_cer);

		certificate_password.setCursorVisible(false);
		// 是否有缓存
		SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
		// An empty default means no path was cached, so haveCertification stays false and the
		// button stays disabled.
		String certificatePath = sharedPref.getString("CERTIFICATEPATH", "");
		if (!certificatePath.equals(""))
			haveCertification = true;
		certification.setText(certificatePath);

		// 添加证书
		certification.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
				// 取消X509证书类型的过滤
				getContentIntent.setType("*/*");
				// CATEGORY_OPENABLE limits the chooser to content that can be opened as a stream.
				getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
				try {
					// 添加证书对话框的标题
					String title = getString(R.string.select_certificate);
					startActivityForResult(
							Intent.createChooser(getContentIntent, title),
							FILE_SELECT_CODE);
				} catch (ActivityNotFoundException ex) {
					// Reached when no installed app can handle the chooser intent.
					Toast.makeText(CertificationActivity.this,
							"Please install a File Manager.", Toast.LENGTH_SHORT).show();
				}

			}
		});

		// 输入证书密码
		certificate_password.setOnClickListener(new OnClickListener() {

			// The cursor is hidden in onCreate and shown only after the first tap on the field.
			public void onClick(View v) {
				certificate_password.setCursorVisible(true);
			}
		});

		
		certificate_password.addTextChangedListener(new TextWatcher() {

			public void beforeTextChanged(CharSequence s, int start, int count,int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before,int count) {

			}

			// Recomputes the button state after every edit. The full color plus clickable means
			// ready; the same RGB with a 0x66 alpha prefix draws it faded and disabled. Example:
			// with a cached path, typing one character enables the button and deleting it disables
			// it again.
			public void afterTextChanged(Editable s) {
				if ((haveCertification && (certificate_password.getText()
						.toString() != null && !certificate_password.getText()
						.toString().equals("")))) {
					confirm.setBackgroundColor(Color.parseColor("#4081C8"));
					confirm.setClickable(true);
				} else {
					confirm.setBackgroundColor(Color.parseColor("#664081C8"));
					confirm.setClickable(false);
				}

			}
		});
		// 确定
		confirm.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				// 缓存证书路径
				String certificatePath = certification.getText().toString();
				String certificatePassword = certificate_password.getText()
						.toString();
				SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putString("CERTIFICATEPATH", certificatePath);
				// commit writes synchronously, so the path is stored before the authentication
				// request starts.
				editor.commit();
				if (!progressDialog.isShowing())
					progressDialog.show();
				// Nothing is returned here; the outcome arrives later as a JSON message in
				// handleMessage.
				vpnServiceManager.authWithCertificationPath(
						CertificationActivity.this, IP, port, certificatePath,
						certificatePassword, false);
			}
		});
		// 确定按钮默认不可点击
		confirm.setClickable(false);
		// 返回
		back.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				onBackPressed();

			}
		});
	}

	/**
	 * Only a successful chooser result is processed; a cancelled pick leaves the previous path and
	 * button state as they were. A URI that cannot be resolved gives an empty path, which clears
	 * haveCertification, shows an error on the field and disables the button.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == FILE_SELECT_CODE) {
			if (resultCode == RESULT_OK) {
				Uri uri = data.getData();
				String path = getPath(this, uri);
				certification.setText(path);
				haveCertification = !path.equals("");
				if (!haveCertification) {
					certification.setError(getString(R.string.error_certificate_unreadable));
				}
				if (haveCertification
						&& (certificate_password.getText().toString() != null && !certificate_password
								.getText().toString().equals(""))) {

					confirm.setBackgroundColor(Color.parseColor("#4081C8"));
					confirm.setClickable(true);
				} else {
					confirm.setBackgroundColor(Color.parseColor("#664081C8"));
					confirm.setClickable(false);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Stops the VPN service first, so leaving this screen abandons any attempt in progress; it
		// then starts LoginActivity explicitly and finishes rather than relying on the back stack.
		vpnServiceManager.stopService(CertificationActivity.this);
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		this.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the handler so the manager no longer posts to this destroyed activity.
		vpnServiceManager.removeHandler(handler);
	}

	/**
	 * 获取文件的路径
	 * @param context 
	 * @param uri
	 * @return 返回文件路径的字符串
	 */
	public String getPath(final Context context, final Uri uri) {

		// Content URIs are queried for the MediaStore DATA column, file URIs return their own
		// path, and any other scheme gives an empty string. Any failure in the query, such as a
		// null cursor or a missing column, is caught and also gives an empty string, which the
		// caller treats as unreadable.
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			String result = "";
			Cursor cursor = null;
			try {
				final String[] projection = new String[] { MediaStore.Files.FileColumns.DATA };
				cursor = context.getContentResolver().query(uri,
						projection, null, null, null);
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
				// An empty result set leaves result as the empty string.
				if (cursor.moveToFirst()) {
					result = cursor.getString(column_index);
				}
			} catch (Exception e) {
				// 无法读取文件的路径
				result = "";
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return result;

		} else if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		return "";
	}

	/**
	 * 提示对话框
	 * 
	 * @param title
	 *            对话框标题
	 * @param msg
	 *            对话框信息
	 * @param ok
	 *            确定按钮文字
	 */
	private void alertDialog(int title, String msg, int ok) {
		// Plain notice: OK only dismisses it, and the user stays on this screen to retry.
		new AlertDialog.Builder(this).setTitle(title).setMessage(msg)
				.setPositiveButton(ok, null).show();
	}

	/**
	 * 单击OK跳转到登录界面
	 * 
	 * @param title
	 *            对话框标题
	 * @param msg
	 *            对话框信息
	 * @param ok
	 *            确定按钮文字
	 */
	private void backToLoginDialog(int title, String msg, int ok) {

		// Not cancelable, so the user must press OK, which stops the VPN service and returns to
		// LoginActivity. The isFinishing check avoids finishing an activity that is already
		// closing.
		new AlertDialog.Builder(this).setTitle(title).setMessage(msg)
				.setCancelable(false)
				.setPositiveButton(ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						vpnServiceManager.stopService(CertificationActivity.this);
						Intent intent = new Intent(CertificationActivity.this,
								LoginActivity.class);
						startActivity(intent);
						if (!CertificationActivity.this.isFinishing()) {
							CertificationActivity.this.finish();
						}
					}
				}).show();
	}

	/**
	 * 处理handler发过来的消息
	 */
	public boolean handleMessage(Message msg) {

		JSONObject jsonObject;
		try {
			// The progress dialog is dismissed on every reply, including replies that then fail to
			// parse.
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			// msg.obj must be a JSON string with an integer result and a reason text. A missing
			// result reads as 0 through optInt. A non-string obj or malformed JSON is caught below
			// and only printed.
			jsonObject = new JSONObject((String) msg.obj);
			LogTool.Log(Log.INFO, TAG, "handleMessage-->" + jsonObject.toString());
			int resultCode = jsonObject.optInt("result");
			String reason = jsonObject.optString("reason");
			switch (resultCode) {
			// Every failure that needs a fresh login goes through backToLoginDialog; unknown codes
			// fall to the default plain dialog, which keeps the user here.
			case VPNServiceManager.VPN_SERVICE_LOGIN_AGAIN:
				backToLoginDialog(R.string.tip,reason, R.string.ok);
				break;
			case VPNServiceManager.AUTHENTICATION_SUCCESS:
				// Authentication is only the first stage: starting the service leads to a later
				// CONNECT_SUCCESS or error message on this same handler.
				vpnServiceManager.startVPNService(CertificationActivity.this);
				break;
			case VPNServiceManager.VPN_SERVICE_CONNECT_SUCCESS:
				// Once connected, hand over to MainActivity and remove this screen from the back
				// stack.
				startActivity(new Intent(this, MainActivity.class));
				CertificationActivity.this.finish();
				break;
			case VPNServiceManager.VPN_SERVICE_CONNECT_IOERROR:
				backToLoginDialog(R.string.tip,reason, R.string.ok);
				break;
			case VPNServiceManager.VPN_SERVICE_RESTART_SYSTEM:
				backToLoginDialog(R.string.tip,reason, R.string.ok);
				break;
			case VPNServiceManager.VPN_SERVICE_GET_TAP_INFO_FAILED:
				backToLoginDialog(R.string.tip,reason,R.string.ok);
				break;
			case VPNServiceManager.VPN_SERVICE_GET_IP_RES_FAILED:
				backToLoginDialog(R.string.tip,reason, R.string.ok);
				break;
			case VPNServiceManager.VPN_SERVICE_GET_SA_FAILED:
				backToLoginDialog(R.string.tip,reason, R.string.ok);
				break;
			default:
				alertDialog(R.string.tip,reason, R.string.ok);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returning false lets the Handler also run its own handleMessage, which is the empty
		// default for a plain Handler.
		return false;
	}
}
