/*
 * Checks login and the home screens it leads to under Robolectric: which layout, logos and buttons
 * each account gets, where the home buttons and menu items lead, failed logins, password reset,
 * the server-loaded sign-up and tutorial pages, and what is kept in shared preferences. Login goes
 * through the helpers logInToHome, logInToSplash, splashToHome and typeLogin, and the server that
 * server() returns supplies accounts, mail outbox and pages. Logos are checked by sampling one
 * pixel of their bitmaps, so each account's images must be solid enough for pixel (10, 10) to
 * carry the expected color.
 */
package com.fennorio.safetymeeting.view;

import static com.fennorio.safetymeeting.StandIn.assertStarts;
import static com.fennorio.safetymeeting.StandIn.idleUntil;
import static com.fennorio.safetymeeting.StandIn.launch;
import static com.fennorio.safetymeeting.StandIn.logInToHome;
import static com.fennorio.safetymeeting.StandIn.logInToSplash;
import static com.fennorio.safetymeeting.StandIn.splashToHome;
import static com.fennorio.safetymeeting.StandIn.nextStarted;
import static com.fennorio.safetymeeting.StandIn.offline;
import static com.fennorio.safetymeeting.StandIn.server;
import static com.fennorio.safetymeeting.StandIn.typeLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennorio.safetymeeting.R;
import com.fennorio.safetymeeting.SafetyMeeting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ActivityLoginTest {

	/**
	 * Reads the pixel at (10, 10) of an image view's bitmap; the view must hold a BitmapDrawable,
	 * or the cast fails.
	 */
	private static int color(Activity screen, int imageView) {
		return ((BitmapDrawable) ((ImageView) screen.findViewById(imageView)).getDrawable()).getBitmap().getPixel(10, 10);
	}

	@Test
	public void plainAccountLogsInToTheRootLayoutWithTheBundledLogo() {
		// The plain account goes straight to the root layout, which has the logo text view and no
		// NECA buttons.
		Activity root = logInToHome("plain@example.com", "plain-pass");
		assertTrue(root instanceof ActivityRoot);
		assertNotNull(root.findViewById(R.id.rootLogoText));
		assertNull(root.findViewById(R.id.buttonNECASafetyVideos));
		assertEquals(Color.parseColor("#1565C0"), color(root, R.id.rootMainLogo));
	}

	@Test
	public void goldAffiliateShowsItsLogoAndItsResourcesButton() {
		Activity splash = logInToSplash("gold@example.com", "gold-pass");
		assertEquals(Color.parseColor("#F9A825"), color(splash, R.id.splashLogoSingle));
		Activity root = splashToHome(splash);
		assertEquals(Color.parseColor("#F9A825"), color(root, R.id.rootMainLogo));
		// The button's background may change with its state, so getCurrent takes the drawable
		// shown right now before its bitmap is sampled.
		BitmapDrawable button = (BitmapDrawable) root.findViewById(R.id.buttonResources).getBackground().getCurrent();
		assertEquals(Color.parseColor("#6A1B9A"), button.getBitmap().getPixel(10, 10));
	}

	/**
	 * Each call clicks one button and takes the next started intent off the queue, so several
	 * calls in a row each check only their own button.
	 */
	private static void assertButtonStarts(Activity root, int button, Class<?> screen) {
		root.findViewById(button).performClick();
		assertStarts(screen, shadowOf(root).getNextStartedActivity());
	}

	@Test
	public void accountLogoComesFirstWithTheGoldAffiliateBesideIt() {
		Activity splash = logInToSplash("logo@example.com", "logo-pass");
		// This account shows two logos, its own first and the affiliate's second, in the
		// multiple-logo layout.
		assertEquals(View.VISIBLE, splash.findViewById(R.id.splashLogosMultiple).getVisibility());
		assertEquals(Color.parseColor("#00838F"), color(splash, R.id.splashLogosMultiplePrimary));
		assertEquals(Color.parseColor("#F9A825"), color(splash, R.id.splashLogosMultipleSecondary));
		Activity root = splashToHome(splash);
		assertEquals(Color.parseColor("#00838F"), color(root, R.id.rootMainLogo));
		// The root screen uses the account's logo and names the affiliate in its tagline.
		assertEquals("Sponsored by Gold Supply Co.", ((TextView) root.findViewById(R.id.rootTagline)).getText().toString());
	}

	@Test
	public void affiliateOneGetsTheNecaLayoutWithItsButtons() {
		Activity root = logInToHome("neca@example.com", "neca-pass");
		// This layout has no logo text view; each button below must start its own screen.
		assertNull(root.findViewById(R.id.rootLogoText));
		assertButtonStarts(root, R.id.buttonAccount, ActivityAdminAccount.class);
		assertButtonStarts(root, R.id.buttonNECASafetyVideos, ActivityNECASafetyVideos.class);
		assertButtonStarts(root, R.id.buttonNECARoundupPodcast, ActivityNECASafetyRoundup.class);
		assertButtonStarts(root, R.id.buttonNECAMentalHeath, ActivityNECAMentalHealth.class);
		assertButtonStarts(root, R.id.buttonNECASafetyPublications, ActivityNECASafetyPublications.class);
		assertButtonStarts(root, R.id.buttonSMASupport, ActivityAdminSupport.class);
	}

	@Test
	public void homeButtonsAndMenuStartTheScreensTheyName() {
		Activity root = logInToHome("plain@example.com", "plain-pass");
		assertButtonStarts(root, R.id.buttonMeetings, ActivityMeetingSelection.class);
		assertButtonStarts(root, R.id.buttonDiscussions, ActivityDiscussionSelection.class);
		assertButtonStarts(root, R.id.buttonChecklists, ActivityChecklistSelection.class);
		assertButtonStarts(root, R.id.buttonPretasks, ActivityPretaskSelection.class);
		assertButtonStarts(root, R.id.buttonResources, ActivityResources.class);

		// The items and screens arrays pair by index: clicking items[i] must start screens[i].
		int[] items = { R.id.root_menu_item_trades, R.id.root_menu_item_employees, R.id.root_menu_item_topics,
				R.id.root_menu_item_account, R.id.root_menu_item_support };
		Class<?>[] screens = { ActivityAdminCompany.class, ActivityAdminEmployeeSelection.class, ActivityMeetingTopicList.class,
				ActivityAdminAccount.class, ActivityAdminSupport.class };
		for (int i = 0; i < items.length; i++) {
			assertTrue(shadowOf(root).clickMenuItem(items[i]));
			assertStarts(screens[i], shadowOf(root).getNextStartedActivity());
		}
	}

	@Test
	public void wrongPasswordShowsLoginFailedAndStaysOnLogin() {
		ActivityLogin login = typeLogin("plain@example.com", "wrong");
		TextView message = login.findViewById(R.id.loginMessage);
		// The message is set once the login request is answered, so the test waits for any text
		// first.
		idleUntil(() -> message.getText().length() > 0);
		assertEquals(login.getString(R.string.login_failed), message.getText().toString());
		assertEquals(Color.RED, message.getCurrentTextColor());
		// A failed login starts no activity, so the user stays on the login screen.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	/**
	 * Runs the reset dialog on a freshly built login screen and returns the message of the answer
	 * dialog.
	 */
	private static String resetPassword(String username) {
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		login.findViewById(R.id.ResetPwdLink).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.PwdResetUsername)).setText(username);
		dialog.findViewById(R.id.ok).performClick();
		// the progress dialog is an AlertDialog too
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		// The answer is the newest alert dialog once the progress dialog has been replaced;
		// callers reset ShadowAlertDialog first, so an answer left over from an earlier reset
		// cannot be taken.
		AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(answer).getMessage().toString();
	}

	@Test
	public void passwordResetMailsKnownUsersAndRefusesUnknownOnes() {
		// The outbox size before, so sent + 1 below means exactly one mail was sent.
		int sent = server().getOutbox().size();
		ShadowAlertDialog.reset();
		assertTrue(resetPassword("viewer@example.com").startsWith("A message has been sent"));
		assertEquals(sent + 1, server().getOutbox().size());
		// The new mail is at index sent and names the account it was sent for.
		assertTrue(server().getOutbox().get(sent).contains("viewer@example.com"));

		ShadowAlertDialog.reset();
		assertTrue(resetPassword("nobody@example.com").startsWith("Cannot find a Safety Meeting user"));
		// An unknown user gets a refusal and no mail is sent.
		assertEquals(sent + 1, server().getOutbox().size());

		ShadowAlertDialog.reset();
		// Offline the request fails, so the dialog reports a problem instead of either answer.
		offline(() -> assertTrue(resetPassword("viewer@example.com").startsWith("A problem occurred resetting the password")));
	}

	/**
	 * Fetches a URL with a plain GET, fails unless the status is 200, and returns the body read as
	 * UTF-8; the stream is closed on return.
	 */
	static String fetch(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void signUpAndTutorialsLoadTheirPagesFromTheServer() throws Exception {
		// Starts the server before the login screen is built, so the pages it serves can be loaded
		// and fetched.
		server();
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		// Each pair holds a link and the web view of the screen it starts; titles pairs with them
		// by index.
		int[][] links = { { R.id.SignUpLink, R.id.signupView }, { R.id.TutorialsLink, R.id.tutorialsView } };
		String[] titles = { "Sign up", "Tutorials" };
		for (int i = 0; i < links.length; i++) {
			login.findViewById(links[i][0]).performClick();
			Intent intent = shadowOf(login).getNextStartedActivity();
			assertStarts(i == 0 ? ActivitySignup.class : ActivityTutorials.class, intent);
			Activity page = launch(intent);
			String url = shadowOf((android.webkit.WebView) page.findViewById(links[i][1])).getLastLoadedUrl();
			// The loaded URL must be under the configured base URL's /views/ path; fetching it
			// must give a page with the matching title.
			assertTrue(url, url.startsWith(System.getProperty("safetymeeting.baseUrl") + "/views/"));
			assertTrue(fetch(url).contains("<title>" + titles[i] + "</title>"));
		}
	}

	@Test
	public void theLastUsernameIsFilledInAtTheNextStartAndThePasswordIsKeptOnlyAsItsHash() {
		ActivityLogin first = typeLogin("plain@example.com", "plain-pass");
		Activity root = splashToHome(launch(nextStarted(first)));
		// No stored preference may contain the password as typed; only its hash may be kept.
		SharedPreferences prefs = first.getSharedPreferences("com.fennorio.safetymeeting", Context.MODE_PRIVATE);
		assertFalse(prefs.getAll().toString().contains("plain-pass"));
		ActivityLogin next = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		assertEquals("plain@example.com", ((EditText) next.findViewById(R.id.login_username)).getText().toString());
		// A new login screen fills in the last username but leaves the password empty.
		assertEquals("", ((EditText) next.findViewById(R.id.login_password)).getText().toString());

		// a restarted app signs its calls with what the prefs keep
		((SafetyMeeting) root.getApplication()).setUsername("");
		root.findViewById(R.id.buttonMeetings).performClick();
		Activity meetings = launch(nextStarted(root));
		// The list loading at all is the check: the meeting request succeeds with the username
		// cleared in the application.
		idleUntil(() -> ((ListView) meetings.findViewById(R.id.meeting_list)).getCount() > 0);
	}
}
