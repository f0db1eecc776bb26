/*
 * Builds and immediately shows a message dialog, with or without a title, whose single OK button
 * only closes it, and returns the shown dialog.
 */
package com.norbelor.second.utils;

import android.app.AlertDialog;
import android.content.Context;

public class MyAlertDialog {

	public static AlertDialog simpleMessageAlert(Context context, String title, String msg)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton("OK", null);
		return builder.show();
	}

	public static AlertDialog simpleMessageAlert(Context context, String msg)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(msg);
		builder.setPositiveButton("OK", null);
		return builder.show();
	}
}
