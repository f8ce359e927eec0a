package com.apps.balli.acheckbook_ledger.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the broadcast and returns without doing any work; nothing is scheduled here.
 */
public class ReminderBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
