/*
 * Drives the VPN login screen: it restores saved addresses and credentials into the form, checks
 * them on sign-in, and then runs a background HTTPS check of the server's update JSON before it
 * authenticates. The login button saves preferences, calls attemptLogin to split the address into
 * mIP and mPort, and starts updateRunnable, which posts NOT_NEED_UPDATE, NEED_UPDATE or
 * VPN_SERVICE_CONNECT_IOERROR to the static handler. handleMessage reacts on the main thread. For
 * NOT_NEED_UPDATE it obtains VpnService consent, and onActivityResult then calls the account or
 * certificate auth chosen by flagLocalOrCertificate. JSON replies carried in msg.obj route the
 * user to the SMS, certificate, password-change or main screens, while NEED_UPDATE offers a
 * download through DownloadTask followed by an install intent. Storage permission is checked in
 * onStart, and once it is granted setRunInBackground shows a one-time prompt to open a system
 * settings page.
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
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.example.sslvpn_android_sdk.LogTool;
import com.example.sslvpn_android_sdk.VPNServiceManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import net.callatec.sslvpn.Utils.HttpUtils;
import net.callatec.sslvpn.Utils.SystemUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener, Handler.Callback, CompoundButton.OnCheckedChangeListener {

    private static final String TAG = "LoginActivity";
    /**
     * Request code for the VpnService consent screen; onActivityResult tells it apart from
     * FILE_SELECT_CODE by value.
     */
    private final int REQUEST_ACCESS = 0;
    /**
     * Request code for the certificate file chooser opened from the certificate path field.
     */
    private final int FILE_SELECT_CODE = 1;

    /**
     * Set in onCreate from VPNServiceManager.getVpnServiceManager(); used for the
     * addHandler/removeHandler calls and for every auth and start call.
     */
    public VPNServiceManager vpnServiceManager;
    /**
     * Created in onCreate with this activity as its callback, so every message lands in
     * handleMessage on the main thread, including those posted from updateRunnable's worker
     * thread. The field is static, so a newer LoginActivity instance overwrites it.
     */
    public static Handler handler;
    private EditText mIPView;
    private EditText mUserNameView;
    private EditText mPasswordView;
    private EditText mCertificatePathView;
    private EditText mCertificatePasswordView;
    /**
     * Host and port strings filled by attemptLogin or the settings button; the port stays textual
     * and is parsed to int only for account auth in onActivityResult.
     */
    private String mIP;
    private String mPort;
    private String mUserName;
    private String mPassword;
    private String mCertificatePath;
    private String mCertificatePassword;
    private Button bLogin;
    private CheckBox cSaveCfg;
    private TextView versionTextView;
    private ProgressDialog progressDialog;
    private RadioButton mLocal;
    private RadioButton mCertificate;
    /**
     * Preferences file holding IP, u_name, pwd, certificate_path, certificate_password,
     * is_checked, isFirstRun and a separate port key that onCreate folds into IP.
     */
    private String cfgFileName = "com.example.sslvpn_android_activity.LoginActivity";
    /**
     * True for username/password login, false for certificate login; onCheckedChanged sets it, and
     * onCreate starts it at true by checking mLocal.
     */
    private boolean flagLocalOrCertificate;

    private ImageButton settingBtn;

    private Context mContext;
    /**
     * cls and emui are written in setRunInBackground and read by its settings dialog button.
     */
    private String cls;
    private int emui;

    /**
     * Shares the value 1 with FILE_SELECT_CODE, but permission results arrive in
     * onRequestPermissionsResult and file results in onActivityResult, so the two never meet.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * What-codes of the empty messages updateRunnable posts after comparing the installed and
     * server version names.
     */
    private static final int NEED_UPDATE = 10001;
    private static final int NOT_NEED_UPDATE = 10002;
    private static String[] PERMISSIONS_STORAGE = {"android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Started on its own thread when the user is already online; it reads displayMsgIntent when it
     * runs, so onCreate must assign that intent before starting the thread.
     */
    Runnable runnable;
    private Intent displayMsgIntent;
    /**
     * Filled by updateRunnable from the server JSON; the NEED_UPDATE dialog reads its URL for the
     * download.
     */
    private Update update;
    private DownloadTask downloadtask;

    public String message;

    private MyProgressDialog mprogressDialog;
    /**
     * Kept as a field because installation() reads httputils.downloadFile after DownloadTask has
     * finished.
     */
    private HttpUtils httputils;


    /**
     * Only builds the forwarding runnable; the intent it launches is supplied later by onCreate.
     */
    public LoginActivity() {
        this.runnable = new Runnable() {
            @Override
            public void run() {
                displayMsgIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                LoginActivity.this.startActivity(displayMsgIntent);
            }
        };
    }


    /**
     * Single-button dialog whose button has no listener, so pressing it just closes the dialog;
     * the message comes from a string resource.
     */
    private void alertDialog(int title, int msgResId, int positive) {
        new AlertDialog.Builder(this)
                .setTitle(title).setMessage(msgResId)
                .setPositiveButton(positive, null).show();
    }

    /**
     * Same dialog, but with a raw String message, used for the server-supplied reason text.
     */
    private void alertDialog(int title, String message, int positive) {
        new AlertDialog.Builder(this)
                .setTitle(title).setMessage(message)
                .setPositiveButton(positive, null).show();

    }

    /**
     * Accepts only decimal integers from 1 to 65535. "443" gives true, "0" and "70000" give false,
     * and "abc" or "" throw NumberFormatException and give false.
     */
    private boolean checkPort(String portStr) {
        try {
            int port = Integer.valueOf(portStr);
            if (port < 1)
                return false;
            else if (port <= 0xFFFF)
                return true;
            else
                return false;
        } catch (NumberFormatException e) {
            return false;
        }
    }


    /**
     * Splits the address field into mIP and mPort, copies the other fields, and marks every empty
     * required field. It returns true only when nothing was flagged. Later checks overwrite
     * focusView, so a bad address takes focus ahead of any credential error.
     */
    public boolean attemptLogin() {
        String ipTrim = mIPView.getText().toString().trim();
        boolean cancel = false;
        View focusView = null;
        // Reset first so that a blank address leaves mIP null, and the emptiness check below then
        // flags the field.
        mIP = null;
        mPort = null;

        // Reset errors.
        mIPView.setError(null);
        mUserNameView.setError(null);
        mPasswordView.setError(null);
        mCertificatePathView.setError(null);
        mCertificatePasswordView.setError(null);

        try {
            if (!TextUtils.isEmpty(ipTrim)) {
                if (ipTrim.contains("https://")) {
                    ipTrim = ipTrim.substring(8, ipTrim.length());
                }
                // 0.0.0.0:443
                if (ipTrim.contains(":")) {
                    // Splits at the last colon: "host:8443" gives mIP "host" and mPort "8443",
                    // while an address without a colon gets the default port "443" below.
                    mIP = ipTrim.substring(0, ipTrim.lastIndexOf(":"));
                    mPort = ipTrim.substring(ipTrim.lastIndexOf(":") + 1,
                            ipTrim.length());

                } else {
                    mIP = ipTrim;
                    mPort = "443";
                }
            }
        } catch (Exception e) {
        }

        // Store values at the time of the login attempt.
        mUserName = mUserNameView.getText().toString();
        // Taken as typed without trimming, so leading or trailing spaces stay part of the
        // credentials.
        mPassword = mPasswordView.getText().toString();
        mCertificatePath = mCertificatePathView.getText().toString();
        mCertificatePassword = mCertificatePasswordView.getText().toString();


        // Only the fields of the selected login mode are required; the hidden mode's fields are
        // ignored.
        if (flagLocalOrCertificate) {
            if (TextUtils.isEmpty(mPassword)) {
                mPasswordView.setError(getString(R.string.error_field_required));
                focusView = mPasswordView;
                cancel = true;
            }

            if (TextUtils.isEmpty(mUserName)) {
                mUserNameView.setError(getString(R.string.error_field_required));
                focusView = mUserNameView;
                cancel = true;
            }

        } else {
            if (TextUtils.isEmpty(mCertificatePassword)) {
                mCertificatePasswordView.setError(getString(R.string.error_field_required));
                focusView = mCertificatePasswordView;
                cancel = true;
            }

            if (TextUtils.isEmpty(mCertificatePath)) {
                mCertificatePathView.setError(getString(R.string.error_field_required));
                focusView = mCertificatePathView;
                cancel = true;
            }

        }

        // The address is checked last so that its error and focus win over the credential fields.
        if (TextUtils.isEmpty(mIP)) {
            mIPView.setError(getString(R.string.error_field_required));
            focusView = mIPView;
            cancel = true;
        } else if (!TextUtils.isEmpty(mPort)) {
            if (!checkPort(mPort)) {
                mIPView.setError(getString(R.string.error_invalid_port));
                focusView = mIPView;
                cancel = true;
            }
        }


        if (cancel) {
            // focusView is non-null here, because every branch that sets cancel also sets it.
            focusView.requestFocus();
            return false;
        } else {
            return true;
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

        TableRow tpwdRow = findViewById(R.id.tableRow30);
        TableRow tUserRow = findViewById(R.id.tableRow40);

        TableRow tCpwdRow = findViewById(R.id.tableRow31);
        TableRow tCeUserRow = findViewById(R.id.tableRow41);

        if (b) {
            switch (compoundButton.getId()) {
                case R.id.local_login:
                    tpwdRow.setVisibility(View.VISIBLE);
                    tUserRow.setVisibility(View.VISIBLE);

                    tCpwdRow.setVisibility(View.GONE);
                    tCeUserRow.setVisibility(View.GONE);

                    flagLocalOrCertificate = true;
                    break;
                case R.id.certificate_login:
                    tpwdRow.setVisibility(View.GONE);
                    tUserRow.setVisibility(View.GONE);

                    tCpwdRow.setVisibility(View.VISIBLE);
                    tCeUserRow.setVisibility(View.VISIBLE);

                    flagLocalOrCertificate = false;
                    break;
                default:
            }
        }
    }


    @Override
    public boolean handleMessage(Message msg) {
        int result;
        int type;
        int nextAuthentication;
        String reason;
        try {
            if (msg.obj == null) {
                // Each empty-message code ends the current wait, so the spinner goes first; for
                // NOT_NEED_UPDATE, onActivityResult shows it again once auth starts.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (msg.what == VPNServiceManager.VPN_SERVICE_CONNECT_IOERROR) {
                    alertDialog(R.string.tip, R.string.connect_ioerror, R.string.ok);

                    return true;
                } else if (msg.what == NOT_NEED_UPDATE) {
                    // prepare returns null when consent is already held; the direct
                    // onActivityResult call then lets both paths continue through the same auth
                    // code.
                    Intent prepare = VpnService.prepare(this);
                    if (prepare != null) {
                        startActivityForResult(prepare, REQUEST_ACCESS);
                    } else {
                        onActivityResult(REQUEST_ACCESS, RESULT_OK, null);
                    }
                } else if (msg.what == NEED_UPDATE) {
                    // Authentication does not go on from this branch; choosing update starts
                    // DownloadTask with the server-supplied package URL.
                    new AlertDialog.Builder(this).setTitle(R.string.tip)
                            .setMessage(R.string.update_string)
                            .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    downloadtask = new DownloadTask();
                                    downloadtask.execute(update.getURL());
                                }
                            }).show();

                }
                return true;

            }

            // A non-null obj is assumed to be a JSON string; a cast or parse failure ends handling
            // without a dialog.
            JSONObject jsonObject = new JSONObject((String) msg.obj);

            LogTool.Log(Log.INFO, TAG, "handleMessage-->" + jsonObject.toString());
            type = jsonObject.getInt("type");
            result = jsonObject.getInt("result");
            reason = jsonObject.getString("reason");
            if (type != VPNServiceManager.REPLY_START_VPN_SERVICE) {
                // getInt throws JSONException when the key is missing, which sends control to the
                // catch below.
                nextAuthentication = jsonObject
                        .getInt("nextAuthentication");
                switch (result) {
                    case VPNServiceManager.VPN_SERVICE_KICK_USER:

                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // Offers to kick the current session through kickOutCurrentUser; Cancel
                        // just leaves the user on the login form.
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.tip)
                                .setMessage(R.string.kick_user)
                                .setPositiveButton(R.string.kick_out,new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        vpnServiceManager.kickOutCurrentUser(LoginActivity.this);
                                    }
                                })
                                .setNegativeButton(R.string.cancel,null)
                                .show();
                        return true;

                    case VPNServiceManager.AUTHENTICATION_SUCCESS:

                        // The spinner stays up while startVPNService runs; the later
                        // REPLY_START_VPN_SERVICE reply dismisses it in the else branch below.
                        if (nextAuthentication == VPNServiceManager.AUTHENTICATION_FINISH) {
                            vpnServiceManager.startVPNService(LoginActivity.this);

                        } else if (nextAuthentication == VPNServiceManager.NEXT_AUTHENTICATION_SMS) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            Intent intent = new Intent(this, SMSActivity.class);
                            // The next step needs the same server, so the parsed host and port
                            // travel as the "IP" and "Port" extras.
                            intent.putExtra("IP", mIP);
                            intent.putExtra("Port", mPort);
                            startActivity(intent);
                            // The handler is removed before finish(); onDestroy calls
                            // removeHandler again on the same handler.
                            vpnServiceManager.removeHandler(handler);
                            finish();
                        } else if (nextAuthentication == VPNServiceManager.NEXT_AUTHENTICATION_CERTIFICATION) {

                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            Intent intent = new Intent(this, CertificationActivity.class);
                            intent.putExtra("IP", mIP);
                            intent.putExtra("Port", mPort);
                            startActivity(intent);
                            vpnServiceManager.removeHandler(handler);
                            finish();
                        }
                        return true;

                    // First-login password change; this branch relies on onDestroy for
                    // removeHandler.
                    case VPNServiceManager.NEXT_AUTHENTICATION_CHANGE_PWD:
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        Intent intent = new Intent(this, ChangePasswordActivity.class);
                        intent.putExtra("CHANGEPASSWORDTYPE", VPNServiceManager.VPN_SERVICE_CHANGEPASSWORD_TYPE_FIRST);
                        startActivity(intent);
                        finish();
                        return true;

                    default:
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // Any other result shows the server's reason text as it was sent.
                        alertDialog(R.string.tip, reason, R.string.ok);
                        return true;
                }

            } else {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Success opens MainActivity and closes the login screen; each known failure code
                // maps to its own message, and unknown codes only dismiss the spinner.
                if (result == VPNServiceManager.VPN_SERVICE_CONNECT_SUCCESS) {
                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                } else if (result == VPNServiceManager.VPN_SERVICE_RESTART_SYSTEM) {
                    alertDialog(R.string.tip, R.string.restart_seytem, R.string.ok);
                } else if (result == VPNServiceManager.VPN_SERVICE_GET_TAP_INFO_FAILED) {
                    alertDialog(R.string.tip, R.string.get_tap_info_failed, R.string.ok);
                } else if (result == VPNServiceManager.VPN_SERVICE_GET_IP_RES_FAILED) {
                    alertDialog(R.string.tip, R.string.get_res_failed, R.string.ok);
                } else if (result == VPNServiceManager.VPN_SERVICE_CONNECT_IOERROR) {
                    alertDialog(R.string.tip, R.string.connect_ioerror, R.string.ok);
                } else if (result == VPNServiceManager.VPN_SERVICE_GET_SA_FAILED) {
                    alertDialog(R.string.tip, R.string.get_sa_failed, R.string.ok);
                } else if (result == VPNServiceManager.VPN_SERVICE_CON_FAIL) {
                    alertDialog(R.string.tip, R.string.con_fail, R.string.ok);
                }
                return true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Consent granted: the flag picks account auth, with the port parsed to int, or
        // certificate auth, with the port as a string and true as the last argument. The spinner
        // is shown after the call, and the isShowing guard avoids a second show.
        if (requestCode == REQUEST_ACCESS && resultCode == RESULT_OK) {
            try {

                if (flagLocalOrCertificate) {
                    vpnServiceManager.authWithAccount(LoginActivity.this, mIP,
                            Integer.parseInt(mPort), mUserName, mPassword);
                } else {
                    vpnServiceManager.authWithCertificationPath(LoginActivity.this, mIP, mPort, mCertificatePath, mCertificatePassword, true);

                }

                if (progressDialog.isShowing()) {
                    return;
                }
                progressDialog.show();
            } catch (NumberFormatException e) {
                // A port that does not parse ends up here; auth is not called and the spinner is
                // not shown.
                LogTool.Log(Log.INFO, TAG, "端口号出错");
            }

        }

        if (requestCode == FILE_SELECT_CODE && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            // getPath returns "" when the URI cannot be turned into a file path, and the field
            // then shows the unreadable-certificate error.
            String path = getPath(this, uri);
            mCertificatePathView.setText(path);
            if (path.equals("")) {
                mCertificatePathView.setError(getString(R.string.error_certificate_unreadable));
            }

        }


    }

    /**
     * Shown after the storage permission is denied and cannot be cancelled. Settings opens this
     * app's details page through SystemUtils, while exit sends the user to the home screen without
     * finishing this activity.
     */
    public void getExternalStorageSystem() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.tip).setMessage(R.string.tip_request_permissions_fail)
                .setCancelable(false)
                .setPositiveButton(R.string.action_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SystemUtils.goAppDetailsSetting(mContext, SystemUtils.KEY_SETTINGS, SystemUtils.KEY_APPLICATION_DETAILS_SETTINGS, getPackageName());
                    }
                }).setNegativeButton(R.string.exit_app, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent home = new Intent(Intent.ACTION_MAIN);
                home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                home.addCategory(Intent.CATEGORY_HOME);
                startActivity(home);
            }
        }).show();
    }

    public void getExternalStorageAuto() {
        // Explains the permission first and cannot be cancelled, so the only way on is the runtime
        // request, whose result reaches onRequestPermissionsResult.
        new AlertDialog.Builder(this).setTitle(R.string.tip).setMessage(R.string.tip_request_permissions)
                .setCancelable(false)
                .setPositiveButton(R.string.request_permissions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(LoginActivity.this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
                    }
                }).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE:
                // Only the first result is read, because PERMISSIONS_STORAGE requests a single
                // permission.
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    getExternalStorageSystem();
                } else {
                    setRunInBackground();
                }
                break;
            default:
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    /**
     * Runs for the login button. Preferences are saved before validation, so even rejected input
     * is kept; passwords are stored only when the save box is checked and are otherwise
     * overwritten with empty strings. commit() writes synchronously.
     */
    public void onClick(View v) {
        vpnServiceManager.addHandler(handler);

        SharedPreferences settings = getSharedPreferences(cfgFileName, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("IP", mIPView.getText().toString());
        editor.putString("u_name", mUserNameView.getText().toString());
        editor.putString("certificate_path", mCertificatePathView.getText().toString());
        editor.putBoolean("is_checked", cSaveCfg.isChecked());

        if (cSaveCfg.isChecked()) {
            editor.putString("pwd", mPasswordView.getText().toString());
            editor.putString("certificate_password", mCertificatePasswordView.getText().toString());

        } else {
            editor.putString("pwd", "");
            editor.putString("certificate_password", "");
        }
        editor.commit();

        if (!attemptLogin()) {
            return;
        }

        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        // The update check needs the network, so it runs off the main thread; authentication
        // starts only when it reports NOT_NEED_UPDATE back through the handler.
        new Thread(updateRunnable).start();


    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        mContext = this;
        // Sets the LogTool flag before any logging in this screen.
        LogTool.flag = true;
        update = new Update();    //升级版本
        try {
            PackageInfo pkg = this.getPackageManager().getPackageInfo(
                    this.getPackageName(), 0);
            versionTextView = findViewById(R.id.version_login);
            versionTextView
                    .setText(getString(R.string.title_activity_login)
                            + "   " + pkg.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            LogTool.printStackTrace(e);
        }

        // The handler is registered before the online check, so even the forwarding path has one
        // in place until onDestroy removes it.
        vpnServiceManager = VPNServiceManager.getVpnServiceManager();
        handler = new Handler(this);
        vpnServiceManager.addHandler(handler);

        // Already online: go straight to the main screen
        if (vpnServiceManager.isOnline()) {
            // An online session skips the form: MainActivity is launched from a separate thread
            // and this screen finishes before any view field is bound.
            displayMsgIntent = new Intent(this, MainActivity.class);
            Thread thread = new Thread(runnable, "SSLVPNDISPThread");
            thread.start();
            finish();
            return;
        }

        // Set up the login form.
        mIPView = findViewById(R.id.ip);
        mUserNameView = findViewById(R.id.username);
        mPasswordView = findViewById(R.id.password);
        mCertificatePathView = findViewById(R.id.certificate_path);
        mCertificatePasswordView = findViewById(R.id.certificate_password);

        bLogin = findViewById(R.id.sign_in_button);
        cSaveCfg = findViewById(R.id.c_save_cfg);
        settingBtn = findViewById(R.id.btn_setting);

        SharedPreferences settings = getSharedPreferences(cfgFileName, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        String ip = "";
        String user = "";
        String pwd = "";

        String certificatePath = "";
        String certificatePassword = "";

        String port = "";

        // Passwords are restored only when is_checked was saved as true; the address, user name
        // and certificate path are always restored.
        boolean isChecked = settings.getBoolean("is_checked", false);
        ip = settings.getString("IP", "");
        port = settings.getString("port", "");
        user = settings.getString("u_name", "");
        certificatePath = settings.getString("certificate_path", "");

        if (isChecked) {
            pwd = settings.getString("pwd", "");
            certificatePassword = settings.getString("certificate_password", "");

            // Merge a separately stored port into the saved address
            if (!port.equals("")) {
                String ipTrim = ip;
                if (ip.contains("https://")) {
                    ipTrim = ip.substring(8, ip.length());
                }
                // The address already carries a port, so it is left as it is.
                if (ipTrim.contains(":")) {
                } else {
                    // An empty address is not turned into a bare ":port".
                    if (!ip.equals("")) {
                        ip = ip + ":" + port;
                    }
                }
                editor.remove("port");
                editor.putString("IP", ip);
                editor.commit();

            }
        }
        mIPView.setText(ip);
        mUserNameView.setText(user);
        mPasswordView.setText(pwd);

        mCertificatePathView.setText(certificatePath);
        mCertificatePasswordView.setText(certificatePassword);

        cSaveCfg.setChecked(isChecked);

        settingBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Parses the address the same way as attemptLogin but without validation, so
                // SettingActivity may receive null ip and port extras when the field is blank.
                String ipTrim = mIPView.getText().toString().trim();
                Log.e(TAG, "onClick: " + "ip: " + ipTrim);
                mIP = null;
                mPort = null;

                if (!TextUtils.isEmpty(ipTrim)) {
                    if (ipTrim.contains("https://")) {
                        ipTrim = ipTrim.substring(8, ipTrim.length());
                    }
                    // 0.0.0.0:443
                    if (ipTrim.contains(":")) {
                        mIP = ipTrim.substring(0, ipTrim.lastIndexOf(":"));
                        mPort = ipTrim.substring(ipTrim.lastIndexOf(":") + 1,
                                ipTrim.length());

                    } else {
                        mIP = ipTrim;
                        mPort = "443";
                    }
                }

                Intent intent = new Intent();
                intent.putExtra("ip", mIP);
                intent.putExtra("port", mPort);

                intent.setClass(getApplicationContext(),
                        SettingActivity.class);
                startActivity(intent);
            }

        });
        bLogin.setOnClickListener(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.connecting));
        // Not cancelable, so the user cannot dismiss the wait; it is dismissed only by
        // handleMessage.
        progressDialog.setCancelable(false);

        mCertificatePathView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Lets the user pick any openable file through the system chooser; the chosen URI
                // comes back under FILE_SELECT_CODE.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                try {
                    String title = getString(R.string.select_certificate);
                    startActivityForResult(Intent.createChooser(intent, title), FILE_SELECT_CODE);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(LoginActivity.this, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
                }

            }

        });


        mLocal = findViewById(R.id.local_login);
        mCertificate = findViewById(R.id.certificate_login);


        // Listeners are attached before setChecked, so a state change from that call runs
        // onCheckedChanged and sets the row visibility and the login flag.
        mLocal.setOnCheckedChangeListener(this);
        mCertificate.setOnCheckedChangeListener(this);

        mLocal.setChecked(true);


    }

    protected void onDestroy() {
        // Unregisters the handler so a finished screen stops receiving replies.
        super.onDestroy();

        vpnServiceManager.removeHandler(handler);

    }

    protected void onStart() {
        // Runs each time the screen becomes visible; the isFirstRun flag in setRunInBackground
        // keeps its prompt from repeating.
        super.onStart();

        if (!checkStoragePermissions(this)) {
            getExternalStorageAuto();
        } else {
            setRunInBackground();
        }

    }

    public void setRunInBackground() {
        // isFirstRun defaults to true and is cleared before any check, so the prompt is offered at
        // most once per preferences file, even when the OS check below returns early.
        SharedPreferences settings = getSharedPreferences(cfgFileName, MODE_PRIVATE);
        boolean isFirstRun = settings.getBoolean("isFirstRun", true);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("isFirstRun", false);
        editor.commit();

        if (!isFirstRun) {
            return;
        }

        // Only when SystemUtils.getOSType() matches SystemUtils.EMUI; every other OS type gets no
        // dialog.
        if (SystemUtils.getOSType() == SystemUtils.EMUI) {
            String osVersion = SystemUtils.getOsVersion(SystemUtils.EMUI);
            // Without a version string there is no settings page to target, so nothing is shown,
            // and the first-run flag stays cleared.
            if (osVersion == null || "".equals(osVersion)) {
                return;
            }

            emui = SystemUtils.getHuaweiEmuiVersion(osVersion);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.tip).setMessage(R.string.huawei_tips)
                    .setCancelable(false)
                    .setPositiveButton(R.string.action_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Picks the settings page by the parsed version: 8 uses
                            // KEY_STARTUP_APP_CONTROL_CODE_8, 10 (above 8) uses
                            // KEY_STARTUP_APP_CONTROL_CODE_9, and 7 uses KEY_PROTECT_CODE.
                            if (emui == 8) {
                                cls = SystemUtils.KEY_STARTUP_APP_CONTROL_CODE_8;

                            } else if (emui > 8) {
                                cls = SystemUtils.KEY_STARTUP_APP_CONTROL_CODE_9;

                            } else {
                                cls = SystemUtils.KEY_PROTECT_CODE;

                            }
                            SystemUtils.goSystemSetting(LoginActivity.this, SystemUtils.KEY_HUAWEI_SYSTEMMANAGER, cls);
                        }
                    }).setNegativeButton(R.string.cancel, null).show();
        }


    }

    /**
     * Downloads the update package from the URL in params[0]. The progress callback from HttpUtils
     * is forwarded with publishProgress so the dialog updates on the UI thread, and the result
     * code decides between installing and a failure toast.
     */
    private class DownloadTask extends AsyncTask<String, Integer, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mprogressDialog = new MyProgressDialog(LoginActivity.this);
            mprogressDialog.setCancelable(false);
            mprogressDialog.setTitle(R.string.isdownloading);
            mprogressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The maximum is 100, so the progress values passed to setProgress are read as
            // percentages.
            mprogressDialog.setMax(100);
            mprogressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Assigned on the background thread and read later by installation() on the main
            // thread, after onPostExecute has run.
            httputils = new HttpUtils();

            int doGetResult = httputils.doGet(mContext, params[0], null,null,new HttpUtils.HttpUtilListener() {

                @Override
                public void onPreExecute() {

                }

                @Override
                public void onProgressUpdate(int progress) {
                    DownloadTask.this.publishProgress(progress);
                }

                @Override
                public void onPostExecute(int doGetResult) {

                }
            });
            return doGetResult;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            mprogressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Integer doGetResult) {
            mprogressDialog.dismiss();
            // Installs only on HttpUtils.DOWNLOAD_SUCESS; any other code shows the update-failed
            // toast.
            if (HttpUtils.DOWNLOAD_SUCESS == doGetResult) {
                installation();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.update_failed),
                        Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Static, so it can be called with any Activity; it compares the write-storage permission with
     * PERMISSION_GRANTED.
     */
    public static boolean checkStoragePermissions(Activity activity) {
        int permission = ActivityCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE");
        return permission == PackageManager.PERMISSION_GRANTED;
    }

    private void installation() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(FileProvider.getUriForFile(mContext, "com.example.sslvpn_android_client.fileprovider", httputils.downloadFile),
                    "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(httputils.downloadFile),
                    "application/vnd.android.package-archive");
        }
        startActivity(intent);
    }


    /**
     * Content URIs are queried for the MediaStore DATA column and the first row is returned, while
     * file URIs return their path. Any other scheme, an empty cursor or a query error returns "".
     * The cursor is closed in finally on every path.
     */
    public String getPath(final Context context, final Uri uri) {
        if ("content".equalsIgnoreCase(uri.getScheme())) { //判断uri的协议是否为"content"
            Cursor cursor = null;
            try {
                String[] projection = {MediaStore.Images.Media.DATA};
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
                // Eat it
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) { //判断uri的协议是否为"file"
            return uri.getPath();
        }
        return "";
    }

    /**
     * Fetches the update JSON from the login server using mIP and mPort, with 30-second timeouts.
     * It fills update from the "Android" object and its nested "WEB_MAIN" object, then reports to
     * the handler whether the version differs. Any exception is reported as
     * VPN_SERVICE_CONNECT_IOERROR, and the connection is closed in finally.
     */
    Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            HttpURLConnection con = null;
            try {
                URL url = new URL("https://" + mIP + ":" + mPort + "/sslvpn/pub/sslvpn_client_update.json");
                con = (HttpURLConnection) url.openConnection();
                con.setConnectTimeout(30000);
                con.setReadTimeout(30000);

                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // OK
                    BufferedReader reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(con.getInputStream())));
                    StringBuffer buf = new StringBuffer();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        // Each line is prefixed with a newline; the leading one is only whitespace
                        // to the JSON parser.
                        buf.append("\n").append(line);
                    }
                    reader.close();

                    JSONObject data = new JSONObject(buf.toString());
                    data = data.getJSONObject("Android");
                    update.setVersionName(data.getString("VersionName"));
                    update.setVersionCode(data.getString("VersionCode"));
                    update.setURL(data.getString("URL"));
                    update.setDescribe(data.getString("Describe"));
                    update.setDescribe_zh(data.getString("Describe_zh"));
                    // WEB_MAIN is looked up inside the "Android" object, not at the top level.
                    data = data.getJSONObject("WEB_MAIN");
                    update.getWebMain().setHost(data.getString("Host"));
                    update.getWebMain().setURL(data.getString("URL"));

                }
                PackageManager pm = getPackageManager();
                PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
                // Only the version names are compared, as plain strings, so any difference, even a
                // lower server version, means NEED_UPDATE; VersionCode is stored but not compared.
                if (update.getVersionName().equals(pi.versionName)) {
                    handler.sendEmptyMessage(NOT_NEED_UPDATE);
                } else {
                    handler.sendEmptyMessage(NEED_UPDATE);
                }
            } catch (Exception e) {
                LogTool.printStackTrace(e);
                handler.sendEmptyMessage(VPNServiceManager.VPN_SERVICE_CONNECT_IOERROR);
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }
        }
    };


}
