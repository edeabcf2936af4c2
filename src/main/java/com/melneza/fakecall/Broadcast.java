/*
 * Receives the alarm that MainActivity schedules and opens the fake call screen.
 */
package com.melneza.fakecall;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class Broadcast extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The alarm has fired, so its PendingIntent is cancelled and alarmCheck finds none.
		PendingIntent sender = PendingIntent.getBroadcast(context, MainActivity.ALARM_ID, new Intent(context, Broadcast.class), PendingIntent.FLAG_NO_CREATE);
		// FLAG_NO_CREATE only looks up an existing PendingIntent and yields null when there is
		// none, hence the check.
		if (sender != null) {
			sender.cancel();
		}
		Intent pushIntent = new Intent(context, ReceiveActivity.class);
		// The receiver's context is not an activity, so starting one from it needs
		// FLAG_ACTIVITY_NEW_TASK.
		pushIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(pushIntent);

		Log.e("TAG","Broadcast");
	}
}
