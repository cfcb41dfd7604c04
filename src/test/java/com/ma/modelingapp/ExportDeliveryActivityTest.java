/*
 * Drives ExportDeliveryActivity end to end. launch from a ModelingActivity host starts the helper,
 * and the helper asks for ACTION_CREATE_DOCUMENT. The test answers that request, waits for the
 * copy to finish the helper, and reads the outcome from the class's static fields. export() is
 * shared by both tests and requires state 2 whether the user saved or cancelled. share is then
 * checked to work for the Uri just saved and to return false for another.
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

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExportDeliveryActivityTest {
	private static final String MIME = "model/gltf-binary";
	/**
	 * The content matters only for the byte-for-byte comparison after the copy.
	 */
	private static final byte[] EXPORT = { 'g', 'l', 'T', 'F', 2, 0, 0, 0, 42 };

	private Activity host;

	@Before
	public void setUp() throws Exception {
		// Results live in static fields that outlive each activity, so values from an earlier test
		// must be cleared first.
		ExportDeliveryActivity.reset();
		DocumentsFixture.register();
		host = Robolectric.buildActivity(ModelingActivity.class).setup().get();
	}

	// Launches the export of a fresh file and answers the save dialog with the given result.
	private void export(int resultCode, Uri chosen) throws Exception {
		File source = new File(host.getCacheDir(), "scene.glb");
		Files.write(source.toPath(), EXPORT);
		assertTrue(ExportDeliveryActivity.launch(host, source.getAbsolutePath(), MIME));
		Intent started = shadowOf(host).getNextStartedActivity();
		// A non-null result shows that the manifest declares the helper, so the launch intent can
		// reach it.
		assertNotNull(host.getPackageManager().resolveActivity(started, 0));
		ExportDeliveryActivity helper = Robolectric.buildActivity(ExportDeliveryActivity.class, started).setup().get();
		Intent save = shadowOf(helper).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
		assertEquals(MIME, save.getType());
		// The suggested title is the source file's name, not its full path.
		assertEquals("scene.glb", save.getStringExtra(Intent.EXTRA_TITLE));
		// A cancel comes with no data intent, as the system dialog sends it.
		shadowOf(helper).receiveResult(save, resultCode, chosen == null ? null : new Intent().setData(chosen));
		DocumentsFixture.idleUntilFinishing(helper);
		assertTrue(helper.isFinishing());
		// Both the save path and the cancel path must leave state at 2 once the helper has
		// finished.
		assertEquals(2, ExportDeliveryActivity.state);
	}

	@Test
	public void exportLandsAtTheChosenUriAndIsShared() throws Exception {
		Uri chosen = DocumentsFixture.uri("saved.glb");
		export(Activity.RESULT_OK, chosen);
		assertEquals(chosen.toString(), ExportDeliveryActivity.resultUri);
		assertNull(ExportDeliveryActivity.resultError);
		// The bytes land in the fixture file named by the chosen Uri's last segment.
		assertArrayEquals(EXPORT, Files.readAllBytes(new File(DocumentsFixture.folder(), "saved.glb").toPath()));

		assertTrue(ExportDeliveryActivity.share(host, chosen.toString(), MIME));
		Intent chooser = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the ACTION_SEND intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(chosen, send.getParcelableExtra(Intent.EXTRA_STREAM));
		// A Uri other than the one just saved, and never written, makes share return false.
		assertFalse(ExportDeliveryActivity.share(host, DocumentsFixture.uri("other.glb").toString(), MIME));
	}

	@Test
	public void cancelEndsWithNoUriAndNoError() throws Exception {
		export(Activity.RESULT_CANCELED, null);
		assertNull(ExportDeliveryActivity.resultUri);
		assertNull(ExportDeliveryActivity.resultError);
	}
}
