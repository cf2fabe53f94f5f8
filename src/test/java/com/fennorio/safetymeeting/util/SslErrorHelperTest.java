/*
 * Shows the SSL-error dialog over a plain activity and answers it with the positive button, the
 * negative button or a plain cancel. It then records which of proceed and cancel the handler
 * received. Each answer builds a new activity and handler, so recorded calls never carry over
 * between cases.
 */
package com.fennorio.safetymeeting.util;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

import androidx.appcompat.R;
import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SslErrorHelperTest {

	private static class CountingHandler extends SslErrorHandler {
		/**
		 * Each call appends its name, so a doubled call would show up as a repeated word.
		 */
		String calls = "";

		@Override
		public void proceed() {
			calls += "proceed ";
		}

		@Override
		public void cancel() {
			calls += "cancel ";
		}
	}

	private static String answer(int button) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The AppCompat AlertDialog needs an AppCompat theme on its context.
		activity.setTheme(R.style.Theme_AppCompat);
		CountingHandler handler = new CountingHandler();
		SslErrorHelper.handleSslError(activity, null, handler, null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Zero stands for dismissing the dialog without any button, which must still end in a
		// cancel.
		if (button == 0)
			dialog.cancel();
		else
			dialog.getButton(button).performClick();
		// Idling runs any callbacks the click posted before the recorded calls are read.
		ShadowLooper.idleMainLooper();
		return handler.calls;
	}

	@Test
	public void anUntrustedPageEndsInExactlyOneProceedOrCancel() {
		assertEquals("proceed ", answer(DialogInterface.BUTTON_POSITIVE));
		assertEquals("cancel ", answer(DialogInterface.BUTTON_NEGATIVE));
		assertEquals("cancel ", answer(0));
	}
}
