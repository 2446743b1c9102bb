/*
 * Pairs a phone number string with an int type and a retry count, all mutable through setters.
 */
package com.example.sslvpn_android_sdk;

public class TelephoneNumber {
  
	private String telephoneNumber;
	private int type;
    private int retryTime;

/**
 * retryTime is not taken here, so it starts at 0 until setRetryTime is called.
 */
public TelephoneNumber(String telephoneNumber,int type) {  
    super();  
    this.telephoneNumber = telephoneNumber; 
    this.type= type;
}  

public TelephoneNumber() {
	
}

public int getRetryTime() {
	return retryTime;
}

public String getTelephoneNumber() {
	return telephoneNumber;
}

public int getType() {
	return type;
}

public void setRetryTime(int retryTime) {
	this.retryTime = retryTime;
}

public void setTelephoneNumber(String telephoneNumber) {
	this.telephoneNumber = telephoneNumber;
}

public void setType(int type) {
	this.type = type;
}
    
}
