/*
 * Runs the VPN as an Android VpnService. onStartCommand starts one connect thread whose run calls
 * connect; connect pulls the tap info, the three resource lists, the resource groups, the user
 * info and the SA from the gateway through VPNServiceManager, then builds the tun interface and
 * opens the TLS tunnel. Once online, a daemon thread moves packets from the interface into the
 * tunnel, while the connect thread moves frames the other way until the tunnel ends. Each frame is
 * a type byte, a 16-bit length and that many encrypted bytes. close is the single teardown path,
 * reached from failures, from the end of receiving and from the exit message posted to mHandler.
 */
package com.example.sslvpn_android_sdk;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import net.callatec.sslvpn.Utils.IpUtils;

/**
 * The VPN service: fetches the tap info, resources, user info and SA from the gateway, sets up the
 * virtual adapter, and carries its IP packets through the tunnel, encrypted by MyIPSec.
 */
public class SSLVPNService extends VpnService implements Runnable, Handler.Callback {
	private static final String TAG = "SSLVPNService";

	/**
	 * Set only after connect succeeds and cleared by close; run also reads it to tell whether
	 * close already ran.
	 */
	public static boolean isOnline = false;
	/**
	 * Bound to the main looper, so handleMessage always runs on the UI thread; each onCreate
	 * replaces it.
	 */
	public static Handler mHandler = null;

	// 隧道帧类型：IP包，网关关闭会话
	private static final int FRAME_PACKET = 0;
	private static final int FRAME_CLOSE = 1;

	private VPNServiceManager vpnServiceManager;
	private DeviceStateReceiver deviceStateReceiver;
	private Thread connectThread;
	private MyIPSec ipsec;
	private ParcelFileDescriptor tunInterface;
	private Socket tunnel;
	/**
	 * Written by openTunnel and by the send thread; frame writes are guarded by the service's
	 * monitor, the same lock close takes.
	 */
	private DataOutputStream tunnelOut;

	@Override
	public void onCreate() {
		super.onCreate();
		vpnServiceManager = VPNServiceManager.getVpnServiceManager();
		mHandler = new Handler(Looper.getMainLooper(), this);
		deviceStateReceiver = new DeviceStateReceiver(mHandler);
		// Connectivity broadcasts reach mHandler through DeviceStateReceiver; onDestroy
		// unregisters it.
		registerReceiver(deviceStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cleared before connecting; after receiving ends, run checks it to tell a requested exit
		// from a tunnel that dropped.
		VPNServiceManager.isExitFlag = false;
		// A second start while the connect thread is still alive does nothing, so only one tunnel
		// is ever being built.
		if (connectThread == null || !connectThread.isAlive()) {
			connectThread = new Thread(this, "SSLVPNConnectThread");
			connectThread.start();
		}
		// START_NOT_STICKY means the system won't recreate the service after killing it; a new
		// start has to come from the app.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// close runs first, so the tunnel and interface are released even when destroy arrives
		// without an exit message.
		close();
		if (deviceStateReceiver != null) {
			unregisterReceiver(deviceStateReceiver);
			deviceStateReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		// close makes the blocked read in receivePackets throw, so the connect thread returns;
		// because close also cleared isOnline, run then skips its own teardown and notification.
		case VPNServiceManager.VPN_SERVICE_CONNECT_EXIT:
			close();
			stopSelf();
			return true;
		case 20012:
			LogTool.Log(Log.INFO, TAG, "VPN network connected");
			return true;
		default:
			// Returning false passes other messages on to Handler.handleMessage.
			return false;
		}
	}

	@Override
	public void run() {
		int code;
		try {
			// connect does network I/O, which is why it runs on this worker thread and not on the
			// main looper.
			code = connect();
		} catch (Throwable e) {
			LogTool.Log(Log.ERROR, TAG, "connect " + e.toString());
			code = VPNServiceManager.VPN_SERVICE_CONNECT_IOERROR;
		}
		// On any failure, whatever connect already acquired (interface, ipsec, tunnel) is released
		// before listeners hear the code.
		if (code != VPNServiceManager.VPN_SERVICE_CONNECT_SUCCESS) {
			close();
			notifyHandlers(code);
			stopSelf();
			return;
		}
		// Set before notifying, so listeners already see the service as online.
		isOnline = true;
		notifyHandlers(code);
		Thread sender = new Thread(new Runnable() {
			@Override
			public void run() {
				sendPackets();
			}
		}, "SSLVPNSendThread");
		// As a daemon, the send thread doesn't keep the process alive; it ends when close shuts
		// the interface or tunnel and its read or write throws.
		sender.setDaemon(true);
		sender.start();
		// Blocks this thread until the tunnel ends.
		code = receivePackets();
		// After an exit request close has already run, so there is no second close or
		// notification; only a tunnel that ended by itself reports its code here.
		if (!VPNServiceManager.isExitFlag && isOnline) {
			close();
			notifyHandlers(code);
			stopSelf();
		}
	}

	private void notifyHandlers(int code) {
		Message msg = Message.obtain();
		// The same REPLY_START_VPN_SERVICE reply carries both the connect result and the reason a
		// running tunnel ended; makeReason turns the code into text.
		msg.obj = VPNServiceManager.makeMessage(VPNServiceManager.REPLY_START_VPN_SERVICE, code,
				vpnServiceManager.makeReason(this, code));
		vpnServiceManager.sendMessage(this, msg);
	}

	private int connect() throws IOException {
		// Each step fetches one gateway path with getConnInfo; a null stream or a reply that won't
		// parse maps to that step's failure code, and the tap info comes first because the
		// interface address depends on it.
		PullParseXml parser = new PullParseXml();
		InputStream is = vpnServiceManager.getConnInfo("/sslvpn/action/TAP_INFO");
		TapInfo tap = is == null ? null : parser.parseTapInfo(is);
		if (tap == null) {
			return VPNServiceManager.VPN_SERVICE_GET_TAP_INFO_FAILED;
		}

		is = vpnServiceManager.getConnInfo("/sslvpn/action/IP_RESES");
		// All three lists and the groups are fetched before any is checked, so one failure still
		// costs all four requests.
		List<Res_IP> ips = is == null ? null : parser.parseRes_IP(is);
		is = vpnServiceManager.getConnInfo("/sslvpn/action/WEB_RESES");
		List<Res_Web> webs = is == null ? null : parser.parseRes_Web(is);
		is = vpnServiceManager.getConnInfo("/sslvpn/action/SHORTCUT_RESES");
		List<Res_ShortCut> shortCuts = is == null ? null : parser.parseRes_ShortCut(is);
		String groups = readText(vpnServiceManager.getConnInfo("/sslvpn/action/RESOURCE_GROUPS"));
		// Any one missing gives the same code; an empty list passes, because only null fails.
		if (ips == null || webs == null || shortCuts == null || groups == null) {
			return VPNServiceManager.VPN_SERVICE_GET_IP_RES_FAILED;
		}
		vpnServiceManager.setRes_IPs(ips);
		vpnServiceManager.setRes_Webs(webs);
		vpnServiceManager.setRes_ShortCuts(shortCuts);
		// Resources are stored in the manager only after all four arrived, so a partial set is
		// never published.
		vpnServiceManager.setResourceInfo(VPNServiceManager.makeUserResourceMessage(
				VPNServiceManager.REPLY_REQUEST_RESOURCE, VPNServiceManager.AUTHENTICATION_SUCCESS,
				groups, vpnServiceManager.makeReason(this, VPNServiceManager.AUTHENTICATION_SUCCESS)));

		is = vpnServiceManager.getConnInfo("/sslvpn/action/USER_INFO");
		UserInfo userInfo = is == null ? null : parser.parseUserInfo(is);
		if (userInfo == null) {
			// A missing user info reuses the resource failure code.
			return VPNServiceManager.VPN_SERVICE_GET_IP_RES_FAILED;
		}
		vpnServiceManager.setUserInfo(userInfo);

		String sa = readText(vpnServiceManager.getConnInfo("/sslvpn/action/SA"));
		if (sa == null) {
			return VPNServiceManager.VPN_SERVICE_GET_SA_FAILED;
		}
		ipsec = new MyIPSec();
		// The SA text is passed with its length, and any nonzero result counts as failure.
		if (ipsec.ipsecInit(sa, sa.length()) != 0) {
			return VPNServiceManager.VPN_SERVICE_GET_SA_FAILED;
		}

		Builder builder = new Builder();
		builder.setSession("SSLVPN");
		// The tap net becomes the interface address, and its mask is turned into a prefix length
		// by IpUtils.getMaskLen.
		builder.addAddress(toAddress(tap.getNet()), IpUtils.getMaskLen(tap.getMask()));
		for (Res_IP ip : ips) {
			builder.addRoute(toAddress(ip.getNet() & ip.getMask()), IpUtils.getMaskLen(ip.getMask()));
		}
		// A DNS value of 0 means none is configured, and that server is skipped.
		if (tap.getMainDNS() != 0) {
			builder.addDnsServer(toAddress(tap.getMainDNS()));
		}
		if (tap.getSpareDNS() != 0) {
			builder.addDnsServer(toAddress(tap.getSpareDNS()));
		}
		// establish returns null when the app is not prepared for VPN use, which is mapped to
		// VPN_SERVICE_RESTART_SYSTEM.
		tunInterface = builder.establish();
		if (tunInterface == null) {
			return VPNServiceManager.VPN_SERVICE_RESTART_SYSTEM;
		}

		// The tunnel is opened last, once the interface it feeds already exists.
		return openTunnel() ? VPNServiceManager.VPN_SERVICE_CONNECT_SUCCESS
				: VPNServiceManager.VPN_SERVICE_CONNECT_IOERROR;
	}

	private static InetAddress toAddress(long ip) throws IOException {
		// Intl2IP produces dotted text, and getByName parses a literal address without a DNS
		// lookup.
		return InetAddress.getByName(IpUtils.Intl2IP(ip));
	}

	/**
	 * Joins all lines with no separator, then trims, so "a\nb" gives "ab"; null in gives null out,
	 * and the stream is closed after reading.
	 */
	private static String readText(InputStream is) throws IOException {
		if (is == null) {
			return null;
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}
		reader.close();
		return sb.toString().trim();
	}

	/**
	 * Opens the tunnel on a protected socket, over TLS, with the session cookie.
	 */
	private boolean openTunnel() {
		try {
			Socket socket = new Socket();
			// protect keeps this socket's traffic off the VPN, so tunnel packets don't loop back
			// into the tun interface; a failure is only logged, and the connect goes on.
			if (!protect(socket)) {
				LogTool.Log(Log.ERROR, TAG, "protect failed");
			}
			socket.connect(new InetSocketAddress(VPNServiceManager.IP, vpnServiceManager.port), 30000);
			// TLS is layered over the already-connected plain socket; autoClose true means closing
			// tunnel also closes that socket.
			tunnel = HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(socket,
					VPNServiceManager.IP, vpnServiceManager.port, true);
			// 校验网关证书的主机名，与HttpsURLConnection一致
			SSLParameters params = ((SSLSocket) tunnel).getSSLParameters();
			params.setEndpointIdentificationAlgorithm("HTTPS");
			((SSLSocket) tunnel).setSSLParameters(params);
			// The 30-second timeout covers only the handshake and the HTTP reply; it is reset to 0
			// below, so the data stream waits without limit between frames.
			tunnel.setSoTimeout(30000);
			tunnelOut = new DataOutputStream(tunnel.getOutputStream());
			// A hand-written GET that carries the session cookie, so VPNServiceManager.session
			// must already hold the login's session.
			tunnelOut.write(("GET /sslvpn/action/TUNNEL HTTP/1.1\r\nHost: " + VPNServiceManager.IP
					+ "\r\nCookie: Dptech_SSLID=" + VPNServiceManager.session + "\r\n\r\n").getBytes("UTF-8"));
			tunnelOut.flush();
			DataInputStream in = new DataInputStream(tunnel.getInputStream());
			String status = readLine(in);
			LogTool.Log(Log.INFO, TAG, "tunnel " + status);
			// Reads header lines up to the empty line; if the stream ends first, readLine throws
			// and the method returns false.
			while (readLine(in).length() > 0) {
				// 跳过响应头
			}
			tunnel.setSoTimeout(0);
			// Only an HTTP/1.1 200 status counts as opened; the bytes after the headers are the
			// framed stream.
			return status.startsWith("HTTP/1.1 200");
		} catch (IOException e) {
			LogTool.Log(Log.ERROR, TAG, "openTunnel " + e.toString());
			return false;
		}
	}

	/**
	 * Reads one byte at a time up to '\n' and drops '\r', so no frame bytes after the headers are
	 * consumed, as a buffered reader would do. A stream that ends before any byte throws, while a
	 * last line without '\n' is returned.
	 */
	private static String readLine(DataInputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				sb.append((char) c);
			}
		}
		if (c == -1 && sb.length() == 0) {
			throw new IOException("tunnel closed");
		}
		return sb.toString();
	}

	/**
	 * Adapter to gateway: each IP packet is encoded into encBuf and sent as one frame.
	 */
	private void sendPackets() {
		try {
			// Each read on the tun descriptor returns one IP packet.
			FileInputStream in = new FileInputStream(tunInterface.getFileDescriptor());
			byte[] packet = new byte[MyIPSec.MAX_PACKAGE];
			int length;
			// A read of 0 or -1 ends the loop, and so does the exception thrown once close shuts
			// the interface.
			while ((length = in.read(packet)) > 0) {
				int encLength = ipsec.ipsecEncode(packet, ipsec.encBuf, length, MyIPSec.MAX_PACKAGE);
				// A packet that fails to encode is dropped, and the loop goes on.
				if (encLength <= 0) {
					continue;
				}
				// The service's monitor, which close also takes, keeps each frame's three writes
				// together and makes close wait until a frame is fully written.
				synchronized (this) {
					tunnelOut.writeByte(FRAME_PACKET);
					// Two bytes, big-endian, read back with readUnsignedShort, so lengths run from
					// 0 to 65535.
					tunnelOut.writeShort(encLength);
					tunnelOut.write(ipsec.encBuf, 0, encLength);
					tunnelOut.flush();
				}
			}
		} catch (Exception e) {
			LogTool.Log(Log.INFO, TAG, "sendPackets " + e.toString());
		}
	}

	/**
	 * Gateway to adapter, until the tunnel ends.
	 *
	 * @return the reason: the code the gateway closed the session with, or 2003
	 */
	private int receivePackets() {
		try {
			DataInputStream in = new DataInputStream(tunnel.getInputStream());
			FileOutputStream out = new FileOutputStream(tunInterface.getFileDescriptor());
			byte[] frame = new byte[MyIPSec.MAX_PACKAGE];
			while (true) {
				// Blocks here between frames, since the socket timeout is 0.
				int type = in.readUnsignedByte();
				int length = in.readUnsignedShort();
				// For a close frame the length field carries the gateway's reason code, and no
				// payload follows.
				if (type == FRAME_CLOSE) {
					return length;
				}
				// readFully waits for the whole payload; a length above MAX_PACKAGE makes it
				// throw, which ends the loop like a dropped tunnel.
				in.readFully(frame, 0, length);
				int decLength = ipsec.ipsecDecode(frame, length, ipsec.decBuf, MyIPSec.MAX_PACKAGE);
				// A frame that decodes to nothing is dropped.
				if (decLength > 0) {
					out.write(ipsec.decBuf, 0, decLength);
				}
			}
		} catch (Exception e) {
			LogTool.Log(Log.INFO, TAG, "receivePackets " + e.toString());
		}
		// Reached on any exception, including those caused by close.
		return VPNServiceManager.VPN_SERVICE_CONNECT_CLOSED;
	}

	/**
	 * Can be called more than once: the fields are nulled, so a later call only clears isOnline
	 * again. Closing the tunnel first unblocks receivePackets, closing the interface unblocks the
	 * send thread's read, and ipsec is cleaned up last.
	 */
	private synchronized void close() {
		isOnline = false;
		try {
			if (tunnel != null) {
				tunnel.close();
			}
			if (tunInterface != null) {
				tunInterface.close();
			}
		} catch (IOException e) {
			LogTool.printStackTrace(e);
		}
		tunnel = null;
		tunInterface = null;
		if (ipsec != null) {
			ipsec.ipsecCleanup();
			ipsec = null;
		}
	}
}
