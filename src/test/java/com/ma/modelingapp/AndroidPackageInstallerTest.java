/*
 * Checks under Robolectric that AndroidPackageInstaller.install returns false for a missing file
 * and opens a package-installer session for an existing one. The test then plays the installer's
 * side by firing that session's PendingIntent with status extras, and checks what
 * InstallResultReceiver records and starts. A second test checks that canRequestPackageInstalls
 * follows the shadow package manager's flag and that openUnknownSourcesSettings opens the
 * unknown-sources screen for this package. The receiver's results are read from static fields, so
 * each send is followed by idling the main looper before they are checked.
 */
package com.ma.modelingapp;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AndroidPackageInstallerTest {
	private final Application context = RuntimeEnvironment.getApplication();

	@Test
	public void installCommitsASessionWhoseOutcomesReachTheReceiver() throws Exception {
		// The cache path is never written, so install must return false.
		assertFalse(AndroidPackageInstaller.install(context, new File(context.getCacheDir(), "missing.apk").getPath()));

		File apk = new File(context.getCacheDir(), "update.apk");
		// The test asks nothing of the file beyond that it exists with content; these four bytes
		// are all install gets to read.
		Files.write(apk.toPath(), new byte[] { 'P', 'K', 3, 4 });
		assertTrue(AndroidPackageInstaller.install(context, apk.getPath()));
		int sessionId = context.getPackageManager().getPackageInstaller().getMySessions().get(0).getSessionId();

		// The installer's part: it sends each outcome to the session's PendingIntent.
		PendingIntent outcome = PendingIntent.getBroadcast(context, sessionId, new Intent(context, InstallResultReceiver.class),
				PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
		// With FLAG_NO_CREATE, getBroadcast returns null unless a matching intent already exists.
		// Non-null therefore proves install registered one with the session id as request code and
		// InstallResultReceiver as target.
		assertNotNull(outcome);
		Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
		// The first outcome asks for user action and carries the confirmation intent in
		// EXTRA_INTENT; the receiver is expected to start it.
		outcome.send(context, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
				.putExtra(Intent.EXTRA_INTENT, confirm));
		// The broadcast is delivered through the main looper, so onReceive has run only after
		// idling.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PackageInstaller.STATUS_PENDING_USER_ACTION, InstallResultReceiver.lastStatus);
		Intent started = shadowOf(context).getNextStartedActivity();
		assertEquals(confirm.getAction(), started.getAction());
		// The receiver starts the confirmation from a non-activity context, which Android allows
		// only with FLAG_ACTIVITY_NEW_TASK.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// The same PendingIntent is reused for the final outcome, so the receiver must overwrite
		// the status and keep the message.
		outcome.send(context, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
				.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_SUCCEEDED"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PackageInstaller.STATUS_SUCCESS, InstallResultReceiver.lastStatus);
		assertEquals("INSTALL_SUCCEEDED", InstallResultReceiver.lastMessage);
	}

	@Test
	public void installPermissionFollowsThePackageManagerAndOpensItsSettings() {
		// The flag is set both ways so that a method returning a constant would fail one of the
		// two asserts.
		shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
		assertTrue(AndroidPackageInstaller.canRequestPackageInstalls(context));
		shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(false);
		assertFalse(AndroidPackageInstaller.canRequestPackageInstalls(context));

		assertTrue(AndroidPackageInstaller.openUnknownSourcesSettings(context));
		Intent settings = shadowOf(context).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
		// The data Uri names the running package, which in this test build is
		// com.ma.modelingapp.devicetest, not the Java package.
		assertEquals(Uri.parse("package:com.ma.modelingapp.devicetest"), settings.getData());
	}
}
