/*
 * Lets the user pick a document of an expected type and hands back a readable path in the app
 * cache. launch normalizes the extension, marks state pending and starts this activity, and
 * onCreate opens the open-document picker. onActivityResult passes the picked Uri to a worker
 * running copyToCache, and complete publishes a path or an error before the activity finishes.
 * copyToCache checks the display name, empties the cache sub-directory, writes a sanitized copy
 * and deletes it on failure. Callers poll state until STATE_DONE, then read resultPath and
 * resultError.
 */
package com.ma.modelingapp;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

// Transient helper that brokers a SAF file selection. Reports a local-cache
// path back through static fields consumed by polling. The picked file is
// copied to app-private cache on a background thread.
public final class FilePickerActivity extends Activity {
	/**
	 * Identifies the picker request; onActivityResult hands any other request code to the
	 * superclass.
	 */
	private static final int REQUEST_OPEN = 19777;
	private static final String EXTRA_TITLE = "ma.title";
	private static final String EXTRA_EXT = "ma.ext";
	/**
	 * Cache sub-directory that holds only the most recent copied pick.
	 */
	private static final String DIR_NAME = "picked";

	// Outcome states. When resultPath is null, resultError names the failure
	// (null when the user cancelled).
	public static final int STATE_IDLE = 0;
	public static final int STATE_PENDING = 1;
	public static final int STATE_DONE = 2;

	/**
	 * A cancel is reported as done with both resultPath and resultError null, which callers tell
	 * apart from failures.
	 */
	public static final String ERR_CANCELLED = null;

	/**
	 * Written by complete from the UI thread or the copy worker, always after path and error.
	 */
	public static volatile int state = STATE_IDLE;
	public static volatile String resultPath = null;
	public static volatile String resultError = null;

	// Set while the worker copies the picked file. A launch is refused and
	// onDestroy does not report a dismissal while it is set (nor while the
	// activity is recreated for a configuration change).
	private static volatile boolean copyInFlight;

	// True while a selection is in progress.
	public static boolean isPending() {
		return state == STATE_PENDING;
	}

	// Clears the outcome and returns to idle.
	public static void reset() {
		// Does not check for a pending selection; launch calls it only after refusing a pending or
		// copying one.
		state = STATE_IDLE;
		resultPath = null;
		resultError = null;
	}

	// Begins a selection. Returns true if the picker activity was started. A second
	// launch while one is pending or copying is refused.
	public static boolean launch(Activity activity, String title, String extension) {
		if (state == STATE_PENDING || copyInFlight) {
			return false;
		}
		reset();
		// A null activity still ends as done with ERR_OPEN_FAILED, so a poller does not wait
		// forever.
		if (activity == null) {
			complete(null, ERR_OPEN_FAILED);
			return false;
		}
		state = STATE_PENDING;
		try {
			Intent intent = new Intent(activity, FilePickerActivity.class);
			intent.putExtra(EXTRA_TITLE, title);
			// Stored normalized; for example ".GLB" becomes "glb".
			intent.putExtra(EXTRA_EXT, normalizeExtension(extension));
			activity.startActivity(intent);
			return true;
		} catch (Throwable ignored) {
			complete(null, ERR_OPEN_FAILED);
			return false;
		}
	}

	/**
	 * Codes written to resultError. ERR_WRONG_TYPE means the picked file's display name lacks the
	 * expected extension.
	 */
	public static final String ERR_OPEN_FAILED = "open_failed";
	public static final String ERR_COPY_FAILED = "copy_failed";
	public static final String ERR_DISMISSED = "dismissed";
	public static final String ERR_WRONG_TYPE = "wrong_type";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recreated after a configuration change: the open picker answers this
		// instance, so a second one is not started.
		if (savedInstanceState != null) {
			if (!copyInFlight && state == STATE_PENDING) {
				return;
			}
			finish();
			return;
		}
		// A missing intent or extra falls back to "glb" through normalizeExtension.
		String extension = normalizeExtension(getIntent() == null ? null : getIntent().getStringExtra(EXTRA_EXT));
		String title = getIntent() == null ? null : getIntent().getStringExtra(EXTRA_TITLE);
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		// For non-image extensions any MIME type is offered; the type is checked after the pick,
		// against the display name.
		intent.setType("*/*");
		// For images, restrict the picker to PNG and JPEG.
		if ("image".equals(extension)) {
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/png", "image/jpeg" });
		}
		if (title != null && title.length() > 0) {
			intent.putExtra(Intent.EXTRA_TITLE, title);
		}
		try {
			startActivityForResult(intent, REQUEST_OPEN);
		} catch (Throwable ignored) {
			complete(null, ERR_OPEN_FAILED);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_OPEN) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		// A cancel or an empty result yields null, reported as done with both fields null.
		Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
		if (uri == null) {
			complete(null, ERR_CANCELLED);
			finish();
			return;
		}
		// Read from the launching intent, which a recreated instance keeps, so the check uses the
		// value given to launch.
		final String ext = normalizeExtension(getIntent() != null ? getIntent().getStringExtra(EXTRA_EXT) : null);
		// Set before the worker starts, so an onDestroy during the copy does not replace the
		// outcome with ERR_DISMISSED.
		copyInFlight = true;
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					CopyOutcome outcome = copyToCache(uri, ext);
					complete(outcome.path, outcome.error);
				} catch (Throwable failure) {
					// Any exception escaping copyToCache still ends the selection as
					// ERR_COPY_FAILED.
					complete(null, ERR_COPY_FAILED);
				} finally {
					// Cleared before finish is posted; state is already done by then, so onDestroy
					// reports nothing more.
					copyInFlight = false;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							finish();
						}
					});
				}
			}
		}, "ma-file-copy");
		worker.start();
	}

	@Override
	protected void onDestroy() {
		// Reports a dismissal only when the user left without a result: pending, no copy running
		// and no configuration change.
		if (state == STATE_PENDING && !copyInFlight && !isChangingConfigurations()) {
			complete(null, ERR_DISMISSED);
		}
		super.onDestroy();
	}

	private static void complete(String path, String error) {
		resultPath = path;
		resultError = error;
		state = STATE_DONE;
	}

	/**
	 * Outcomes built by success carry only a path and those built by failure only an error, so
	 * complete receives both in one call.
	 */
	private static final class CopyOutcome {
		final String path;
		final String error;

		private CopyOutcome(String path, String error) {
			this.path = path;
			this.error = error;
		}

		static CopyOutcome success(String path) {
			return new CopyOutcome(path, null);
		}

		static CopyOutcome failure(String error) {
			return new CopyOutcome(null, error);
		}
	}

	/**
	 * Trims, lowercases and strips leading dots, so " ..OBJ " becomes "obj"; null, empty or
	 * all-dot input gives "glb".
	 */
	private static String normalizeExtension(String extension) {
		if (extension == null) {
			return "glb";
		}
		String value = extension.trim().toLowerCase(Locale.US);
		while (value.startsWith(".")) {
			value = value.substring(1);
		}
		return value.length() == 0 ? "glb" : value;
	}

	private CopyOutcome copyToCache(Uri uri, String ext) {
		String displayName = queryDisplayName(uri);
		// A null display name skips the type check, and sanitizeName then makes up the cached
		// file's name.
		if (displayName != null && !hasExtension(displayName, ext)) {
			return CopyOutcome.failure(ERR_WRONG_TYPE);
		}
		File directory = new File(getCacheDir(), DIR_NAME);
		if (!directory.isDirectory() && !directory.mkdirs()) {
			return CopyOutcome.failure(ERR_COPY_FAILED);
		}
		// Keep at most one pick live in a dedicated cache sub-dir.
		clearDirectory(directory);
		File destination = new File(directory, sanitizeName(displayName, ext));

		InputStream in = null;
		OutputStream out = null;
		try {
			ContentResolver resolver = getContentResolver();
			if (resolver == null) {
				return CopyOutcome.failure(ERR_COPY_FAILED);
			}
			in = resolver.openInputStream(uri);
			if (in == null) {
				return CopyOutcome.failure(ERR_COPY_FAILED);
			}
			out = new FileOutputStream(destination);
			byte[] buffer = new byte[65536];
			int read;
			long total = 0L;
			// Stops at the first read of zero or fewer bytes; -1 marks the end of the stream.
			while ((read = in.read(buffer)) > 0) {
				total += read;
				// Cap image copies at 16 MiB so an oversized or endless stream
				// cannot fill app-private storage.
				if ("image".equals(ext) && total > 16L * 1024L * 1024L) {
					// The size check runs before the write, so at most 16777216 bytes reach the
					// file. The catch then deletes the partial copy.
					throw new IOException("image exceeds size limit");
				}
				out.write(buffer, 0, read);
			}
			out.flush();
			return CopyOutcome.success(destination.getAbsolutePath());
		} catch (Throwable failure) {
			deleteQuietly(destination);
			return CopyOutcome.failure(ERR_COPY_FAILED);
		} finally {
			// Both streams close on every path, including the early returns above.
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	/**
	 * Returns the provider's display name, or null when the query throws, yields no row or lacks
	 * the column.
	 */
	private String queryDisplayName(Uri uri) {
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				if (index >= 0) {
					return cursor.getString(index);
				}
			}
		} catch (Throwable ignored) {
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Throwable ignored) {
				}
			}
		}
		return null;
	}

	/**
	 * For "image" accepts .png, .jpg or .jpeg in any case. Otherwise the name must end in "." plus
	 * the extension, so "Tree.GLB" matches "glb".
	 */
	private static boolean hasExtension(String name, String extension) {
		if (name == null) {
			return false;
		}
		String lower = name.toLowerCase(Locale.US);
		if ("image".equals(extension)) {
			return lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg");
		}
		return lower.endsWith("." + extension);
	}

	/**
	 * Keeps the last path segment and replaces each character other than a letter, digit, dot,
	 * underscore or hyphen. "a/My Model (1).glb" with "glb" becomes "My_Model__1_.glb", and a null
	 * or non-matching name becomes "model." plus the extension.
	 */
	private static String sanitizeName(String displayName, String extension) {
		String base = displayName == null ? "" : displayName;
		int slash = Math.max(base.lastIndexOf('/'), base.lastIndexOf('\\'));
		if (slash >= 0) {
			base = base.substring(slash + 1);
		}
		base = base.replaceAll("[^A-Za-z0-9._-]", "_");
		if (!hasExtension(base, extension)) {
			base = "model." + extension;
		}
		return base;
	}

	/**
	 * Deletes each direct child; a null listing returns without deleting anything.
	 */
	private static void clearDirectory(File directory) {
		File[] children = directory.listFiles();
		if (children == null) {
			return;
		}
		for (int i = 0; i < children.length; i++) {
			deleteQuietly(children[i]);
		}
	}

	/**
	 * Deletion failures are ignored, and no caller checks whether the file is gone.
	 */
	private static void deleteQuietly(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		try {
			file.delete();
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Accepts either stream type, so copyToCache closes input and output the same way; close
	 * failures are ignored.
	 */
	private static void closeQuietly(Object stream) {
		if (stream == null) {
			return;
		}
		try {
			if (stream instanceof InputStream) {
				((InputStream) stream).close();
			} else if (stream instanceof OutputStream) {
				((OutputStream) stream).close();
			}
		} catch (Throwable ignored) {
		}
	}
}
