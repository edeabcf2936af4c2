/*
 * Static helpers that build and immediately show an AlertDialog with one or two buttons, taking
 * the title, message, button labels and click listeners.
 */
package com.melneza.fakecall;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

@SuppressLint("NewApi")
public class AlertUtil {
	/**
	 * This overload takes string resource ids for the title and button labels, while the message
	 * is a plain string.
	 */
	public static void twoButtonAlert(Context activity, int title, String msg,
			int okLabel, DialogInterface.OnClickListener lsnOk, int noLabel,
			DialogInterface.OnClickListener lsnNo) {
		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		b.setTitle(title);
		b.setPositiveButton(okLabel, lsnOk);
			b.setNegativeButton(noLabel, lsnNo);
		b.setMessage(msg);
		b.show();
	}
	public static void twoButtonAlert(Context activity, String title, String msg,
			String okLabel, DialogInterface.OnClickListener lsnOk, String noLabel,
			DialogInterface.OnClickListener lsnNo) {
		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		b.setTitle(title);
		b.setPositiveButton(okLabel, lsnOk);
			b.setNegativeButton(noLabel, lsnNo);
		b.setMessage(msg);
		b.show();
	}
	public static void twoButtonNoCancelAlert(Context activity, String title, String msg,
			String okLabel, DialogInterface.OnClickListener lsnOk, String noLabel,
			DialogInterface.OnClickListener lsnNo) {
		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		b.setTitle(title);
		// Not cancelable: back or a touch outside won't dismiss it, so one of the two buttons must
		// be pressed.
		b.setCancelable(false);
		b.setPositiveButton(okLabel, lsnOk);
			b.setNegativeButton(noLabel, lsnNo);
		b.setMessage(msg);
		b.show();
	}
	/**
	 * Only a positive button is added, and with the default cancelable setting the dialog can
	 * still be dismissed without pressing it.
	 */
	public static void oneButtonAlert(Context activity, String title, String msg,
			String okLabel, DialogInterface.OnClickListener lsnOk) {
		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		b.setTitle(title);
		b.setPositiveButton(okLabel, lsnOk);
		b.setMessage(msg);
		b.show();
	}

}
