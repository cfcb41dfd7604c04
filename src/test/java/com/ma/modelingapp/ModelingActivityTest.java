/*
 * Checks that the manifest's launch intent targets ModelingActivity. It also checks that three
 * back routes each leave one pending press for consumeBack to report once and then clear, without
 * finishing the activity: the back key, onBackPressed, and the predictive-back callback. Pausing
 * must take the activity's callback off the top of the dispatcher.
 */
package com.ma.modelingapp;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.window.OnBackInvokedCallback;
import android.window.WindowOnBackInvokedDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ModelingActivityTest {
	private static OnBackInvokedCallback topCallback(ModelingActivity activity) {
		// Reads the callback that a predictive back gesture would reach from the window's
		// dispatcher.
		return ((WindowOnBackInvokedDispatcher) activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher()).getTopCallback();
	}

	@Test
	public void launcherStartsModelingActivityAndBackPressesAreReadOnce() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(ModelingActivity.class.getName(), launch.getComponent().getClassName());
		// This is set before the activity is built, so the activity registers a predictive-back
		// callback that the checks below can reach.
		ShadowApplication.setEnableOnBackInvokedCallback(true);
		ActivityController<ModelingActivity> controller = Robolectric.buildActivity(ModelingActivity.class, launch).setup();
		ModelingActivity activity = controller.get();
		// Clears any press left from setup; the return value is ignored.
		ModelingActivity.consumeBack();

		// Key down is consumed but records no press; only key up does.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(ModelingActivity.consumeBack());
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertTrue(ModelingActivity.consumeBack());
		assertFalse(ModelingActivity.consumeBack());

		activity.onBackPressed();
		assertTrue(ModelingActivity.consumeBack());
		assertFalse(ModelingActivity.consumeBack());

		OnBackInvokedCallback predictive = topCallback(activity);
		predictive.onBackInvoked();
		assertTrue(ModelingActivity.consumeBack());
		assertFalse(ModelingActivity.consumeBack());
		// None of the three routes may finish the activity.
		assertFalse(activity.isFinishing());

		controller.pause();
		// Once paused, the top callback must be a different object from the activity's.
		assertNotSame(predictive, topCallback(activity));
	}
}
