/*
 * Makes sure the server runs, asks the package manager for the app's launcher intent, and builds
 * that screen through StandIn.launch. It then prints the screen's class, the base URL from the
 * system properties and every visible text view in the window. print walks the view tree depth
 * first, so the texts come out in layout order.
 */
package com.fennorio.safetymeeting.example;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennorio.safetymeeting.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example, not part of the test run: the host starts the app's launcher screen
 * against the stand-in server and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {

	@Test
	public void launch() {
		StandIn.server();
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity screen = StandIn.launch(launcher);
		System.out.println(screen.getClass().getSimpleName() + " against " + System.getProperty("safetymeeting.baseUrl"));
		print(screen.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			// An empty field prints its hint in brackets, so blank inputs still show what they are
			// for.
			TextView text = (TextView) view;
			System.out.println("  " + view.getClass().getSimpleName() + ": "
					+ (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
		}
	}
}
