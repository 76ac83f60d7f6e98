/*
 * Shows each JavaScript alert as a native dialog and keeps the page's JsResult until OK is
 * pressed; onJsAlert stores it and onClick confirms and clears it.
 */
package it.obleto.scoreweb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * An alert handler creating an AlertDialog and deferring the browser
 */

public final class ScoreWebChromeClient extends WebChromeClient
	implements DialogInterface.OnClickListener
{
	private JsResult pendingAlert;
	public void onClick(final DialogInterface dialog, final int which) {
		// confirm the alert once the user acknowledged it
		pendingAlert.confirm();
		pendingAlert = null;
	}
	
	@Override
	public boolean onJsAlert(final WebView view, final String url,
			final String message, final JsResult result) {
		//display a dialog
		final Context context = view.getContext();
		final AlertDialog.Builder dialog =
			new AlertDialog.Builder(context,
					AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		// Stored before the dialog is shown so the OK click can confirm it; only one pending
		// result is held.
		pendingAlert = result;
		dialog.setMessage(message);
		// The dialog can only close through OK, the one path that confirms the result.
		dialog.setCancelable(false);
		dialog.setPositiveButton("OK", this);
		// The dialog must be shown before getButton can return its button.
		final TextView acknowledgeButton =
			dialog.show().getButton(AlertDialog.BUTTON_POSITIVE);
		if (acknowledgeButton != null)
		{
			acknowledgeButton.setTextSize(22.0f);
			acknowledgeButton.setMinWidth(160);
			acknowledgeButton.setMinHeight(64);
		}
		
		// Returning true makes the WebView skip its own alert handling.
		return true;
	}
}
