/*
 * Sends a caller's file to a location the user picks, one export at a time. launch checks the
 * file, marks the shared state pending and starts this activity. onCreate opens the
 * create-document picker, and onActivityResult copies the bytes to the chosen Uri on a worker
 * thread. complete publishes the outcome and the activity then finishes. share later accepts only
 * the Uri recorded by the last successful copy.
 */
package com.ma.modelingapp;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Transient helper that routes a freshly written export through the system
// document picker so it lands in user-chosen storage. Reports the resulting
// Uri string back through static fields consumed by polling. The copy runs off
// the main thread, with DocumentsContract.deleteDocument as cleanup on failure.
public final class ExportDeliveryActivity extends Activity {
	private static final int REQUEST_SAVE = 19781;

	/**
	 * Uses FilePickerActivity's state constants. A poller waits for STATE_DONE, then reads
	 * resultUri (null on cancel or failure) and resultError (null on success or cancel, else a
	 * code such as "copy_failed").
	 */
	public static volatile int state = FilePickerActivity.STATE_IDLE;
	public static volatile String resultUri = null;
	public static volatile String resultError = null;

	/**
	 * True from the picker result until the worker ends. While it is set, launch refuses and
	 * onDestroy reports no dismissal.
	 */
	private static volatile boolean copying;

	public static synchronized boolean launch(Activity activity, String source, String mime) {
		if (state == FilePickerActivity.STATE_PENDING || copying) {
			return false;
		}
		reset();
		// Invalid input returns false after reset, so the state stays idle rather than done.
		if (activity == null || source == null || !new File(source).isFile()) {
			return false;
		}
		state = FilePickerActivity.STATE_PENDING;
		try {
			Intent intent = new Intent(activity, ExportDeliveryActivity.class);
			intent.putExtra("source", source);
			intent.putExtra("mime", mime);
			activity.startActivity(intent);
			return true;
		} catch (Exception ignored) {
			complete(null, "open_failed");
			return false;
		}
	}

	/**
	 * Uri and error are written before state, so a poller that reads STATE_DONE also sees both
	 * values.
	 */
	private static void complete(String uri, String error) {
		resultUri = uri;
		resultError = error;
		state = FilePickerActivity.STATE_DONE;
	}

	// Opens the exported Uri through the platform chooser. Only the Uri of the
	// last successful copy may be shared.
	private static volatile String shareableUri;

	public static boolean share(Activity activity, String uri, String mime) {
		// Example: after a copy to Uri X, share(activity, X, mime) opens the chooser; any other
		// string, or X before a copy succeeds, returns false.
		if (activity == null || uri == null || !uri.equals(shareableUri)) {
			return false;
		}
		try {
			Uri target = Uri.parse(uri);
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType(mime);
			send.putExtra(Intent.EXTRA_STREAM, target);
			send.setClipData(ClipData.newRawUri("export", target));
			send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			activity.startActivity(Intent.createChooser(send, null));
			return true;
		} catch (Exception ignored) {
			return false;
		}
	}

	// Clears a finished result before a new launch. A live request is never cut.
	public static void reset() {
		if (state == FilePickerActivity.STATE_PENDING) {
			return;
		}
		resultUri = null;
		resultError = null;
		state = FilePickerActivity.STATE_IDLE;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// While the export is pending with no copy running, the earlier picker request still
		// answers this recreated instance, so no second picker starts. Otherwise it just finishes.
		if (savedInstanceState != null) {
			if (!copying && state == FilePickerActivity.STATE_PENDING) {
				return;
			}
			finish();
			return;
		}
		try {
			File source = new File(getIntent().getStringExtra("source"));
			Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			save.addCategory(Intent.CATEGORY_OPENABLE);
			save.setType(getIntent().getStringExtra("mime"));
			save.putExtra(Intent.EXTRA_TITLE, source.getName());
			save.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			startActivityForResult(save, REQUEST_SAVE);
		} catch (Exception ignored) {
			complete(null, "open_failed");
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		if (requestCode != REQUEST_SAVE) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		// A cancelled picker or a result without data is reported as done with both result fields
		// null.
		final Uri destination = resultCode == RESULT_OK && data != null ? data.getData() : null;
		if (destination == null) {
			complete(null, null);
			finish();
			return;
		}
		try {
			// Asks to persist only the grants the picker gave; a failure here does not stop the
			// copy.
			int permissions = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			getContentResolver().takePersistableUriPermission(destination, permissions);
		} catch (Exception ignored) {
		}
		copying = true;
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					try (InputStream in = new FileInputStream(getIntent().getStringExtra("source"));
							OutputStream out = getContentResolver().openOutputStream(destination, "wt")) {
						if (out == null) {
							throw new IOException("no_stream");
						}
						byte[] buffer = new byte[65536];
						int read;
						while ((read = in.read(buffer)) != -1) {
							out.write(buffer, 0, read);
						}
						out.flush();
					}
					// Recorded before complete, so a poller that sees success can share this Uri
					// at once.
					shareableUri = destination.toString();
					complete(shareableUri, null);
				} catch (Throwable failure) {
					try {
						// Removes the partly written document; the failure is reported as
						// copy_failed even if deletion fails.
						DocumentsContract.deleteDocument(getContentResolver(), destination);
					} catch (Exception ignored) {
					}
					complete(null, "copy_failed");
				} finally {
					copying = false;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							finish();
						}
					});
				}
			}
		}, "ma-export-copy");
		try {
			worker.start();
		} catch (Throwable failure) {
			copying = false;
			complete(null, "copy_failed");
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Reports a dismissal only when pending with no copy running and no configuration change.
		if (state == FilePickerActivity.STATE_PENDING && !copying && !isChangingConfigurations()) {
			complete(null, "dismissed");
		}
		super.onDestroy();
	}
}
