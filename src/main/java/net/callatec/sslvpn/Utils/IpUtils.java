/*
 * Converts between dotted IPv4 strings and their 32-bit value held in a long, and counts the set
 * bits of a mask.
 */
package net.callatec.sslvpn.Utils;

public class IpUtils {
    public static long IP2Intl(String ip) {
        long ret = 0;
        long[] arr = new long[4];
        int pos[] = new int[3];
        pos[0] = ip.indexOf(".");
        pos[1] = ip.indexOf(".", pos[0] + 1);
        pos[2] = ip.indexOf(".", pos[1] + 1);
        arr[0] = Long.parseLong(ip.substring(0, pos[0]));
        arr[1] = Long.parseLong(ip.substring(pos[0] + 1, pos[1]));
        arr[2] = Long.parseLong(ip.substring(pos[1] + 1, pos[2]));
        arr[3] = Long.parseLong(ip.substring(pos[2] + 1));
        ret = (arr[0] << 24) + (arr[1] << 16) + (arr[2] << 8) + arr[3];
        return ret;
    }

    public static String Intl2IP(long ip) {
        StringBuffer sb = new StringBuffer("");
        sb.append(String.valueOf(((ip >>> 24) & 0xff)));
        sb.append(".");
        sb.append(String.valueOf(((ip & 0xffffff) >>> 16)));
        sb.append(".");
        sb.append(String.valueOf(((ip & 0xffff) >>> 8)));
        sb.append(".");
        sb.append(String.valueOf((ip & 0xff)));
        return sb.toString();
    }

    public static int getMaskLen(String mask){
        long l = IP2Intl(mask);
        return getMaskLen(l);
    }

    // Counts the set bits in the low 32 bits of the mask
    public static int getMaskLen(long lmask){
        int count = 0;
        for (int i = 0; i < 32; i++) {
            if ((lmask & 1) == 1) {
                ++count;
            }
            lmask = lmask >> 1;
        }
        return count;
    }

}
