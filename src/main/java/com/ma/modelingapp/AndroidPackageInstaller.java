package com.ma.modelingapp;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

// Commits a downloaded APK through the platform package-installer session API.
// The result returns via InstallResultReceiver.
public final class AndroidPackageInstaller {
	private AndroidPackageInstaller() {
	}

	public static boolean canRequestPackageInstalls(Context ctx) {
		try {
			return ctx.getPackageManager().canRequestPackageInstalls();
		} catch (Throwable ignored) {
			return false;
		}
	}

	// Opens the per-package "allow installs from this source" page.
	// Returns whether the page could be started.
	public static boolean openUnknownSourcesSettings(Context ctx) {
		try {
			Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
			intent.setData(Uri.parse("package:" + ctx.getPackageName()));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(intent);
			return true;
		} catch (Throwable ignored) {
			return false;
		}
	}

	public static boolean install(Context ctx, String apkPath) {
		File source = new File(apkPath);
		if (!source.isFile()) {
			return false;
		}
		try {
			PackageInstaller installer = ctx.getPackageManager().getPackageInstaller();
			PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
			int sessionId = installer.createSession(params);
			PackageInstaller.Session session = installer.openSession(sessionId);
			try {
				try (OutputStream out = session.openWrite("app.apk", 0, source.length())) {
					InputStream in = new FileInputStream(source);
					try {
						byte[] buffer = new byte[65536];
						int read;
						while ((read = in.read(buffer)) > 0) {
							out.write(buffer, 0, read);
						}
						session.fsync(out);
					} finally {
						// A failed close of the source file does not fail the install.
						try {
							in.close();
						} catch (Throwable ignored) {
						}
					}
				}
				session.commit(resultIntent(ctx, sessionId).getIntentSender());
			} catch (Throwable failure) {
				// Drops the staged data of a session that was not committed.
				session.abandon();
				throw failure;
			} finally {
				session.close();
			}
			return true;
		} catch (Throwable ignored) {
			return false;
		}
	}

	private static PendingIntent resultIntent(Context ctx, int sessionId) {
		Intent intent = new Intent(ctx, InstallResultReceiver.class);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= 31) {
			flags |= PendingIntent.FLAG_MUTABLE;
		}
		return PendingIntent.getBroadcast(ctx, sessionId, intent, flags);
	}
}
