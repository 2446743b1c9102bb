/*
 * A plain record of id, name, title and descript. The no-argument constructor leaves every field
 * at its default, null or 0, and afterwards only name and descript can be set.
 */
package com.example.sslvpn_android_sdk;

public class Res_Base {
    private int id;
    private String name;
    private String title;
    private String descript;

public Res_Base(int id, String name, String title) {
    super();
    this.id = id;
    this.name = name;
    this.title = title;
}

public Res_Base() {
    super();
}

public void setName(String name) {
	this.name = name;
}

public void setDescript(String descript) {
	this.descript = descript;
}
}
