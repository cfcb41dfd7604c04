package com.ma.modelingapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

// Receives the package-installer session outcome and keeps it in static
// fields for polling. -1000 marks a missing status.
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
	}
}
