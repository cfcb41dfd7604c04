package com.ma.modelingapp;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

// Plays the system's document storage for the tests: a provider whose documents
// are files in one folder, named by the Uri's last segment.
public class DocumentsFixture extends ContentProvider {
	static final String AUTHORITY = "com.ma.modelingapp.test.documents";

	static void register() {
		// Must run before any Uri from uri() or put() is resolved, or the content resolver has no
		// provider for AUTHORITY.
		Robolectric.setupContentProvider(DocumentsFixture.class, AUTHORITY);
	}

	static File folder() {
		File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "documents");
		// The first call creates the folder; later calls get false from mkdirs and carry on.
		folder.mkdirs();
		return folder;
	}

	static Uri put(String name, byte[] bytes) throws Exception {
		Files.write(new File(folder(), name).toPath(), bytes);
		return uri(name);
	}

	static Uri uri(String name) {
		// Writes nothing, so export tests can name a target that does not exist yet; openFile in
		// write mode then creates it.
		return Uri.parse("content://" + AUTHORITY + "/" + name);
	}

	// The copy workers post finish() to the main looper.
	static void idleUntilFinishing(Activity activity) throws InterruptedException {
		// Polls at most 500 times, 10 ms apart, about five seconds in all. On timeout it returns
		// without error, and the caller's isFinishing assert reports the failure.
		for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
		// Ignores the projection and always returns this one column and one row; for example,
		// .../cube.glb yields "cube.glb".
		cursor.addRow(new Object[] { uri.getLastPathSegment() });
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// parseMode turns "r" or "w" into flags. "w" includes create and truncate, so an export to
		// a new name makes the file.
		return ParcelFileDescriptor.open(new File(folder(), uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public String getType(Uri uri) {
		// The tests only query and open, so the type here is null and insert, delete and update do
		// nothing.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
