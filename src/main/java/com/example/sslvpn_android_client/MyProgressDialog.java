/*
 * A ProgressDialog subclass that adds nothing and only passes the context on.
 */
package com.example.sslvpn_android_client;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Progress dialog of the update download.
 */
public class MyProgressDialog extends ProgressDialog {

	public MyProgressDialog(Context context) {
		super(context);
	}
}
