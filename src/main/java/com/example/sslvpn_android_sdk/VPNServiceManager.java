/*
 * Drives login to an SSL VPN gateway over HTTPS and reports each outcome to the app. It covers
 * account and password, client certificate, SMS code, forced password change and kicking another
 * session, then starts or stops SSLVPNService. Each network step runs on a new thread and shares
 * state through static fields: host, IP, cookies and session are set by the login calls and reused
 * by later requests. Every outcome becomes a JSON string in a Message, which sendMessage delivers
 * to all registered Handlers and broadcast actions. An account or certificate login must come
 * first; the SMS calls and startVPNService follow, as nextAuthentication directs.
 */
package com.example.sslvpn_android_sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

public class VPNServiceManager {
	// vpn返回码
	// 错误码
	public static final int VPN_SERVICE_NO_ERROR = -1;
	public static final int VPN_SERVICE_DATA_ERROR = 1;
	public static final int VPN_SERVICE_USER_PASSWD_ERROR = 2;
	public static final int VPN_SERVICE_LOCAL_AUTH_FAIL = 3;
	public static final int VPN_SERVICE_FILE_REQ_ERROR = 4;
	public static final int VPN_SERVICE_MAX_ONLINE = 5;
	public static final int VPN_SERVICE_NOT_MATHCH = 6;
	public static final int VPN_SERVICE_VALID_CODE_ERROR = 7;
	public static final int VPN_SERVICE_USER_LOCKED = 8;
	public static final int VPN_SERVICE_PUBLIC_ERROR = 9;
	public static final int VPN_SERVICE_USER_DISABLE = 10;
	public static final int VPN_SERVICE_TIME_LIMIT = 11;
	public static final int VPN_SERVICE_PERIOD_ERROR = 12;
	public static final int VPN_SERVICE_IP_LOCKED = 13;
	public static final int VPN_SERVICE_IP_LOCKED_CODE = 14;
	public static final int VPN_SERVICE_AUTH_TYPE_FAIL = 15;
	public static final int VPN_SERVICE_HELPER_DENIED = 16;
	public static final int VPN_SERVICE_USER_INVALID = 17;
	public static final int VPN_SERVICE_TIME_OUT_ERROR = 18;
	public static final int VPN_SERVICE_ONLINT_TIME_OVER = 19;
	public static final int VPN_SERVICE_KICK_USER = 22;
	public static final int VPN_SERVICE_NO_RESOURCE = 23;
	public static final int VPN_SERVICE_CON_FAIL = 24;
	public static final int VPN_SERVICE_AUTH_FAIL = 25;
	/**
	 * Has the value 0, the same as AUTHENTICATION_FINISH, but this one travels in the result field
	 * and AUTHENTICATION_FINISH in nextAuthentication.
	 */
	public static final int VPN_SERVICE_LOGIN_AGAIN = 0;
	
	/**
	 * Service-state codes; stopService sends VPN_SERVICE_CONNECT_EXIT to SSLVPNService.mHandler,
	 * and setErrorCode turns some local failures into VPN_SERVICE_CONNECT_CLOSED or
	 * VPN_SERVICE_CONNECT_IOERROR in old-API mode.
	 */
	public static final int VPN_SERVICE_CONNECT_SUCCESS = 2001;
	public static final int VPN_SERVICE_CONNECT_EXIT = 2002;
	public static final int VPN_SERVICE_CONNECT_CLOSED = 2003;
	public static final int VPN_SERVICE_CONNECT_IOERROR = 2004;
	public static final int VPN_SERVICE_RECONNECT = 2005;
	public static final int VPN_SERVICE_GET_TAP_INFO_FAILED = 2012;
	public static final int VPN_SERVICE_GET_IP_RES_FAILED = 2013;
	public static final int VPN_SERVICE_GET_SA_FAILED = 2014;
	public static final int VPN_SERVICE_HANDSHAKE_FAILED = 2015;
	public static final int VPN_SERVICE_FIRSTLOGIN = 2016;
	public static final int VPN_SERVICE_RESTART_SYSTEM = 2017;
	
	/**
	 * changePassword sends these directly as Message.what to the caller's Handler, not through
	 * sendMessage; the two TYPE values are accepted as its changePasswordType argument.
	 */
	public static final int VPN_SERVICE_CHANGEPASSWORD_SUCCESS = 2020;
	public static final int VPN_SERVICE_CHANGEPASSWORD_FAIL = 2021; 
	public static final int VPN_SERVICE_CHANGEPASSWORD_NOT_NULL = 2022; 	
	public static final int VPN_SERVICE_CHANGEPASSWORD_UNMODIFIED = 2023; 
	public static final int VPN_SERVICE_CHANGEPASSWORD_ILLEGAL_CHARACTERS = 2024;
	public static final int VPN_SERVICE_CHANGEPASSWORD_TOO_LONG = 2025;
	public static final int VPN_SERVICE_CHANGEPASSWORD_TOO_SHORT = 2026;
	public static final int VPN_SERVICE_CHANGEPASSWORD_CONTAIN_USERNAME = 2027;
	public static final int VPN_SERVICE_CHANGEPASSWORD_NOT_STRENGTH = 2028;
	public static final int VPN_SERVICE_CHANGEPASSWORD_DISABLE_CHPWD = 2029;
	public static final int VPN_SERVICE_CHANGEPASSWORD_TYPE_GENERAL = 2031;
	public static final int VPN_SERVICE_CHANGEPASSWORD_TYPE_FIRST = 2032;
	
	// 错误码结束

	// 参数错误码
	public static final int PARAMETER_INVALID = 50;

	// 自定义错误码
	public static final int NETWORK_CONNECTION_ERROR = 91;

	// 短信验证码操作失败
	public static final int AUTH_FAILED = 40;
	/**
	 * Results of the SMS steps, reported in the result field by requestTelephoneNumber,
	 * requestSMSCode and authWithSMSCode.
	 */
	public static final int AUTH_SMS_TELNUM_NULL = 80;
	public static final int AUTH_SMS_CODE_REQUEST_FAIL = 81;
	public static final int AUTH_SMS_CODE_INPUT_ERROR = 82;
	
	/**
	 * Reported when SSLVPNService.isOnline is already true, so a new login or service start is
	 * refused.
	 */
	public static final int VPNSERVICE_IS_ONLINE = 51;


	// ！！！这些值是由使用者输入或在绑定之前设置好
	public String name = null;
	/**
	 * name, password and port are stored by authWithAccount and read again by
	 * authWithAccountPrepare, so kickOutCurrentUser reuses the last values; port is also used to
	 * build the logout URL in stopService.
	 */
	public String password = null;
	public int port;
	// 证书密码
	public String certificatePassword;
	// 证书文件存储路径
	public String certificatePath;
	// 登录VPN服务的返回状态码
	
	private int errorCode;
	/**
	 * Last failure code recorded by a login path, or VPN_SERVICE_NO_ERROR after a reset at the
	 * start of a new attempt.
	 */
	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		// In old-API mode the codes become connection codes old handlers expect; for example
		// setErrorCode(91) stores 2004, and setErrorCode(40) or (50) stores 2003.
		if (flagOldApi) {
			if (errorCode == AUTH_FAILED || errorCode == PARAMETER_INVALID) {
				errorCode = VPN_SERVICE_CONNECT_CLOSED;
			} else if (errorCode == NETWORK_CONNECTION_ERROR) {
				errorCode = VPN_SERVICE_CONNECT_IOERROR;
			}
		}
		// Assigns the parameter, which the branch above may have replaced.
		this.errorCode = errorCode;
	}

	// 认证完成标记
	public static final int AUTHENTICATION_FINISH = 0;
	// 认证成功标记
	public static final int AUTHENTICATION_SUCCESS = 10000;
	// 认证失败标记
	public static final int AUTHENTICATION_FAILED = -1;
	// 短信认证
	public static final int NEXT_AUTHENTICATION_SMS = 1;
	// 强制修改密码认证
	public static final int NEXT_AUTHENTICATION_CHANGE_PWD = -2;
	// 证书认证
	public static final int NEXT_AUTHENTICATION_CERTIFICATION = 2;
	// 系统提示信息
	public static final int NO_MOBILE_PHONENUMBER_CONFIGURED = -3;

	/**
	 * Whole Cookie header gathered from the last login redirect; stopService skips the logout
	 * request while it is null, and certificate login resends it when isOnlyCert is false.
	 */
	public static String cookies = null;
	/**
	 * Callbacks for sendMessage; a HashSet, so adding the same Handler twice keeps one entry.
	 */
	private Set<Handler> mHandlerSet;
	/**
	 * Intent actions that sendMessage broadcasts each reply to.
	 */
	private Set<String> locationBroadcastReceiverSet;
	/**
	 * The 32 characters that follow the session cookie name inside cookies; most requests send it
	 * as their only cookie.
	 */
	static public String session = null;
	// VPN服务连接的URL
	static public String host = null;
	/**
	 * Numeric address resolved from the user's host string; host, and the logout URL, are built
	 * from it rather than from the name.
	 */
	public static String IP = null;
	// 是否是旧版的VPN连接方式
	public boolean flagOldApi = false;
	// 是否人为中断VPN连接
	public static boolean isExitFlag = false;

	/**
	 * Resource lists filled through the package-private setters below; they stay null until then.
	 */
	private List<Res_Web> res_Webs = null;
	private List<Res_IP> res_IPs = null;
	private List<Res_ShortCut> res_ShortCuts = null;

	/**
	 * changePassword reads en_chpwd, password_level and username from it, so it must be set before
	 * that call.
	 */
	private UserInfo userInfo;
	private String resourceInfo;

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setResourceInfo(String vpnInfo) {
		this.resourceInfo = vpnInfo;
	}

	public String getResourceInfo() {
		return resourceInfo;
	}

	public List<Res_Web> getRes_Webs() {
		return res_Webs;
	}

	void setRes_Webs(List<Res_Web> res_Webs) {
		this.res_Webs = res_Webs;
	}

	public List<Res_IP> getRes_IPs() {
		return res_IPs;
	}

	void setRes_IPs(List<Res_IP> res_IPs) {
		this.res_IPs = res_IPs;
	}

	public List<Res_ShortCut> getRes_ShortCuts() {
		return res_ShortCuts;
	}

	void setRes_ShortCuts(List<Res_ShortCut> res_ShortCuts) {
		this.res_ShortCuts = res_ShortCuts;
	}

	/**
	 * Private so only the static instance below exists; the cookie field is static and is cleared
	 * here.
	 */
	private VPNServiceManager() {
		mHandlerSet = new HashSet<Handler>();
		locationBroadcastReceiverSet = new HashSet<String>();
		errorCode = VPN_SERVICE_NO_ERROR;
		VPNServiceManager.cookies = null;
	}

	/**
	 * Created eagerly at class load; every caller shares this one object and its state.
	 */
	private static VPNServiceManager vpnServiceManager = new VPNServiceManager();

	public static VPNServiceManager getVpnServiceManager() {
		return vpnServiceManager;
	}
	
	public String getCookie() {
		return cookies;
	}
	
	void setCookie(String cookie) {
		VPNServiceManager.cookies = cookie;
	}

	/**
	 * 使用者需要向此管理类添加回调函数 该函数在客户端重载实现
	 * */
	public boolean addHandler(Handler mHandler) {
		if (mHandler == null) {
			return false;
		}
		// Returns false for null or for a Handler already registered.
		return mHandlerSet.add(mHandler);
	}

	/**
	 * 使用者需要向此管理类添加回调函数 该函数在客户端重载实现
	 * */
	
	public boolean addBroadcastReceiver(String intentAction) {
		if (intentAction == null) {
			return false;
		}
		// Returns false for null or for an action already registered; the action is used to build
		// a fresh Intent per reply.
		return locationBroadcastReceiverSet.add(intentAction);
	}

	/**
	 * 删除所调用添加的回调函数,由于该函数实际上处理不了广播的注销,故需要使用者来显式的调用注销广播的方法来达到释放内存的效果
	 * */
	
	public boolean removeHandler(Handler mHandler) {
		if (mHandler == null) {
			return false;
		}
		// Returns false for null or for a Handler that was not registered.
		return mHandlerSet.remove(mHandler);
	}

	/**
	 * 删除所调用添加的回调函数,由于该函数实际上处理不了广播的注销,故需要使用者来显式的调用注销广播的方法来达到释放内存的效果
	 * */
	
	public boolean removeBroadcastReceiver(String intentAction) {
		if (intentAction == null) {
			return false;
		}
		// Returns false for null or for an action that was not registered.
		return locationBroadcastReceiverSet.remove(intentAction);
	}

	/**
	 * 是否需要发送短信
	 * 
	 * @param context
	 *            环境的Context
	 * */
	
	public void requestTelephoneNumber(final Context context) {
		LogTool.Log(Log.INFO, TAG, "requestTelephoneNumber()");
		// The Message is filled on the worker thread and always sent from its finally block, so
		// the caller gets exactly one reply of type REPLY_REQUEST_TELPHONE_NUMBER.
		final Message msg = Message.obtain();
		new Thread(new Runnable() {
			@Override
			public void run() {
				BufferedInputStream bis = null;
				try {
					int resultCode = -1;
					StringBuilder stringbuffer = new StringBuilder();
					stringbuffer.append(host);
					stringbuffer.append("/virtualRequest/user_attr");
					URL url = new URL(stringbuffer.toString());
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.setConnectTimeout(CONN_TIMEOUT_COUNT);
					conn.setReadTimeout(CONN_TIMEOUT_COUNT);
					conn.setRequestProperty("user-agent", "Android");
					// Relies on session having been set by an earlier login; otherwise the literal
					// text null is sent.
					conn.setRequestProperty("Cookie", "Dptech_SSLID=" + session);
					bis = new BufferedInputStream(conn.getInputStream());
					// A numeric reason phrase is a gateway error code sent as the result; a
					// non-numeric one throws NumberFormatException, which is the path that reads
					// the JSON body below.
					resultCode = Integer.parseInt(conn.getResponseMessage());
					msg.obj = VPNServiceManager.makeMessage(REPLY_REQUEST_TELPHONE_NUMBER, resultCode,
							makeReason(context, resultCode));
				} catch (NumberFormatException e) {
					// The body gives type and value: type 0 yields a reply carrying phoneNumber
					// and retryTime, any other type means no number is configured, and an
					// unreadable body counts as a network error.
					TelephoneNumber number = parseTelephoneNumber(bis);
					if (number == null) {
						msg.obj = VPNServiceManager.makeMessage(REPLY_REQUEST_TELPHONE_NUMBER, NETWORK_CONNECTION_ERROR,
								makeReason(context, NETWORK_CONNECTION_ERROR));
					} else if (number.getType() == 0) {
						msg.obj = VPNServiceManager.makeSmsInfoMessage(REPLY_REQUEST_TELPHONE_NUMBER,
								VPNServiceManager.AUTHENTICATION_SUCCESS,
								number, makeReason(context, AUTHENTICATION_SUCCESS));
					} else {
						msg.obj = VPNServiceManager.makeMessage(REPLY_REQUEST_TELPHONE_NUMBER, AUTH_SMS_TELNUM_NULL,
								makeReason(context, AUTH_SMS_TELNUM_NULL));
					}
				} catch (MalformedURLException e) {
					msg.obj = VPNServiceManager.makeMessage(REPLY_REQUEST_TELPHONE_NUMBER, NETWORK_CONNECTION_ERROR,
							makeReason(context, NETWORK_CONNECTION_ERROR));
					e.printStackTrace();
				} catch (Exception e) {
					msg.obj = VPNServiceManager.makeMessage(REPLY_REQUEST_TELPHONE_NUMBER, NETWORK_CONNECTION_ERROR,
							makeReason(context, NETWORK_CONNECTION_ERROR));
					e.printStackTrace();
				} finally {
					sendMessage(context, msg);
				}
			}
		}).start();
	}

	/**
	 * 请求短信验证码
	 * 
	 * @param context
	 *            环境的Context
	 * */
	
	public void requestSMSCode(final Context context) {
		LogTool.Log(Log.INFO, TAG, "requestSMSCode()");
		final Message msg = Message.obtain();
		new Thread(new Runnable() {
			@Override
			public void run() {
				int result = AUTH_FAILED;
				HttpURLConnection conn = null;
				try {
					StringBuilder sb = new StringBuilder();
					sb.append(host);
					sb.append("/virtualRequest/AUTH_CODE");
					URL url = new URL(sb.toString());
					conn = (HttpURLConnection) url
							.openConnection();
					conn.setConnectTimeout(CONN_TIMEOUT_COUNT);
					conn.setReadTimeout(CONN_TIMEOUT_COUNT);
					conn.setRequestProperty("user-agent", "Android");
					conn.setRequestProperty("Cookie", "Dptech_SSLID=" + session);
					BufferedInputStream bis = new BufferedInputStream(
							conn.getInputStream());
					// Reason phrase success means a JSON body; failure is a refusal; anything else
					// is parsed as a numeric code, and a non-number falls into the catch as a
					// network error.
					String str = conn.getResponseMessage();
					if (str.equals("success")) {
						int resultCode = parseSMSCode(bis);
						// parseSMSCode returns -10 when the body could not be read or parsed, 0
						// when the code was sent.
						if (resultCode == -10) {
							result = NETWORK_CONNECTION_ERROR;
						} else if (resultCode == 0) {
							result = AUTHENTICATION_SUCCESS;
						} else {
							result = AUTH_SMS_CODE_REQUEST_FAIL;
						}
					} else if (str.equals("failure")) {
						result = AUTH_SMS_CODE_REQUEST_FAIL;
					} else {
						result = Integer.parseInt(str);
					}

				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (Exception e) {
					result = NETWORK_CONNECTION_ERROR;
					e.printStackTrace();
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
					// Any outcome other than success stops the VPN service, which also sends the
					// logout request when cookies are present.
					if (result != AUTHENTICATION_SUCCESS) {
						stopService(context);
					}
					msg.obj = VPNServiceManager.makeMessage(REPLY_REQUEST_SMS_CODE, result,
							makeReason(context, result));
					sendMessage(context, msg);
				}
			}
		}).start();

	}

	/**
	 * 使用短信进行验证
	 * 
	 * @param context
	 *            环境的Context
	 * @param smsCode
	 *            短信验证码
	 * */
	
	public void authWithSMSCode(final Context context, final String smsCode) {
		LogTool.Log(Log.INFO, TAG, "authWithSMSCode()");
		final Message msg = Message.obtain();
		new Thread(new Runnable() {

			@Override
			public void run() {
				int result = AUTH_FAILED;
				int nextAuthentication = AUTHENTICATION_FAILED;
				BufferedInputStream bis = null;
				HttpURLConnection conn = null;
				try {
					StringBuilder sb = new StringBuilder();
					sb.append(host);
					sb.append("/virtualRequest/AUTH_CODE");
					URL url = new URL(sb.toString());
					conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(CONN_TIMEOUT_COUNT);
					conn.setReadTimeout(CONN_TIMEOUT_COUNT);
					conn.setRequestProperty("user-agent", "Android");
					conn.setRequestProperty("Cookie", "Dptech_SSLID=" + session);
					// 提交的数据
					StringBuffer buffer = new StringBuffer();
					// The code is posted as a single vCode form field with its length in
					// Content-Length.
					buffer.append("vCode=" + smsCode);
					byte[] authCodeForm = buffer.toString().getBytes();
					conn.setRequestProperty("Content-Length",
							authCodeForm.length + "");
					// Asking for output makes HttpURLConnection send the request as a POST.
					conn.setDoOutput(true);
					conn.getOutputStream().write(authCodeForm);
					bis = new BufferedInputStream(conn.getInputStream());
					// As in the other SMS calls, a numeric reason phrase is an error code and a
					// non-numeric one leads to the JSON body in the catch.
					result = Integer.parseInt(conn.getResponseMessage());
				} catch (NumberFormatException e) {
					// Type 0 means accepted; the value field, saved in smsAuthLocation by
					// parseSMSCode, is matched like a redirect location. For example a value
					// containing sslvpn_simple_res.xml gives AUTHENTICATION_FINISH, which
					// getResult turns into AUTHENTICATION_SUCCESS.
					int parsedResult = parseSMSCode(bis);
					if (parsedResult == 0) {
						nextAuthentication = statusCodeWithString(smsAuthLocation);
						result = getResult(nextAuthentication);
					} else if (parsedResult == -10) {
						result = NETWORK_CONNECTION_ERROR;
					} else if (parsedResult == VPN_SERVICE_NO_RESOURCE) {
						result = VPN_SERVICE_NO_RESOURCE;
					} else {
						result = AUTH_SMS_CODE_INPUT_ERROR;
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
					if (result != AUTHENTICATION_SUCCESS) {
						// A wrongly typed code keeps the service running so the user can try
						// again; every other failure stops it.
						if (result != AUTH_SMS_CODE_INPUT_ERROR) {
							stopService(context);
						}
					}
					msg.obj = VPNServiceManager.makeMessage(REPLY_SEND_SMS_CODE, result,
							nextAuthentication, makeReason(context, result));
					sendMessage(context, msg);
				}
			}
		}).start();
	}

	/**
	 * 认证完成之后启动VPN服务
	 * 
	 * @param context
	 *            环境的Context
	 * */
	
	public void startVPNService(Context context) {
		// If the service is already online no second start happens; the caller gets
		// VPNSERVICE_IS_ONLINE instead.
		if (isOnline()) {
			// 若当前VPN服务已连接
			setErrorCode(VPNSERVICE_IS_ONLINE);
			Message msg = Message.obtain();
			msg.obj = VPNServiceManager.makeMessage(REPLY_START_VPN_SERVICE, VPNSERVICE_IS_ONLINE,
					makeReason(context, VPNSERVICE_IS_ONLINE));
			sendMessage(context, msg);
		} else {
			Intent vpnServiceIntent = new Intent(context, SSLVPNService.class);
			context.startService(vpnServiceIntent);
		}
	}

	/**
	 * 停止VPN服务
	 * 
	 * @param context
	 *            环境的Context
	 * */
	
	public void stopService(Context context) {
		// Order: mark the exit, tell a running service through its Handler, stop it, then tell the
		// gateway. The logout call runs on its own thread and does nothing if no login ever stored
		// cookies.
		VPNServiceManager.isExitFlag = true;
		if (SSLVPNService.mHandler != null) {
			SSLVPNService.mHandler.sendEmptyMessage(VPN_SERVICE_CONNECT_EXIT);
		}
		Intent vpnServiceIntent = new Intent(context, SSLVPNService.class);
		vpnServiceIntent
				.setAction("com.example.sslvpn_android_client.SSLVPNService");
		context.stopService(vpnServiceIntent);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (VPNServiceManager.cookies == null) {
						return;
					}
					StringBuilder sb = new StringBuilder();
					sb.append("https://");
					sb.append(VPNServiceManager.IP);
					sb.append(":");
					sb.append(port);
					sb.append("/sslvpn/SSLVPN_IP_EXIT");
					URL url = new URL(sb.toString());
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					conn.setRequestProperty("Cookie", cookies);
					// The reply is only logged; failures are printed and not reported to the
					// caller.
					String statusMsg = conn.getResponseMessage();
					sb = new StringBuilder();
					sb.append("sendExitMsg() statusMsg");
					sb.append(statusMsg);
					LogTool.Log(Log.INFO, TAG, sb.toString());
					conn.disconnect();
				} catch (	Exception e) {
					LogTool.printStackTrace(e);
				}
			}
		}).start();

	}

	/**
	 * 获取当前VPN服务是否连接
	 * */
	
	public boolean isOnline() {
		// Reads the static flag kept by SSLVPNService; no network request is made.
		return SSLVPNService.isOnline;
	}

	/**
	 * 强制修改密码
	 * 
	 * @param oldPassword
	 *            原来的密码
	 * @param newPassword
	 *            新的密码
	 * @param changePasswordType
	 *            修改密码的方式
	 * @param handler
	 *            客户端写的Handler
	 * */
	
	public void changePassword(final Context context,
			final String oldPassword, final String newPassword,
			final int changePasswordType, final Handler handler) {
		// Checks run on the caller's thread in this order, and the first failing one sends its
		// code and returns. Change is refused when disabled for the user, unless this is the
		// forced first-login change; userInfo must be non-null.
		if (userInfo.getEn_chpwd() == 0
				&& changePasswordType != VPN_SERVICE_CHANGEPASSWORD_TYPE_FIRST) {
			handler.sendEmptyMessage(VPN_SERVICE_CHANGEPASSWORD_DISABLE_CHPWD);
			return;
		}
		if (oldPassword == null || newPassword == null || oldPassword.equals("")
				|| newPassword.equals("")) {
			handler.sendEmptyMessage(VPN_SERVICE_CHANGEPASSWORD_NOT_NULL);
			return;
		}
		if (newPassword.equals(oldPassword)) {
			handler.sendEmptyMessage(VPN_SERVICE_CHANGEPASSWORD_UNMODIFIED);
			return;
		}
		// A new password containing any of these characters is rejected before any request.
		if (newPassword.indexOf("&") != -1 || newPassword.indexOf("<") != -1
				|| newPassword.indexOf(">") != -1
				|| newPassword.indexOf(" ") != -1
				|| newPassword.indexOf("?") != -1
				|| newPassword.indexOf("'") != -1
				|| newPassword.indexOf("\"") != -1
				|| newPassword.indexOf("\\") != -1
				|| newPassword.indexOf("/") != -1) {
			handler.sendEmptyMessage(VPN_SERVICE_CHANGEPASSWORD_ILLEGAL_CHARACTERS);
			return;
		}
		// Level 3 allows 1 to 16 characters; level 2 needs 8 to 16 and no username inside; level 1
		// also needs a digit, an upper-case and a lower-case letter. Other levels have no length
		// check here.
		if (userInfo.getPassword_level() == 3) {
			if (newPassword.length() > 16) {
				handler.sendEmptyMessage(VPN_SERVICE_CHANGEPASSWORD_TOO_LONG);
				return;
			}
		} else if (userInfo.getPassword_level() == 2) {
			if (newPassword.length() > 16) {
				handler.sendEmptyMessage(VPN_SERVICE_CHANGEPASSWORD_TOO_LONG);
				return;
			}
			if (newPassword.length() < 8) {
				handler.sendEmptyMessage(VPN_SERVICE_CHANGEPASSWORD_TOO_SHORT);
				return;
			}
			if (newPassword.indexOf(userInfo.getUsername()) != -1) {
				handler.sendEmptyMessage(VPN_SERVICE_CHANGEPASSWORD_CONTAIN_USERNAME);
				return;
			}
		} else if (userInfo.getPassword_level() == 1) {
			// matches() must cover the whole string, so the leading and trailing .* turn each
			// pattern into a contains test. For example Abcdef12 passes all three and has 8
			// characters, so it passes if the username is not inside it.
			String regex = ".*\\d+.*";
			Pattern p = Pattern.compile(regex);
			String regex2 = ".*[A-Z]+.*";
			Pattern p2 = Pattern.compile(regex2);
			String regex3 = ".*[a-z]+.*";
			Pattern p3 = Pattern.compile(regex3);

			Matcher m = p.matcher(newPassword);
			Matcher m2 = p2.matcher(newPassword);
			Matcher m3 = p3.matcher(newPassword);
			if (!m.matches() || !m2.matches() || !m3.matches()
					|| newPassword.length() > 16 || newPassword.length() < 8
					|| newPassword.indexOf(userInfo.getUsername()) != -1) {
				handler.sendEmptyMessage(VPN_SERVICE_CHANGEPASSWORD_NOT_STRENGTH);
				return;
			}
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					StringBuilder sb = new StringBuilder();
					sb.append(host);
					sb.append("/update_passwd/");
					URL url = new URL(sb.toString());
					String urlstr = "old_passwd=" + URLEncoder.encode(oldPassword) + "&new_passwd="
							+ URLEncoder.encode(newPassword);
					// Probes the version page only to see whether it answers; getConnInfo returns
					// null on a non-200 status, a login_again reason or an I/O error, and an open
					// stream is closed at once.
					InputStream version = getConnInfo("/sslvpn/action/VPNVersion");
					if (version != null) {
						version.close();
					}
					// When the probe fails and this is the first-login change, the form goes to
					// the first-login path instead, with a trailing ampersand added.
					if (version == null
							&& changePasswordType == VPN_SERVICE_CHANGEPASSWORD_TYPE_FIRST) {
						sb = new StringBuilder();
						sb.append(host);
						sb.append("/flogin_chpwd/");
						url = new URL(sb.toString());
						sb = new StringBuilder();
						sb.append(urlstr);
						sb.append("&");
						urlstr = sb.toString();
					}

					byte[] postData = urlstr.getBytes();
					sb = new StringBuilder();
					sb.append("1()");
					sb.append(url);
					LogTool.Log(Log.INFO, TAG, sb.toString());
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					conn.setRequestProperty("Cookie", getCookie());
					// Redirects are not followed so the status and reason phrase of this reply are
					// read directly; the static call turns redirects off for every later
					// HttpURLConnection in the process.
					conn.setInstanceFollowRedirects(false);
					HttpURLConnection.setFollowRedirects(false);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");
					conn.setRequestProperty("Content-Length", postData.length
							+ "");
					conn.setDoOutput(true);
					conn.getOutputStream().write(postData);
					int status = conn.getResponseCode();
					String statusMsg = conn.getResponseMessage();

					sb = new StringBuilder();
					sb.append("status = ");
					sb.append(status);
					sb.append("  statusMsg = ");
					sb.append(statusMsg);

					LogTool.Log(Log.INFO, TAG, sb.toString());

					// A single read of at most 64 bytes; the reply is expected to fit.
					byte[] buffer = new byte[64];
					int ret = conn.getInputStream().read(buffer);

					sb = new StringBuilder();
					sb.append("buffer = ");
					sb.append(new String(buffer));

					LogTool.Log(Log.INFO, TAG, sb.toString());

					conn.disconnect();
					// Success needs status 200, reason phrase vCode and some body. The code is the
					// text from index 8 to the first comma: for vCode : 0, that is the character
					// at index 8, 0.
					if (status == 200 && statusMsg.equals("vCode") && ret > 0) {
						String str = new String(buffer);
						// vCode : 0,密码修改成功
						int index = str.indexOf(",");
						str = str.substring(8, index);
						if (Integer.parseInt(str) == 0) {
							handler.sendEmptyMessage(VPN_SERVICE_CHANGEPASSWORD_SUCCESS);
							return;
						}
					}
				} catch (IOException e1) {
					handler.sendEmptyMessage(VPN_SERVICE_CONNECT_IOERROR);
					return;
				}
				handler.sendEmptyMessage(VPN_SERVICE_CHANGEPASSWORD_FAIL);
			}
		}).start();
	}

	/**
	 * 使用用户名和密码进行认证
	 */
	
	public boolean authWithAccount(final Context context, final String _IP,
			int _port, String _name, String _password) {
		LogTool.Log(Log.INFO, TAG, "authWithAccount()");
		// Clears the last error so sendMessage in old-API mode does not report a stale one.
		setErrorCode(VPN_SERVICE_NO_ERROR);
		final Message msg = Message.obtain();
		if (isOnline()) {
			setErrorCode(VPNSERVICE_IS_ONLINE);
			msg.obj = VPNServiceManager.makeMessage(REPLY_ACCOUNT_PASSWORD_AUTHENTICATION, VPNSERVICE_IS_ONLINE,
					AUTHENTICATION_FAILED,
					makeReason(context, VPNSERVICE_IS_ONLINE));
			sendMessage(context, msg);
			return false;
		}
		// Missing or empty arguments are rejected on the caller's thread; the return value is
		// false for the two refusals and true only when the background attempt was started.
		if (_IP == null || _IP.equals("") || _name == null
				|| _name.equals("") || _password == null
				|| _password.equals("")) {
			setErrorCode(PARAMETER_INVALID);
			msg.obj = VPNServiceManager.makeMessage(REPLY_ACCOUNT_PASSWORD_AUTHENTICATION, PARAMETER_INVALID,
					AUTHENTICATION_FAILED,
					makeReason(context, PARAMETER_INVALID));
			sendMessage(context, msg);
			return false;
		}
		// Saved in fields because authWithAccountPrepare and a later kickOutCurrentUser read them
		// from there.
		this.port = _port;
		this.name = _name;
		this.password = _password;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					StringBuilder sb = new StringBuilder();
					sb.append("https://");
					sb.append(_IP);
					// Name lookup is a network call, so it runs on the worker; the user's text is
					// parsed as the host part of an https URL, and a port inside it is dropped.
					IP = InetAddress.getByName(new URL(sb.toString())
							.getHost()).getHostAddress();
					authWithAccountPrepare(context, false, msg);
				} catch (Exception e) {
					setErrorCode(NETWORK_CONNECTION_ERROR);
					msg.obj = VPNServiceManager.makeMessage(REPLY_ACCOUNT_PASSWORD_AUTHENTICATION, NETWORK_CONNECTION_ERROR,
							AUTHENTICATION_FAILED,
							makeReason(context, NETWORK_CONNECTION_ERROR));
					sendMessage(context, msg);
					e.printStackTrace();
				}
			}
		}).start();
		return true;
	}

	/**
	 * The value field of the last parsed SMS reply, read by authWithSMSCode as the next location.
	 */
	private static String smsAuthLocation = null;

	private void authWithAccountPrepare(Context context, boolean isKickUser,
			Message msg) {
		// Runs on a worker thread and always sends one REPLY_ACCOUNT_PASSWORD_AUTHENTICATION reply
		// from its finally block. Setting host here is what later SMS, password and info requests
		// build on.
		LogTool.Log(Log.INFO, TAG, "authWithAccountPrepare()");
		int result = AUTH_FAILED;
		int nextAuthentication = AUTHENTICATION_FAILED;
		HttpURLConnection conn = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("https://");
			sb.append(IP);
			sb.append(":");
			sb.append(port);
			host = sb.toString();
			URL url = null;
			// A kick posts the same credentials to the kick path, so the gateway ends the other
			// session and logs this one in.
			if (isKickUser) {
				sb = new StringBuilder();
				sb.append(host);
				sb.append("/kick_other_user/");
				url = new URL(sb.toString());
			} else {
				url = new URL(host);
			}
			// 将参数值URL编码
			String nameval = URLEncoder.encode(this.name);
			// The password is sent as UTF-8 bytes in Base64 and then URL-encoded, so Base64
			// characters such as plus, slash and equals survive the form encoding.
			byte[] buffer = this.password.getBytes("UTF-8");
			String passwordStr = new String(Base64.encode(buffer, 0,
					buffer.length, 0), "UTF-8");
			String passwordval = URLEncoder.encode(passwordStr);
			// 在程序创建用以提交的表单数据
			sb = new StringBuilder();
			sb.append("u_name=");
			sb.append(nameval);
			sb.append("&pawd=");
			sb.append(passwordval);
			sb.append("&language=1&");
			byte[] authForm = sb.toString().getBytes();
			LogTool.Log(Log.INFO, TAG, url.toString());
			conn = (HttpURLConnection) url.openConnection();
			// 超时 2分钟没完就断开
			conn.setConnectTimeout(120000);
			conn.setReadTimeout(120000);
			// Redirects must not be followed: the 3xx reply itself holds the session cookies and
			// the Location that names the next step.
			conn.setInstanceFollowRedirects(false);
			HttpURLConnection.setFollowRedirects(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			conn.setRequestProperty("user-agent", "Android");
			conn.setRequestProperty("Content-Length", authForm.length + "");
			conn.setDoOutput(true);
			conn.getOutputStream().write(authForm);
			// 判断URL是否访问成功
			int status = conn.getResponseCode();
			String statusMsg = conn.getResponseMessage();
			// Any non-200 status is treated as a redirect. Its cookies are merged through the
			// WebView CookieManager under the key cookie, read back as one header and then
			// cleared, and session is cut from it.
			if (status != 200) { // URL不正常，而是跳转的URL
				Map<String, List<String>> headerMap = conn.getHeaderFields();
				List<String> list = headerMap.get("Set-Cookie");
				CookieManager cookiemanager = CookieManager.getInstance();
				if (list != null) {
					for (String cookieTemp : list) {
						cookiemanager.setCookie("cookie", cookieTemp);
					}
				}
				cookies = cookiemanager.getCookie("cookie");
				cookiemanager.removeAllCookie();
				int beginIndex = cookies.indexOf("Dptech_SSLID=")
						+ "Dptech_SSLID=".length();
				session = cookies.substring(beginIndex, beginIndex + 32);
				String str = conn.getHeaderField("Location"); // 获取跳转的URL
				// For example a Location containing /sslvpn/html/sslvpn_message gives
				// NEXT_AUTHENTICATION_SMS, which getResult reports as AUTHENTICATION_SUCCESS for
				// this step.
				nextAuthentication = statusCodeWithString(str);
				result = getResult(nextAuthentication);
			} else {
				nextAuthentication = AUTHENTICATION_FAILED;
				// A 200 reply means refusal with a numeric reason phrase, such as 2 for
				// VPN_SERVICE_USER_PASSWD_ERROR; a non-numeric phrase ends in the generic catch as
				// AUTH_FAILED.
				result = Integer.parseInt(statusMsg);
			}
		} catch (MalformedURLException e) {
			result = AUTH_FAILED;
			LogTool.Log(Log.ERROR, TAG, "authUser MalformedURLException " + e.toString());
		} catch (IOException e) {
			result = NETWORK_CONNECTION_ERROR;
			LogTool.Log(Log.ERROR, TAG, "authUser IOException " + e.toString());
		} catch (Exception e) {
			result = AUTH_FAILED;
			e.printStackTrace();
		} finally {
			// errorCode is only updated on failure, so old-API delivery can report it.
			if (result != AUTHENTICATION_SUCCESS) {
				setErrorCode(result);
			}
			if (conn != null) {
				conn.disconnect();
			}
			msg.obj = VPNServiceManager.makeMessage(REPLY_ACCOUNT_PASSWORD_AUTHENTICATION, result,
					nextAuthentication, makeReason(context, result));
			sendMessage(context, msg);
		}
	}

	/**
	 * Turns a next-step code into the reply result: finishing, SMS and certificate steps all count
	 * as success of this step, a forced change returns NEXT_AUTHENTICATION_CHANGE_PWD, and any
	 * code not listed stays AUTH_FAILED.
	 */
	private int getResult(int code) {
		int result = AUTH_FAILED;
		switch (code) {
		case AUTHENTICATION_FINISH:
		case NEXT_AUTHENTICATION_SMS:
		case NEXT_AUTHENTICATION_CERTIFICATION:
			result = AUTHENTICATION_SUCCESS;
			break;
		case AUTHENTICATION_FAILED:
			result = AUTH_FAILED;
			break;
		case NEXT_AUTHENTICATION_CHANGE_PWD:
			// 下一步强制修改密码
			getUserInfo();
			result = NEXT_AUTHENTICATION_CHANGE_PWD;
			break;
		case NO_MOBILE_PHONENUMBER_CONFIGURED:
			// 系统提示
			result = NO_MOBILE_PHONENUMBER_CONFIGURED;
			break;
		}
		return result;
	}

	private int statusCodeWithString(String location) {
		// Checks run in this order and the first contained fragment wins; location must be
		// non-null, and one matching none of them means failure.
		if (location.contains("sslvpn_simple_res.xml")
				|| location.contains("sslvpn_simple_res_en.xml")) {
			return AUTHENTICATION_FINISH;
		}

		if (location.contains("/sslvpn/html/change_password.htm")
				|| location.contains("/sslvpn/html/change_password_en.htm")
				|| location.contains("/sslvpn/html/flogin_chpwd.html")
				|| location.contains("/sslvpn/html/flogin_chpwd_en.html")) {
			return NEXT_AUTHENTICATION_CHANGE_PWD;
		}

		if (location.contains("/sslvpn/html/sslvpn_message")) {
			return NEXT_AUTHENTICATION_SMS;
		}

		if (location.contains("/sslvpn/html/sslvpn_usbkey")) {
			return NEXT_AUTHENTICATION_CERTIFICATION;
		}

		if (location.contains("/sslvpn/html/sslvpn_system_warning")) {
			return NO_MOBILE_PHONENUMBER_CONFIGURED;
		}
		return AUTHENTICATION_FAILED;
	}

	/**
	 * Returns the JSON type field, or -10 if the stream cannot be read, is not JSON or lacks type.
	 * As a side effect it stores the optional value field in smsAuthLocation, which becomes empty
	 * when the field is missing, and it closes the stream.
	 */
	private int parseSMSCode(InputStream inputStream) {
		BufferedReader bufReader = null;
		int type = -10;
		try {
			bufReader = new BufferedReader(new InputStreamReader(inputStream));
			StringBuffer buffer = new StringBuffer();
			String line = null;
			while ((line = bufReader.readLine()) != null) {
				// Each line is prefixed with a newline; that is whitespace to the JSON parser.
				buffer.append("\n");
				buffer.append(line);
			}
			JSONObject jObject = new JSONObject(buffer.toString());
			type = jObject.getInt("type");
			smsAuthLocation = jObject.optString("value");
		} catch (Exception e) {
			LogTool.printStackTrace(e);
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (bufReader != null) {
					bufReader.close();
				}
			} catch (IOException e) {
				LogTool.printStackTrace(e);
			}
		}
		return type;
	}

	/**
	 * Returns null when the body is unreadable or lacks type or value; retryTime is required only
	 * when type is 0. The stream is closed in every case.
	 */
	private TelephoneNumber parseTelephoneNumber(InputStream inputStream) {
		BufferedReader bufReader = null;
		TelephoneNumber number = null;
		try {
			bufReader = new BufferedReader(new InputStreamReader(inputStream));
			StringBuffer buffer = new StringBuffer();
			String line = null;
			while ((line = bufReader.readLine()) != null) {
				buffer.append("\n");
				buffer.append(line);
			}
			JSONObject jObject = new JSONObject(buffer.toString());
			number = new TelephoneNumber();
			number.setType(jObject.getInt("type"));
			number.setTelephoneNumber(jObject.getString("value"));
			if (number.getType() == 0) {
				number.setRetryTime(jObject.getInt("retryTime"));
				number.setTelephoneNumber(jObject.getString("value"));
			}
		} catch (Exception e) {
			LogTool.printStackTrace(e);
			number = null;
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (bufReader != null) {
					bufReader.close();
				}
			} catch (IOException e) {
				LogTool.printStackTrace(e);
			}
		}

		return number;
	}

	/**
	 * Builds the reply by string concatenation; reason is inserted as is, so it must already be a
	 * JSON literal as makeReason returns, while the phone number is quoted here.
	 */
	public static String makeSmsInfoMessage(int type, int result,
			TelephoneNumber number, String reason) {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"type\":");
		sb.append(type);
		sb.append(",\"result\":");
		sb.append(result);
		sb.append(",\"phoneNumber\":");
		sb.append(JSONObject.quote(number.getTelephoneNumber()));
		sb.append(",\"retryTime\":");
		sb.append(number.getRetryTime());
		sb.append(",\"reason\":");
		sb.append(reason);
		sb.append("}");
		return sb.toString();
	}

	/**
	 * data is placed between square brackets unchanged, so it must be a valid JSON fragment such
	 * as comma-separated objects.
	 */
	public static String makeUserInfoMessage(int type, int result, String data,
			String reason) {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"type\":");
		sb.append(type);
		sb.append(",\"result\":");
		sb.append(result);
		sb.append(",\"data\":[");
		sb.append(data);
		sb.append("],\"reason\":");
		sb.append(reason);
		sb.append("}");
		return sb.toString();
	}

	public static String makeUserResourceMessage(int type, int result,
			String data, String reason) {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"type\":");
		sb.append(type);
		sb.append(",\"result\":");
		sb.append(result);
		sb.append(",\"data\":[");
		sb.append(data);
		sb.append("],\"reason\":");
		sb.append(reason);
		sb.append("}");
		return sb.toString();
	}

	/**
	 * The form used by the login replies, so receivers can read which step comes next.
	 */
	public static String makeMessage(int type, int result, int nextAuthentication,
			String reason) {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"type\":");
		sb.append(type);
		sb.append(",\"result\":");
		sb.append(result);
		sb.append(",\"nextAuthentication\":");
		sb.append(nextAuthentication);
		sb.append(",\"reason\":");
		sb.append(reason);
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Variant without nextAuthentication, used by the SMS, start and info replies.
	 */
	public static String makeMessage(int type, int result, String reason) {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"type\":");
		sb.append(type);
		sb.append(",\"result\":");
		sb.append(result);
		sb.append(",\"reason\":");
		sb.append(reason);
		sb.append("}");
		return sb.toString();
	}

	private boolean isChinese(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		// Tests the language code, so zh gives true and every other language picks the English
		// text.
		return locale.getLanguage().endsWith("zh");
	}

	void sendMessage(Context context, Message msg) {
		try {
			// msg.obj must hold a JSON string from one of the make methods; it is parsed again to
			// read type and result.
			String str = (String) msg.obj;
			JSONObject jObject = new JSONObject(str);
			int type = jObject.getInt("type");
			int result = jObject.getInt("result");
			// In old-API mode a successful account login starts the VPN service at once;
			// startVPNService can in turn send its own reply through this method.
			if (flagOldApi && (type == REPLY_ACCOUNT_PASSWORD_AUTHENTICATION) && (result == AUTHENTICATION_SUCCESS)) {
				startVPNService(context);
			}
			for (Handler mHandler : mHandlerSet) {
				// Old-API handlers only hear about failures, as a bare what code: the recorded
				// errorCode if one is set, otherwise the result.
				if (flagOldApi) {
					int resultCode = result;
					if (result != AUTHENTICATION_SUCCESS) {
						if (getErrorCode() != VPN_SERVICE_NO_ERROR) {
							resultCode = getErrorCode();
						}
						mHandler.sendEmptyMessage(resultCode);
					}
				} else {
					// Each handler gets its own copy, since one Message cannot be queued more than
					// once.
					mHandler.sendMessage(Message.obtain(msg));
				}
			}
			for (String intentAction : locationBroadcastReceiverSet) {
				Intent vpnServiceIntent = new Intent(intentAction);
				if (flagOldApi) {
					int resultCode = result;
					if (result != AUTHENTICATION_SUCCESS) {
						if (getErrorCode() != VPN_SERVICE_NO_ERROR) {
							resultCode = getErrorCode();
						}
						vpnServiceIntent.putExtra(MESSAGE_CODE,
								resultCode + "");
						context.sendBroadcast(vpnServiceIntent);
					}
				} else {
					// New-API receivers get the whole reply as a JSON string in the MESSAGE_CODE
					// extra; old-API receivers get only the failure code as text.
					vpnServiceIntent.putExtra(MESSAGE_CODE,
							new JSONObject((String) msg.obj).toString());
					context.sendBroadcast(vpnServiceIntent);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static final String TAG = "VPNServiceManager";
	private static final String MESSAGE_CODE = "MESSAGE_CODE";
	// 连接超时时间
	private static final int CONN_TIMEOUT_COUNT = 30000;
	/**
	 * Values of the type field in every JSON reply, telling receivers which request it answers.
	 */
	public static final int REPLY_ACCOUNT_PASSWORD_AUTHENTICATION = 1;
	public static final int REPLY_CERTIFICATE_AUTHENTICATION = 2;
	public static final int REPLY_REQUEST_TELPHONE_NUMBER = 3;
	public static final int REPLY_REQUEST_SMS_CODE = 4;
	public static final int REPLY_SEND_SMS_CODE = 5;
	public static final int REPLY_GET_USER_INFO = 6;
	public static final int REPLY_REQUEST_RESOURCE = 7;
	public static final int REPLY_START_VPN_SERVICE = 8;
	public static final int REPLY_LOGOUT = 9;

	/**
	 * Returns a JSON literal ready to embed: a quoted string in English at index 0 or Chinese at
	 * index 1, or a two-element array for success.
	 */
	public String makeReason(Context context, int resultCode) {
		String[] messages = null;
		switch (resultCode) {
		case VPN_SERVICE_DATA_ERROR:
			messages = new String[] { "\"Your post data is error!\"",
					"\"您发送的数据有误!\"" };
			break;
		case VPN_SERVICE_USER_PASSWD_ERROR:
			messages = new String[] { "\"Wrong Username or Password!\"",
					"\"用户名密码不匹配!\"" };
			break;
		case VPN_SERVICE_LOCAL_AUTH_FAIL:
			messages = new String[] {
					"\"Username ,password or database wrong!\"",
					"\"用户名密码认证失败!\"" };
			break;
		case VPN_SERVICE_FILE_REQ_ERROR:
			messages = new String[] { "\"File request error!\"",
					"\"请求文件失败!\"" };
			break;
		case VPN_SERVICE_MAX_ONLINE:
			messages = new String[] {
					"\"Beyond count of max online user!\"", "\"超过最大在线用户数限制!\"" };
			break;
		case VPN_SERVICE_NOT_MATHCH:
			messages = new String[] {
					"\"The hardware information do not match!\"",
					"\"硬件信息不匹配，请联系管理员!\"" };
			break;
		case VPN_SERVICE_VALID_CODE_ERROR:
			messages = new String[] { "\"Valid code error!\"", "\"验证码错误!\"" };
			break;
		case VPN_SERVICE_USER_LOCKED:
			messages = new String[] { "\"Your account has been locked!\"",
					"\"该账户已被锁定，请联系管理员!\"" };
			break;
		case VPN_SERVICE_PUBLIC_ERROR:
			messages = new String[] {
					"\"The number of public account is excess!\"",
					"\"账户公用个数达到上限!\"" };
			break;
		case VPN_SERVICE_USER_DISABLE:
			messages = new String[] {
					"\"The state of the user is disable!\"",
					"\"账户未启用，请联系管理员!\"" };
			break;
		case VPN_SERVICE_TIME_LIMIT:
			messages = new String[] {
					"\"The account has been out of time limit!\"",
					"\"账户已过期，请联系管理员!\"" };
			break;
		case VPN_SERVICE_PERIOD_ERROR:
			messages = new String[] { "\"Login at wrong period!\"",
					"\"此时段不允许该用户登录!\"" };
			break;
		case VPN_SERVICE_IP_LOCKED:
			messages = new String[] { "\"Your IP has been locked!\"",
					"\"您的IP已经被锁定，请稍后再试!\"" };
			break;
		case VPN_SERVICE_IP_LOCKED_CODE:
			messages = new String[] { "\"Your IP has been locked!\"",
					"\"您的IP已经被锁定，请稍后再试!\"" };
			break;
		case VPN_SERVICE_AUTH_TYPE_FAIL:
			messages = new String[] {
					"\"Authentication failed, the authentication is not enabled!\"",
					"\"认证失败，未启用该认证!\"" };
			break;
		case VPN_SERVICE_HELPER_DENIED:
			messages = new String[] { "\"Helper accesses denied!\"",
					"\"不允许使用小助手登录，请联系管理员!\"" };
			break;
		case VPN_SERVICE_USER_INVALID:
			messages = new String[] { "\"The account is invalid!\"",
					"\"用户名无效，请重新登录!\"" };
			break;
		case VPN_SERVICE_TIME_OUT_ERROR:
			messages = new String[] {
					"\"Due to the long time no operation,the login session has been canceled!\"",
					"\"由于长时间未操作，此次登录会话已被注销!\"" };
			break;
		case VPN_SERVICE_ONLINT_TIME_OVER:
			messages = new String[] { "\"Online time over, please login again!\"",
					"\"在线时间过长，请重新登录!\"" };
			break;
		case VPN_SERVICE_KICK_USER:
			messages = new String[] { "\"The user has been logged in!\"",
					"\"用户已登录!\"" };
			break;
		case VPN_SERVICE_NO_RESOURCE:
			messages = new String[] {
					"\"No resource, configure the resource!\"",
					"\"资源为空，请配置资源!\"" };
			break;
		case VPN_SERVICE_CON_FAIL:
			messages = new String[] {
					"\"Connect authentication server failed!\"",
					"\"连接认证服务器失败!\"" };
			break;
		case VPN_SERVICE_AUTH_FAIL:
			messages = new String[] { "\"Authentication failed!\"",
					"\"账号认证失败!\"" };
			break;
		case VPN_SERVICE_LOGIN_AGAIN:
			messages = new String[] {
					"\"The login session hsa been canceled by administrator or the account has been logged elsewhere!\"",
					"\"此次登录会话已被管理员注销或此账号已在其它地方登录!\"" };
			break;
		case VPN_SERVICE_CONNECT_SUCCESS:
			messages = new String[] { "\"VPN service connected!\"", "\"VPN服务连接成功！\"" };
			break;
		case VPN_SERVICE_CONNECT_CLOSED:
			messages = new String[] { "\"VPN service disconnected, login again!\"",
					"\"VPN服务已断开，请重新登录！\"" };
			break;
		case VPN_SERVICE_CONNECT_IOERROR:
		// The default sits mid-switch but cases after it still match directly; any unlisted code,
		// such as VPN_SERVICE_CONNECT_EXIT or VPN_SERVICE_FIRSTLOGIN, gets the connection-problem
		// text.
		default:
			messages = new String[] { "\"Connection is unusual, please check the network Settings or the address is correct!\"",
					"\"连接异常，请检查网络设置或地址是否正确！\"" };
			break;
		case VPN_SERVICE_RECONNECT:
			messages = new String[] { "\"VPN service reconnect!\"", "\"VPN服务正在重连！\"" };
			break;
		case VPN_SERVICE_GET_TAP_INFO_FAILED:
			messages = new String[] { "\"Get tap info failed, login again!\"",
					"\"获取虚拟网卡信息失败，请重新登录！\"" };
			break;
		case VPN_SERVICE_GET_IP_RES_FAILED:
			messages = new String[] { "\"Get resource failed, login again!\"",
					"\"获取资源失败，请重新登录！\"" };
			break;
		case VPN_SERVICE_GET_SA_FAILED:
			messages = new String[] { "\"get SA failed,login again！\"",
					"\"获取SA失败，请重新登录！\"" };
			break;
		case VPN_SERVICE_RESTART_SYSTEM:
			messages = new String[] { "\"The virtual network adapter init failed, " +
					"please restart system!\"", "\"虚拟网络适配器初始化失败,请重启系统!\"" };
			break;
		case VPNSERVICE_IS_ONLINE:
			messages = new String[] { "\"VPN service is online!\"", "\"VPN服务已连接！\"" };
			break;
		case PARAMETER_INVALID:
			messages = new String[] { "\"Invalid parameter!\"", "\"参数无效!\"" };
			break;
		case AUTH_FAILED:
			messages = new String[] { "\"Failed to auth!\"", "\"认证失败!\"" };
			break;
		case AUTH_SMS_TELNUM_NULL:
			messages = new String[] { "\"Not configured phone number!\"", "\"未配置手机号!\"" };
			break;
		case AUTH_SMS_CODE_REQUEST_FAIL:
			messages = new String[] { "\"Failed to request valid code!\"", "\"验证码请求失败!\"" };
			break;
		case AUTH_SMS_CODE_INPUT_ERROR:
			messages = new String[] { "\"Failed to auth!\"", "\"认证失败!\"" };
			break;
		case NETWORK_CONNECTION_ERROR:
			messages = new String[] { "\"Network connection error!\"", "\"网络连接异常!\"" };
			break;
		case AUTHENTICATION_SUCCESS:
			messages = new String[] { "[\"Successed\", \"成功\"]", "[\"Successed\", \"成功\"]" };
			break;
		case NEXT_AUTHENTICATION_CHANGE_PWD:
			messages = new String[] { "\"The next step is to force the password change!\"",
					"\"下一步为强制修改密码!\"" };
			break;
		case NO_MOBILE_PHONENUMBER_CONFIGURED:
			messages = new String[] { "\"Not configured phone number!\"", "\"未配置手机号!\"" };
			break;
		}
		if (isChinese(context)) {
			return messages[1];
		} else {
			return messages[0];
		}
	}

	/**
	 * Sends a GET to host plus resPath with only the session cookie. It returns the body stream
	 * just for a 200 reply whose reason phrase is not login_again, and null otherwise; the caller
	 * must close the stream.
	 */
	InputStream getConnInfo(String resPath) {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(host);
			sb.append(resPath);
			LogTool.Log(Log.INFO, TAG, sb.toString());
			URL url = new URL(sb.toString());
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(CONN_TIMEOUT_COUNT);
			conn.setReadTimeout(CONN_TIMEOUT_COUNT);
			conn.setRequestProperty("Cookie", "Dptech_SSLID=" + session);
			int status = conn.getResponseCode();
			String statusMsg = conn.getResponseMessage();
			sb = new StringBuilder();
			sb.append(status);
			sb.append(" ");
			sb.append(statusMsg);
			LogTool.Log(Log.INFO, TAG, sb.toString());
			if (status != 200 || statusMsg.equals("login_again")) {
				conn.disconnect();
				return null;
			}
			return new BufferedInputStream(conn.getInputStream());
		} catch (MalformedURLException e) {
			LogTool.Log(Log.ERROR, TAG,
					"getConnInfo MalformedURLException " + e.toString());
		} catch (IOException e) {
			LogTool.Log(Log.ERROR, TAG, "getConnInfo IOException "
					+ e.toString());
		}
		return null;
	}

	public void authWithCertificationPath(final Context context, final String _IP,
			final String port,final String _certificatePath,
			final String _certificatePassword, final boolean isOnlyCert) {
		setErrorCode(VPN_SERVICE_NO_ERROR);
		LogTool.Log(Log.INFO, TAG, "authWithCertificationPath()");
		final Message msg = Message.obtain();
		if (isOnline()) {
			setErrorCode(VPNSERVICE_IS_ONLINE);
			msg.obj = VPNServiceManager.makeMessage(REPLY_CERTIFICATE_AUTHENTICATION, VPNSERVICE_IS_ONLINE,
					AUTHENTICATION_FAILED,
					makeReason(context, VPNSERVICE_IS_ONLINE));
			sendMessage(context, msg);
			return;
		}

		// The port must be one to five digits, so parseInt below cannot overflow.
		if (_IP == null || port == null || !port.matches("\\d{1,5}")
				|| _certificatePath == null
				|| _certificatePassword == null) {
			setErrorCode(PARAMETER_INVALID);
			msg.obj = VPNServiceManager.makeMessage(REPLY_CERTIFICATE_AUTHENTICATION, PARAMETER_INVALID,
					AUTHENTICATION_FAILED,
					makeReason(context, PARAMETER_INVALID));
			sendMessage(context, msg);
			return;
		}
		this.port = Integer.parseInt(port);
		// Resolves the host, builds the client from the certificate file and password, then sends
		// a GET to the certificate login path. One REPLY_CERTIFICATE_AUTHENTICATION reply is sent
		// on every path.
		new Thread(new Runnable() {
			@Override
			public void run() {
				int result = AUTH_FAILED;
				int nextAuthentication = AUTHENTICATION_FAILED;
				try {
					StringBuilder sb = new StringBuilder();
					sb.append("https://");
					sb.append(_IP);
					IP = InetAddress.getByName(
							new URL(sb.toString()).getHost())
							.getHostAddress();
					sb = new StringBuilder();
					sb.append("https://");
					sb.append(IP);
					sb.append(":");
					sb.append(port);
					host = sb.toString();
				} catch (UnknownHostException | MalformedURLException e) {
					e.printStackTrace();
					msg.obj = VPNServiceManager.makeMessage(REPLY_CERTIFICATE_AUTHENTICATION, NETWORK_CONNECTION_ERROR,
							AUTHENTICATION_FAILED, makeReason(context, NETWORK_CONNECTION_ERROR));
					sendMessage(context, msg);
					return;
				}

				StringBuilder sb = new StringBuilder();
				sb.append(host);
				sb.append("/certLogin");
				String loginURL = sb.toString();
				Certificate_HttpClient certificate_httpClient = new Certificate_HttpClient();
				HttpClient httpClient = certificate_httpClient
						.getNewHttpClient(_certificatePath,
								_certificatePassword);
				// A null client means the certificate could not be loaded; this is reported as
				// AUTH_FAILED without a request.
				if (null == httpClient) {
					msg.obj = VPNServiceManager.makeMessage(REPLY_CERTIFICATE_AUTHENTICATION,
							AUTH_FAILED, AUTHENTICATION_FAILED,
							makeReason(context, AUTH_FAILED));
					sendMessage(context, msg);
					return;
				}
				int statusCode = AUTH_FAILED;
				try {
					HttpGet request = new HttpGet(loginURL);
					request.setHeader("User-Agent", "Android");
					// When the certificate is a second factor, the cookies from the earlier
					// account login go with the request; when it is the only factor the cookies
					// are taken from this reply instead.
					if (!isOnlyCert) {
						if (VPNServiceManager.cookies != null) {
							request.addHeader(new BasicHeader("Cookie",
									VPNServiceManager.cookies));
						}
					}
					HttpResponse response = httpClient.execute(request);
					// The gateway's code is read from the x-errcode header, with -1 used when it
					// is missing.
					String errcode = "-1";
					Header errcodeheader = response
							.getFirstHeader("x-errcode");
					if (null != errcodeheader) {
						errcode = errcodeheader.getValue();
					}
					for (Header header : response.getAllHeaders()) {
						System.out.println(header);
					}
					sb = new StringBuilder();
					sb.append("authWithCertificationPath()");
					sb.append(response.getStatusLine());
					LogTool.Log(Log.INFO, TAG, sb.toString());
					statusCode = response.getStatusLine()
							.getStatusCode();
					// As with account login, 200 carries a failure code and a redirect carries the
					// next step in Location.
					if (HttpStatus.SC_OK == statusCode) {
						result = Integer.parseInt(errcode);
					} else {
						String str = response.getFirstHeader("Location")
								.getValue();
						if (isOnlyCert) {
							Header[] headerList = response
									.getHeaders("Set-Cookie");
							CookieManager cookiemanager = CookieManager
									.getInstance();
							if (headerList != null) {
								for (Header cookieheader : headerList) {
									cookiemanager.setCookie("cookie",
											cookieheader.getValue());
								}
							}
							cookies = cookiemanager.getCookie("cookie");
							cookiemanager.removeAllCookie();
							int beginIndex = cookies
									.indexOf("Dptech_SSLID=")
									+ "Dptech_SSLID=".length();
							session = cookies.substring(beginIndex,
									beginIndex + 32);
						}
						nextAuthentication = statusCodeWithString(str);
						result = getResult(nextAuthentication);
					}
				} catch (ClientProtocolException e) {
					result = AUTH_FAILED;
					LogTool.printStackTrace(e);
				} catch (IOException e) {
					result = AUTH_FAILED;
					sb = new StringBuilder();
					sb.append("authCertificate IOException ");
					sb.append(e.toString());
					LogTool.Log(Log.ERROR, TAG, sb.toString());
				} finally {
					msg.obj = VPNServiceManager.makeMessage(REPLY_CERTIFICATE_AUTHENTICATION,
							result, nextAuthentication,
							makeReason(context, result));
					sendMessage(context, msg);
				}
			}
		}).start();

	}

	/**
	 * Old-API entry point: switches delivery to bare codes and repeats the last account login
	 * against the kick path.
	 */
	public void kickUser(Context context) {
		LogTool.Log(Log.INFO, TAG, "kickUser");
		flagOldApi = true;
		kickOutCurrentUser(context);
	}
	
	/**
	 * Old-API entry point: in this mode a successful login makes sendMessage start the VPN service
	 * without a separate call.
	 */
	public void startServiceByLocal(Context context, String _IP, int _port,
			String _name, String _password) {
		LogTool.Log(Log.INFO, TAG, "startServiceByLocal");
		flagOldApi = true;
		authWithAccount(context, _IP, _port, _name, _password);
	}

	/**
	 * Reuses the IP, port, name and password stored by an earlier authWithAccount, so it must
	 * follow one. Its reply uses the account-login type.
	 */
	public boolean kickOutCurrentUser(final Context context) {
		LogTool.Log(Log.INFO, TAG, "kickOutCurrentUser()");
		setErrorCode(VPN_SERVICE_NO_ERROR);
		final Message msg = Message.obtain();
		if (isOnline()) {
			setErrorCode(VPNSERVICE_IS_ONLINE);
			msg.obj = VPNServiceManager.makeMessage(REPLY_ACCOUNT_PASSWORD_AUTHENTICATION, VPNSERVICE_IS_ONLINE,
					AUTHENTICATION_FAILED,
					makeReason(context, VPNSERVICE_IS_ONLINE));
			sendMessage(context, msg);
			return false;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				authWithAccountPrepare(context, true, msg);
			}
		}).start();
		return true;
	}

}
