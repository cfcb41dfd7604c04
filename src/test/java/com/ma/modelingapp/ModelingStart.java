package com.ma.modelingapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The start: plays the hosts' part under Robolectric. The launcher resolves the
// app's launch intent from the manifest and starts ModelingActivity with it;
// then, as a Unity script does each frame, back presses are read through
// ModelingActivity.consumeBack(). Run it with the README's start command.
@RunWith(RobolectricTestRunner.class)
public class ModelingStart {
	@Test
	public void start() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		System.out.println("launch intent: " + launch);
		Activity activity = Robolectric.buildActivity(ModelingActivity.class, launch).setup().get();
		System.out.println("started: " + activity.getLocalClassName() + " (" + activity.getTitle() + ")");
		System.out.println("frame 1, consumeBack: " + ModelingActivity.consumeBack());
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		System.out.println("back key pressed");
		System.out.println("frame 2, consumeBack: " + ModelingActivity.consumeBack());
		System.out.println("frame 3, consumeBack: " + ModelingActivity.consumeBack());
		System.out.println("finishing: " + activity.isFinishing());
	}
}
