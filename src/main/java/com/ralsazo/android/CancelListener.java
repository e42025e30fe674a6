/*
 * Reports a dialog dismissed without a button press by passing value "3" to Extension.SendMessage.
 */
package com.ralsazo.android;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnCancelListener {
	public void onCancel(DialogInterface dialog) {
		Extension.SendMessage(NativeDialog.CallbackGameObjectName, NativeDialog.CallbackMethodName, NativeDialog.CancelCallbackValue);
	}
}
