/*
 * Drives FilePickerActivity. launch from a host starts it, and it issues ACTION_OPEN_DOCUMENT. The
 * test answers with a fixture Uri or a cancel, waits for the activity to finish, and reads
 * resultPath, resultError and state from static fields. The tests cover copying a picked .glb into
 * cache/picked under its display name, refusing another extension with ERR_WRONG_TYPE, and a
 * cancel that sets neither field. They also check that recreating the activity mid-pick keeps the
 * pick pending without opening a second picker.
 */
package com.ma.modelingapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FilePickerActivityTest {
	private Activity host;

	@Before
	public void setUp() {
		// The outcome fields are static and persist across tests, so they are cleared before each
		// one.
		FilePickerActivity.reset();
		DocumentsFixture.register();
		host = Robolectric.buildActivity(ModelingActivity.class).setup().get();
	}

	// Launches a pick of a .glb file and answers the document picker with the given result.
	private FilePickerActivity pick(int resultCode, Uri picked) throws Exception {
		// ".GLB" is accepted as the extension. The second launch, with a form that the rotation
		// test shows is also valid, returns false because the first pick has not finished.
		assertTrue(FilePickerActivity.launch(host, "Open model", ".GLB"));
		assertFalse(FilePickerActivity.launch(host, "Open model", "glb"));
		Intent started = shadowOf(host).getNextStartedActivity();
		assertNotNull(host.getPackageManager().resolveActivity(started, 0));
		// The picker is built from the exact intent the host started, as the system would deliver
		// it.
		FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, started).setup().get();
		Intent open = shadowOf(picker).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
		assertEquals("Open model", open.getStringExtra(Intent.EXTRA_TITLE));
		// A cancel passes no data intent; otherwise the data is the fixture Uri chosen by the
		// test.
		shadowOf(picker).receiveResult(open, resultCode, picked == null ? null : new Intent().setData(picked));
		DocumentsFixture.idleUntilFinishing(picker);
		assertTrue(picker.isFinishing());
		// Success, wrong type and cancel all end in STATE_DONE; only the result fields tell them
		// apart.
		assertEquals(FilePickerActivity.STATE_DONE, FilePickerActivity.state);
		return picker;
	}

	@Test
	public void pickedModelIsCopiedIntoTheCache() throws Exception {
		byte[] model = { 'g', 'l', 'T', 'F', 2, 0, 0, 0 };
		FilePickerActivity picker = pick(Activity.RESULT_OK, DocumentsFixture.put("cube.glb", model));
		// The copy is named by the provider's DISPLAY_NAME, so for the Uri .../cube.glb it becomes
		// cache/picked/cube.glb.
		File copy = new File(new File(picker.getCacheDir(), "picked"), "cube.glb");
		assertEquals(copy.getAbsolutePath(), FilePickerActivity.resultPath);
		assertNull(FilePickerActivity.resultError);
		assertArrayEquals(model, Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void pickOfAnotherTypeIsRefused() throws Exception {
		// The .png name fails the .GLB filter; its one-byte content is never examined.
		pick(Activity.RESULT_OK, DocumentsFixture.put("cube.png", new byte[] { 1 }));
		assertNull(FilePickerActivity.resultPath);
		assertEquals(FilePickerActivity.ERR_WRONG_TYPE, FilePickerActivity.resultError);
	}

	@Test
	public void cancelEndsWithNoError() throws Exception {
		pick(Activity.RESULT_CANCELED, null);
		assertNull(FilePickerActivity.resultPath);
		assertNull(FilePickerActivity.resultError);
	}

	@Test
	public void rotationWhileThePickerIsOpenKeepsThePickPending() throws Exception {
		assertTrue(FilePickerActivity.launch(host, "Open model", "glb"));
		ActivityController<FilePickerActivity> controller = Robolectric.buildActivity(FilePickerActivity.class, shadowOf(host).getNextStartedActivity()).setup();
		Intent open = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		// Clearing the queue leaves only activities started after recreation for the check below.
		shadowOf(controller.get()).clearNextStartedActivities();
		// recreate destroys the instance and builds a new one, as a rotation does.
		FilePickerActivity rotated = controller.recreate().get();
		assertEquals(FilePickerActivity.STATE_PENDING, FilePickerActivity.state);
		// The queue is drained; none of its entries may be a second ACTION_OPEN_DOCUMENT, since
		// the first picker is still open.
		for (Intent next; (next = shadowOf(rotated).getNextStartedActivity()) != null;) {
			assertNotEquals(Intent.ACTION_OPEN_DOCUMENT, next.getAction());
		}
		// The result arrives at the new instance, answering the request made by the old one, and
		// must still be copied.
		shadowOf(rotated).receiveResult(open, Activity.RESULT_OK, new Intent().setData(DocumentsFixture.put("cube.glb", new byte[] { 1 })));
		DocumentsFixture.idleUntilFinishing(rotated);
		assertEquals(new File(new File(rotated.getCacheDir(), "picked"), "cube.glb").getAbsolutePath(), FilePickerActivity.resultPath);
	}
}
