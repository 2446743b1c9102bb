/*
 * Holds one row of the resource list as plain fields, filled by setters and read by getters, with
 * nothing checked or derived. Every field keeps Java's default, null or 0, until its setter runs,
 * so readers must cope with unset values. hide can be set but has no getter here, so it is only
 * ever written in this class.
 */
package com.example.sslvpn_android_client;

/**
 * One row of the resource list: a shortcut, a web page or an IP network.
 */
public class Resource {
	private String type;
	private String name;
	private String href;
	private String host;
	private int hide;
	private int imageId;
	private int maskLen;

	public String getHost() {
		return host;
	}

	public String getHref() {
		return href;
	}

	public int getImageId() {
		return imageId;
	}

	public int getMaskLen() {
		return maskLen;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public void setHide(int hide) {
		this.hide = hide;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public void setImageId(int imageId) {
		this.imageId = imageId;
	}

	public void setMaskLen(int maskLen) {
		this.maskLen = maskLen;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(String type) {
		this.type = type;
	}
}
