/*
 * Binds native IPsec init, cleanup, encode and decode routines. The three native libraries are
 * loaded in the listed order when the class is first initialized. Each instance holds two
 * 65535-byte buffers sized by MAX_PACKAGE.
 */
package com.example.sslvpn_android_sdk;

public class MyIPSec {
    public static final int MAX_PACKAGE = 65535;
    public byte[] encBuf = new byte[MAX_PACKAGE];
    public byte[] decBuf = new byte[MAX_PACKAGE];

    static {
        System.out.println(System.getProperty("java.library.path"));
        System.loadLibrary("crypto_1_1");
        System.loadLibrary("ssl_1_1");
        System.loadLibrary("sslvpncrypto");
    }

    public native int ipsecInit(String keyName, int length);

    public native int ipsecCleanup();

    public native int ipsecEncode(byte[] input, byte[] output, int inLength, int outLength);

    public native int ipsecDecode(byte[] input, int inLength, byte[] output, int outLength);
}
