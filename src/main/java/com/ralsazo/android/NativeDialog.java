/*
 * Shows a native alert dialog with up to three buttons and reports the user's choice as a string
 * code to the callback set by SetCallbackNames. Each button and the cancel path has its own
 * listener class, which reads the static callback names only when fired, so names changed while a
 * dialog is open apply to its reply.
 */
package com.ralsazo.android;

import android.app.AlertDialog;

public class NativeDialog {
	public static String CallbackGameObjectName = "";
	public static String CallbackMethodName = "";
	
	/**
	 * Codes sent back: yes "0", no "1", alt "2", cancel "3".
	 */
	public static final String YesCallbackValue = "0"; 
	public static final String NoCallbackValue = "1";
	public static final String AltCallbackValue = "2";
	public static final String CancelCallbackValue = "3";
	
	public static void SetCallbackNames(String Object, String Callback)
	{
		NativeDialog.CallbackGameObjectName = Object;
		NativeDialog.CallbackMethodName = Callback;
	}
	
	// The dialog must be built on the UI thread; buttons with empty labels are omitted
	public static void Show(String Title, String Message, String Yes, String No, String Alt)
	{
		// The parameters are copied into finals so the anonymous Runnable can capture them.
		final String title = Title;
		final String message = Message;
		final String yesbutton = Yes;
		final String nobutton = No;
		final String altbutton = Alt;
		
		Extension.GetUnityActivity().runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder d = new AlertDialog.Builder(Extension.GetUnityActivity());
				
				d.setTitle(title);
				d.setMessage(message);
				
				if (yesbutton != null && yesbutton.length() != 0)
					d.setPositiveButton(yesbutton, new YesClickListener());
				
				if (nobutton != null && nobutton.length() != 0)
					d.setNegativeButton(nobutton, new NoClickListener());
				
				if (altbutton != null && altbutton.length() != 0)
					d.setNeutralButton(altbutton, new AltClickListener());
				
				d.setOnCancelListener(new CancelListener());
				
				d.show();
			}
		});
	}
}
