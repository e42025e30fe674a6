/*
 * Handles the negative button by passing the callback names and value "1" to
 * Extension.SendMessage.
 */
package com.ralsazo.android;

import android.content.DialogInterface;

class NoClickListener implements DialogInterface.OnClickListener {
	public void onClick(DialogInterface dialog, int which) {
		Extension.SendMessage(NativeDialog.CallbackGameObjectName, NativeDialog.CallbackMethodName, NativeDialog.NoCallbackValue);
	}
}
