/*
 * Stand-in for com.facebook.widget.MyLoginButton, the project's copy of the Facebook SDK 3.x
 * login button: a plain Button. The app sets its text and click handling and logs in itself;
 * the button only keeps the read permissions it is given.
 */
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import java.util.Arrays;
import java.util.List;

public class MyLoginButton extends Button {

	private List<String> readPermissions;

	public MyLoginButton(Context context) {
		super(context);
	}

	public MyLoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyLoginButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The permissions are kept but never read; the SDK's login button asks for its read
	 * permissions when a click opens a session.
	 */
	public void setReadPermissions(String... permissions) {
		readPermissions = Arrays.asList(permissions);
	}
}
