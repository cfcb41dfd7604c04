package com.ma.modelingapp;

import android.app.Activity;
import android.os.Build;
import android.view.KeyEvent;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import com.unity3d.player.UnityPlayerActivity;

import java.util.concurrent.atomic.AtomicBoolean;

public class ModelingActivity extends UnityPlayerActivity {
	// Set when a back press or gesture arrives; read and cleared by consumeBack.
	private static final AtomicBoolean backRequested = new AtomicBoolean();

	// Predictive-back callback registered on API 33+ while the activity is resumed.
	private Object predictiveBack;

	@Override
	protected void onResume() {
		super.onResume();
		if (Build.VERSION.SDK_INT >= 33 && predictiveBack == null) {
			predictiveBack = Api33.register(this);
		}
	}

	@Override
	protected void onPause() {
		if (Build.VERSION.SDK_INT >= 33 && predictiveBack != null) {
			Api33.unregister(this, predictiveBack);
			predictiveBack = null;
		}
		super.onPause();
	}

	// Returns true when a back press happened since the previous call
	// (atomic get-and-clear).
	public static boolean consumeBack() {
		return backRequested.getAndSet(false);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Consume the back key here so it never reaches UnityPlayerActivity;
		// record it on release.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
				backRequested.set(true);
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onBackPressed() {
		// Record the back press without calling super, which would finish the activity.
		backRequested.set(true);
	}

	private static class Api33 {
		static Object register(final Activity activity) {
			OnBackInvokedCallback callback = () -> backRequested.set(true);
			activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY, callback);
			return callback;
		}

		static void unregister(Activity activity, Object callback) {
			activity.getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback((OnBackInvokedCallback) callback);
		}
	}
}
