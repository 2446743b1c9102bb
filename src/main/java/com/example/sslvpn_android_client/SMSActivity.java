/*
 * Drives the SMS step of VPN login. It registers a Handler with the shared VPNServiceManager, asks
 * for the bound phone number, and reacts to JSON replies in handleMessage. The phone-number reply
 * fills in the number, creates the resend timer and clicks the get-code button, and the code reply
 * starts that timer. The confirm button sends the typed code. A successful code reply either
 * starts the VPN service, whose reply opens MainActivity, or hands over to CertificationActivity
 * with IP and Port passed on. Error replies show a dialog that leads back to LoginActivity, except
 * a wrong code, which may be retried twice.
 */
package com.example.sslvpn_android_client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.example.sslvpn_android_sdk.LogTool;
import com.example.sslvpn_android_sdk.VPNServiceManager;

import org.json.JSONObject;

public class SMSActivity extends Activity implements Callback {

	private final static String TAG = "SMSActivity";
	private TextView phoneNumber;
	private EditText verificationCode;
	private Button getCode;
	private Button confirm;
	private ImageButton back;
	public VPNServiceManager vpnServiceManager;
	private MyCountDownTimer myCountDownTimer;
	/**
	 * Static, so the handler of the most recently created SMSActivity is reachable through the
	 * class. It is registered in onCreate and removed on back, on destroy, or on handoff to
	 * certification.
	 */
	public static Handler handler;
	private String IP = null;
	private String port = null;
	private ProgressDialog progressDialog;
	/**
	 * Counts AUTH_SMS_CODE_INPUT_ERROR replies in a row and is reset to 0 by
	 * VPN_SERVICE_NO_RESOURCE or a successful code reply.
	 */
	private int authTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_sms);
		LogTool.Log(Log.INFO, TAG, "onCreate");
		Intent intent = getIntent();

		IP = intent.getStringExtra("IP");
		port = intent.getStringExtra("Port");

		vpnServiceManager = VPNServiceManager.getVpnServiceManager();
		// Calls back into handleMessage below. It is registered before requestTelephoneNumber at
		// the end of onCreate, whose reply arrives through it.
		handler = new Handler(this);
		vpnServiceManager.addHandler(handler);

		phoneNumber = findViewById(R.id.phonenumber);
		verificationCode = findViewById(R.id.edit_code);
		getCode = findViewById(R.id.getcode);
		confirm = findViewById(R.id.yes);
		back = findViewById(R.id.sms_back);
		
		// One dialog is shared by confirm and the reply branches. Confirm shows it and the replies
		// dismiss it. It is not cancelable, so it stays up until a reply arrives.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.connecting));
		progressDialog.setCancelable(false);

		getCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The answer comes back as REPLY_REQUEST_SMS_CODE. On success it starts the
				// countdown that keeps this button disabled.
				vpnServiceManager.requestSMSCode(SMSActivity.this);

			}
		});
		verificationCode.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				// Confirm is usable only while the field has text. It then gets the full colour;
				// when empty it gets the same RGB with 0x66 alpha and stops taking clicks.
				if (verificationCode.getText().toString() != null
						&& !verificationCode.getText().toString().equals("")) {
					confirm.setBackgroundColor(Color.parseColor("#4081C8"));
					confirm.setClickable(true);
				} else {
					confirm.setBackgroundColor(Color.parseColor("#664081C8"));
					confirm.setClickable(false);
				}

			}
		});
		confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The guard keeps a second tap before the reply from showing the dialog again.
				if(!progressDialog.isShowing()) {
					progressDialog.show();
				}
				// The code is trimmed, so surrounding spaces typed or pasted by the user are not
				// sent.
				vpnServiceManager.authWithSMSCode(SMSActivity.this,
						verificationCode.getText().toString().trim());

			}
		});

		// Starts unclickable because the field is empty and afterTextChanged has not run yet.
		confirm.setClickable(false);

		// Starts the flow; the reply is handled in the REPLY_REQUEST_TELPHONE_NUMBER branch.
		vpnServiceManager.requestTelephoneNumber(this);

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		vpnServiceManager.removeHandler(handler);
		if (myCountDownTimer != null) {
			myCountDownTimer.cancel();
		}
	}

	@Override
	public void onBackPressed() {

		// Replaces the default back behaviour. It detaches from the manager, stops the VPN service
		// and returns to LoginActivity.
		vpnServiceManager.removeHandler(handler);
		vpnServiceManager.stopService(this);

		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		this.finish();

	};

	/**
	 * Each message must carry a JSON string in obj. Missing fields read as 0 or "" through optInt
	 * and optString, and cast or parse failures are caught and printed. The checks are separate
	 * ifs, so a result matching several of them shows several dialogs. Returning false also lets
	 * the Handler run its own handleMessage.
	 */
	@Override
	public boolean handleMessage(Message msg) {

		try {

			JSONObject jsonObject = new JSONObject((String) msg.obj);

			LogTool.Log(Log.INFO, TAG, "handleMessage-->" + jsonObject.toString());

			int type = jsonObject.optInt("type");
			int result = jsonObject.optInt("result");
			String reason = jsonObject.optString("reason");

			if (type == VPNServiceManager.REPLY_REQUEST_TELPHONE_NUMBER) {
				// reply to the telephone number request
				if (result == VPNServiceManager.AUTHENTICATION_SUCCESS) {
					String phoneNumberString = jsonObject
							.optString("phoneNumber");
					phoneNumber.setText(phoneNumberString);
					// Example: a retryTime of 60 gives 59999 ms with 1-second ticks, so the first
					// label reads 59s.
					myCountDownTimer = new MyCountDownTimer(1000 * jsonObject.optInt("retryTime") - 1, 1000);
					// Requests the first code automatically once the number is known.
					getCode.performClick();
				}
				if (result == VPNServiceManager.AUTH_SMS_TELNUM_NULL) {
					alertDialog(R.string.tip, reason, R.string.ok);
				}
				if (result == VPNServiceManager.NETWORK_CONNECTION_ERROR) {
					alertDialog(R.string.tip, reason, R.string.ok);
				}
				// Any result from 0 through 25 also shows its reason, and its OK returns to login.
				if (result <= 25
						&& result >= 0) {
					alertDialog(R.string.tip, reason, R.string.ok);
				}
			} else if (type == VPNServiceManager.REPLY_REQUEST_SMS_CODE) {
				// reply to the SMS code request
				if (result == VPNServiceManager.AUTHENTICATION_SUCCESS) {
					// The timer was created by the telephone-number branch, which itself triggers
					// this request through getCode.performClick.
					myCountDownTimer.start();
				}
				if (result == VPNServiceManager.AUTH_SMS_CODE_REQUEST_FAIL) {
					alertDialog(R.string.tip, reason, R.string.ok);
				}
				if (result == VPNServiceManager.NETWORK_CONNECTION_ERROR) {
					alertDialog(R.string.tip, reason, R.string.ok);
				}
				if (result == VPNServiceManager.AUTH_FAILED) {
					alertDialog(R.string.tip, reason, R.string.ok);
				}
				if (result <= 25
						&& result >= 0) {
					alertDialog(R.string.tip, reason, R.string.ok);
				}

			} else if (type == VPNServiceManager.REPLY_SEND_SMS_CODE) {
				// reply to the SMS code authentication; 23 has its own block below
				if(result <= 25
						&& result >= 0 && result != VPNServiceManager.VPN_SERVICE_NO_RESOURCE) {
					// The progress dialog is dismissed before each alert so the alert is not
					// hidden behind it.
					if(progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					alertDialog(R.string.tip, reason, R.string.ok);
				}
				if (result == VPNServiceManager.VPN_SERVICE_NO_RESOURCE) {
					if(progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					// After this result the miss counter starts over.
					authTime = 0;
					alertDialog(R.string.tip, reason, R.string.ok);
				}
				if (result == VPNServiceManager.AUTH_FAILED) {
					alertDialog(R.string.tip, reason, R.string.ok);
				}
				if (result == VPNServiceManager.AUTH_SMS_CODE_INPUT_ERROR) {
					if(progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					// Earlier misses use retryDialog, which keeps this screen open for another
					// try. The third miss stops the service and sends the user back to login.
					authTime++;
					// Example: misses 1 and 2 show retryDialog; the third makes authTime 3 and
					// ends the attempt.
					if(authTime >= 3 ) {
						vpnServiceManager.stopService(this);
						// Like every alertDialog here, its OK closes this screen and opens
						// LoginActivity.
						alertDialog(R.string.tip, getString(R.string.Send_verification_code_three_times), R.string.ok);
					} else {
						retryDialog(R.string.tip, reason, R.string.ok);
					}
					
				}
				if (result == VPNServiceManager.NETWORK_CONNECTION_ERROR) {
					if(progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					alertDialog(R.string.tip, reason, R.string.ok);
				}
				if (result == VPNServiceManager.AUTHENTICATION_SUCCESS) {

					authTime = 0;
					
					int nextAuthentication = jsonObject
							.optInt("nextAuthentication");

					if (nextAuthentication == VPNServiceManager.AUTHENTICATION_FINISH) {
						// The progress dialog stays up; the REPLY_START_VPN_SERVICE branch
						// dismisses it.
						vpnServiceManager.startVPNService(this);
					}
					if (nextAuthentication == VPNServiceManager.NEXT_AUTHENTICATION_CERTIFICATION) {
						if(progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						Intent intent = new Intent(this,
								CertificationActivity.class);
						intent.putExtra("IP", IP);
						intent.putExtra("Port", port);
						startActivity(intent);
						// Detached before finishing so later manager replies no longer reach this
						// screen.
						vpnServiceManager.removeHandler(handler);
						this.finish();
					}
				}

			}else if (type == VPNServiceManager.REPLY_START_VPN_SERVICE) {
				// VPN service state
				if(progressDialog.isShowing()) {
					// Dismissed for every VPN start reply, whether it succeeded or failed.
					progressDialog.dismiss();
				}
				if(result == VPNServiceManager.VPN_SERVICE_CONNECT_SUCCESS) {
					
					Intent intent = new Intent(SMSActivity.this,
							MainActivity.class);
					startActivity(intent);
					this.finish();
				}else if (result == VPNServiceManager.VPN_SERVICE_GET_IP_RES_FAILED ||
						result == VPNServiceManager.VPN_SERVICE_GET_TAP_INFO_FAILED ||
						result == VPNServiceManager.VPN_SERVICE_GET_SA_FAILED){
					alertDialog(R.string.tip, reason, R.string.ok);
				}else if (result == VPNServiceManager.VPN_SERVICE_CONNECT_IOERROR  || 
						result == VPNServiceManager.VPN_SERVICE_RESTART_SYSTEM){
					alertDialog(R.string.tip, reason, R.string.ok);
				}

				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Not cancelable, so the user must press OK. OK finishes this activity if it is not already
	 * finishing and starts LoginActivity.
	 */
	private void alertDialog(int titleId, String message, int positiveId) {

		new AlertDialog.Builder(this)
				.setTitle(titleId)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(positiveId, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(!SMSActivity.this.isFinishing()) {
							SMSActivity.this.finish();
						}
						Intent intent = new Intent(SMSActivity.this, LoginActivity.class);
						startActivity(intent);

					}
				}).show();
	}

	/**
	 * Cancelable, and with no listener OK only closes the dialog. This screen and its code field
	 * stay open for another attempt.
	 */
	private void retryDialog(int titleId, String message, int positiveId) {

		new AlertDialog.Builder(this).setTitle(titleId).setMessage(message)
				.setPositiveButton(positiveId, null).show();
	}

	/**
	 * Controls the resend button. During the countdown it is disabled and shows the seconds left;
	 * on finish its label and clickability are restored.
	 */
	private class MyCountDownTimer extends CountDownTimer {

		public MyCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);

		}

		@Override
		public void onFinish() {
			getCode.setText(getString(R.string.Get_verification_code));
			getCode.setClickable(true);

		}

		@Override
		public void onTick(long millisUntilFinished) {
			getCode.setClickable(false);
			// Integer division truncates, e.g. 59999 ms shows 59s.
			getCode.setText(getString(R.string.Get_verification_code_again)+"(" + millisUntilFinished / 1000
					+ "s)");

		}

	}
}
