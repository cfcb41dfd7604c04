package com.ma.modelingapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

// Receives the package-installer session outcomes and keeps the latest in static
// fields for polling. -1000 marks a missing status. On STATUS_PENDING_USER_ACTION
// it starts the system's confirmation, whose final outcome (0 on success, else a
// failure status with its message) arrives here next.
public final class InstallResultReceiver extends BroadcastReceiver {
	public static volatile int lastStatus = -1000;
	public static volatile String lastMessage;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null) {
			return;
		}
		lastStatus = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1000);
		lastMessage = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
		if (lastStatus == PackageInstaller.STATUS_PENDING_USER_ACTION) {
			Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
			confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(confirm);
		}
	}
}
