/*
 * Extends Res_Base with three strings, url, href and protocol, that are stored as given; none is
 * parsed, joined or validated.
 */
package com.example.sslvpn_android_sdk;

public class Res_Web extends Res_Base {
  
    private String url;
    private String href;
    private String protocol;

public Res_Web(int id, String name, String title, String url, String href, String protocol) {  
    super(id, name, title);
    this.url=url;
    this.href=href;
    this.protocol=protocol;
}  
  
/**
 * Runs the no-argument Res_Base constructor and leaves url, href and protocol null for the
 * setters.
 */
public Res_Web() {  
    super();  
}

public String getHref() {
	return href;
}

public String getProtocol() {
	return protocol;
}

public String getUrl() {
	return url;
}

public void setHref(String href) {
	this.href = href;
}

public void setProtocol(String protocol) {
	this.protocol = protocol;
}

public void setUrl(String url) {
	this.url = url;
}
    

}
