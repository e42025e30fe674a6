/*
 * Handles the positive button by passing the callback names and value "0" to
 * Extension.SendMessage.
 */
package com.ralsazo.android;

import android.content.DialogInterface;

class YesClickListener implements DialogInterface.OnClickListener {
	public void onClick(DialogInterface dialog, int which) {
		Extension.SendMessage(NativeDialog.CallbackGameObjectName, NativeDialog.CallbackMethodName, NativeDialog.YesCallbackValue);
	}
}
