package com.apps.balli.acheckbook_ledger.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.apps.balli.acheckbook_ledger.GlobalConfig;

/**
 * After a reboot, sets the daily reminder alarm again.
 */
public class ReminderBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		GlobalConfig.setReminderAlarm(context);
	}

}
