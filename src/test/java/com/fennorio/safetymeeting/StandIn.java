/*
 * Test helpers: a lazily started StandInServer shared by every test in the JVM, and steps that
 * drive the app under Robolectric from typing credentials, through the splash, to the home screen.
 * Waiting means idling the main looper in a polling loop with a 15-second limit, because Volley
 * delivers answers there. typeLogin records the request queue's sequence number, so
 * idleUntilAllAnswered counts only requests sent after that login.
 */
package com.fennorio.safetymeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.android.volley.RequestQueue;
import com.fennorio.safetymeeting.network.NetworkSingleton;
import com.fennorio.safetymeeting.util.Crypto;
import com.fennorio.safetymeeting.view.ActivityLogin;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * The stand-in server the tests run against, started once on the port that pom.xml gives the
 * app as its base URL, and the steps the host takes for a user.
 */
public final class StandIn {
	/**
	 * Created once. offline stops and restarts this same instance.
	 */
	private static StandInServer s_server;
	/** the app's last request number before the latest login: earlier runs' answers never arrive */
	private static int s_loginSequence;

	private StandIn() {
	}

	/**
	 * synchronized so that two callers never start two servers on the same port. The port comes
	 * from the standin.port system property and the seed data from stubs/seed.xml.
	 */
	public static synchronized StandInServer server() {
		if (s_server == null) {
			try {
				s_server = new StandInServer(Integer.getInteger("standin.port"), new File("stubs/seed.xml"));
				s_server.start();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return s_server;
	}

	/** Runs the steps while the server is out of reach, as with no network, then serves again. */
	public static void offline(Runnable steps) {
		server().stop();
		try {
			steps.run();
		} finally {
			// The restart sits in finally, so a failing assertion inside the steps still leaves
			// the server up for later tests.
			try {
				server().start();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * The host gives each test folders of its own, but FileProvider keeps the first test's roots in
	 * a static cache: each run through the app starts without them, as a new process would.
	 */
	private static void forgetFileProviderRoots() {
		try {
			// Reads a private field by name. If the field is absent, the lookup throws and the
			// test fails with an IllegalStateException.
			Field cache = FileProvider.class.getDeclaredField("sCache");
			cache.setAccessible(true);
			((Map<?, ?>) cache.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Stores a record as another client of the server does, signed in with that account. */
	public static void storeElsewhere(String username, String password, String objtype, String xml) {
		try {
			// The password travels as its Crypto.md5 hex, the form the server stores. The body is
			// sent as UTF-8, and any response other than HTTP 200 fails the test.
			HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("safetymeeting.baseUrl")
					+ "/rest/create.php?db=prod&username=" + URLEncoder.encode(username, "utf-8") + "&password="
					+ Crypto.md5(password) + "&objtype=" + objtype).openConnection();
			connection.setDoOutput(true);
			connection.getOutputStream().write(xml.getBytes(StandardCharsets.UTF_8));
			assertEquals(200, connection.getResponseCode());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper, where Volley answers, until done holds. */
	public static void idleUntil(BooleanSupplier done) {
		// The limit is 15 seconds. done is tested before each idle, so a condition that already
		// holds returns at once without idling.
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// The short sleep gives Volley's network threads time to post their answers before
				// the next idle.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Runs the main looper until the app's progress dialog is gone: its answer is in. */
	public static void idleUntilAnswered() {
		// One idle first lets the request go out and its dialog appear. Otherwise the condition
		// could hold before any dialog exists and return too early.
		shadowOf(Looper.getMainLooper()).idle();
		// The wait is done when the latest dialog is missing or not a progress dialog, or has been
		// dismissed.
		idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
	}

	private static RequestQueue queue() {
		return NetworkSingleton.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue();
	}

	/** Runs the main looper until every request that the app has sent since the login is answered there. */
	public static void idleUntilAllAnswered() {
		idleUntil(() -> {
			// pending[0]++ < 0 is always false, so counting is the filter's only effect. For
			// example, three newer requests in the queue leave pending at 3, and the loop idles
			// again.
			int[] pending = { 0 };
			// counts this run's requests in flight: the filter cancels none
			queue().cancelAll(request -> request.getSequence() > s_loginSequence && pending[0]++ < 0);
			return pending[0] == 0;
		});
	}

	/** The app's start screen with these credentials typed and Log In tapped. */
	public static ActivityLogin typeLogin(String username, String password) {
		// Starts the server first, so the login request has something to answer it.
		server();
		forgetFileProviderRoots();
		// The number is taken before the activity is built, so every request the new login sends
		// numbers above it.
		s_loginSequence = queue().getSequenceNumber();
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		((EditText) login.findViewById(R.id.login_username)).setText(username);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.loginGo).performClick();
		return login;
	}

	/** Logs in and shows the splash screen that follows. */
	public static Activity logInToSplash(String username, String password) {
		return launch(nextStarted(typeLogin(username, password)));
	}

	/** Lets the splash screen run out and shows the home screen it opens. */
	public static Activity splashToHome(Activity splash) {
		// Two seconds covers ActivitySplash's 1.5-second delay, so its posted task runs and
		// finishes the splash.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(splash.isFinishing());
		return launch(shadowOf(splash).getNextStartedActivity());
	}

	public static Activity logInToHome(String username, String password) {
		return splashToHome(logInToSplash(username, password));
	}

	/** Builds the screen that an intent starts. */
	public static Activity launch(Intent intent) {
		return Robolectric.buildActivity(activityClass(intent), intent).setup().get();
	}

	/** Waits for the screen to start another and returns that intent. */
	public static Intent nextStarted(Activity activity) {
		Intent[] started = new Intent[1];
		// The lambda keeps the intent as it tests it, since each call to getNextStartedActivity
		// takes the next intent off the shadow's list.
		idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			// The intent must name an explicit component. Its class is loaded by that name.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Goes back from a screen and hands its result to the caller that started it. */
	public static void returnTo(Activity caller, Activity screen) {
		screen.onBackPressed();
		// Separately built activities exchange no results, so this passes the screen's result code
		// and data to the caller by hand.
		shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	public static void assertStarts(Class<?> expected, Intent intent) {
		assertEquals(expected.getName(), intent.getComponent().getClassName());
	}
}
