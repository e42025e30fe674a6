/*
 * Handles the neutral button by passing the callback names and value "2" to Extension.SendMessage.
 */
package com.ralsazo.android;

import android.content.DialogInterface;

class AltClickListener implements DialogInterface.OnClickListener {
	public void onClick(DialogInterface dialog, int which) {
		Extension.SendMessage(NativeDialog.CallbackGameObjectName, NativeDialog.CallbackMethodName, NativeDialog.AltCallbackValue);
	}
}
