/*
 * A dialog fragment that builds an AlertDialog from the title and message it was made with.
 */
package com.norratia.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Tells the user that something failed, with an OK button that closes it.
 */
@SuppressLint("ValidFragment")
public class ErrorDialog extends DialogFragment {

	private final String title;
	private final String message;

	public ErrorDialog(String title, String message) {
		this.title = title;
		this.message = message;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The OK text is found by resource name; with a null listener the button only dismisses
		// the dialog.
		return new AlertDialog.Builder(getActivity())
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(Norratia.getResourceId("string", "norratiaOk"), null)
			.create();
	}
}
