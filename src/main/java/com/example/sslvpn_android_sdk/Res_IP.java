/*
 * A plain value holder for a name with three long values, net, mask and hide; nothing is validated
 * or converted.
 */
package com.example.sslvpn_android_sdk;

public class Res_IP {
  
	private long net;
	private long mask;
	private long hide;
	private String name;

  
public Res_IP(long net,long mask,long hide,String name) {  
    super();  
    this.net = net; 
    this.mask= mask;
    this.hide=hide;
    this.name=name;
}  
  
/**
 * Leaves the longs at 0 and name null until the setters fill them.
 */
public Res_IP() {  
    super();  
}

public long getHide() {
	return hide;
}

public long getMask() {
	return mask;
}

public String getName() {
	return name;
}

public long getNet() {
	return net;
}

public void setHide(long hide) {
	this.hide = hide;
}

public void setMask(long mask) {
	this.mask = mask;
}

public void setName(String name) {
	this.name = name;
}

public void setNet(long net) {
	this.net = net;
}  
    

}
