/*
 * Extends Res_Base with a shortcut string and the net, mask and hide longs, stored and returned
 * exactly as given with no checks.
 */
package com.example.sslvpn_android_sdk;

public class Res_ShortCut extends Res_Base {
  
    private String shortcut;
    private long net;
    private long mask;
    private long hide;

/**
 * Passes id, name and title up to Res_Base and keeps the other four values here.
 */
public Res_ShortCut(int id, String name, String title, String shortcut,long net,long mask,long hide) {  
    super(id, name, title);
    this.shortcut=shortcut;
    this.net=net;
    this.mask=mask;
    this.hide=hide;
}  
  
public Res_ShortCut() {  
    super();  
}

public long getHide() {
    return hide;
}

public long getMask() {
	return mask;
}

public long getNet() {
	return net;
}

public String getShortcut() {
	return shortcut;
}

public void setHide(long hide) {
	this.hide = hide;
}

public void setMask(long mask) {
	this.mask = mask;
}

public void setNet(long net) {
	this.net = net;
}

public void setShortcut(String shortcut) {
	this.shortcut = shortcut;
}  
    

}
