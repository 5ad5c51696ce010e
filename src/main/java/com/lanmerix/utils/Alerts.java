/*
 * Shows a dialog whose title is the given message, with OK and No buttons wired to the given click
 * listeners.
 */
package com.lanmerix.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

public class Alerts 
{

	public static void show(Context context, String message, OnClickListener callback)
	{
		// Supplies a do-nothing listener for No, so that button only dismisses the dialog.
		show(context, message, callback, new OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
			}
		});
	}
	
	public static void show(Context context, String message, OnClickListener callbackYes, OnClickListener callbackNo)
	{
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(message);

		builder.setPositiveButton("OK", callbackYes);
		
		builder.setNegativeButton("No", callbackNo);
		
		builder.show();

	}
}
