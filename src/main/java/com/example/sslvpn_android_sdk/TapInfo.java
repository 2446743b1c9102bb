/*
 * Holds five long values (net, mask, gateway and two DNS entries), read and written through
 * accessors whose names drop the v prefix of the fields.
 */
package com.example.sslvpn_android_sdk;

public class TapInfo {
	
	private long vNet ;
	private long vMask;
	private long vGW;
	private long vMainDNS;
	private long vSpareDNS;
    


/**
 * Argument order is net, mask, gateway, main DNS, spare DNS; swapping two of these longs still
 * compiles, so callers must keep the order.
 */
public TapInfo(long vNet,long vMask,long vGW,long vMainDNS, long vSpareDNS) {
    super();  
    this.vNet = vNet;  
    this.vMask= vMask;
    this.vGW=vGW;
    this.vMainDNS=vMainDNS;
    this.vSpareDNS= vSpareDNS;
}  
  
public TapInfo() {
    super();  
}

		
public long getGW() {
	return vGW;
}

public long getMainDNS() {
	return vMainDNS;
}

public long getMask() {
	return vMask;
}

public long getNet() {
	return vNet;
}

public long getSpareDNS() {
	return vSpareDNS;
}

public void setGW(long vGW) {
	this.vGW = vGW;
}

public void setMainDNS(long vMainDNS) {
	this.vMainDNS = vMainDNS;
}

public void setMask(long vMask) {
	this.vMask = vMask;
}

public void setNet(long vNet) {
	this.vNet = vNet;
}

public void setSpareDNS(long vSpareDNS) {
	this.vSpareDNS = vSpareDNS;
}  
    

}
