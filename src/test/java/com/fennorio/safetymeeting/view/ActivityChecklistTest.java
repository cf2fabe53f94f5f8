/*
 * Robolectric tests for the checklist list and checklist screens: listing, starting from a
 * template, filling in, photos, the shared report and the hidden button. A checklist is a server
 * page in a WebView. Because the host runs no scripts, submit reads the field names from the
 * fetched page and posts the form as the page would. Helpers shared with other test classes open
 * the list, read its rows and open a checklist by ident. Some tests rely on the seeded records and
 * on the order in which earlier saves store them.
 */
package com.fennorio.safetymeeting.view;

import static com.fennorio.safetymeeting.StandIn.idleUntil;
import static com.fennorio.safetymeeting.StandIn.idleUntilAnswered;
import static com.fennorio.safetymeeting.StandIn.launch;
import static com.fennorio.safetymeeting.StandIn.logInToHome;
import static com.fennorio.safetymeeting.StandIn.nextStarted;
import static com.fennorio.safetymeeting.StandIn.returnTo;
import static com.fennorio.safetymeeting.StandIn.server;
import static com.fennorio.safetymeeting.view.ActivityLoginTest.fetch;
import static com.fennorio.safetymeeting.view.ActivityMeetingTest.ident;
import static com.fennorio.safetymeeting.view.ActivityMeetingTest.lastStored;
import static com.fennorio.safetymeeting.view.ActivityMeetingTest.list;
import static com.fennorio.safetymeeting.view.ActivityMeetingTest.menu;
import static com.fennorio.safetymeeting.view.MeetingSignaturePhotosReportTest.camera;
import static com.fennorio.safetymeeting.view.MeetingSignaturePhotosReportTest.choose;
import static com.fennorio.safetymeeting.view.MeetingSignaturePhotosReportTest.count;
import static com.fennorio.safetymeeting.view.MeetingSignaturePhotosReportTest.reportText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennorio.safetymeeting.R;
import com.fennorio.safetymeeting.model.ChecklistSummary;
import com.fennorio.safetymeeting.model.Photo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ActivityChecklistTest {

	static ActivityChecklistSelection checklists() {
		// Every test in this class uses the same account.
		return (ActivityChecklistSelection) list("plain@example.com", "plain-pass", R.id.buttonChecklists, R.id.checklist_list);
	}

	static ListView rows(Activity list) {
		return list.findViewById(R.id.checklist_list);
	}

	static List<String> titles(Activity list) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < rows(list).getCount(); i++)
			titles.add(((ChecklistSummary) rows(list).getItemAtPosition(i)).getTitle());
		return titles;
	}

	/** The checklist of that ident opened from its row, its record read. */
	static Activity openChecklist(ActivityChecklistSelection list, int ident) {
		// Clicks every row with this ident. An ident that is not listed clicks nothing, and
		// nextStarted then times out.
		for (int i = 0; i < rows(list).getCount(); i++) {
			if (((ChecklistSummary) rows(list).getItemAtPosition(i)).getIdent() == ident)
				rows(list).performItemClick(null, i, i);
		}
		Activity checklist = launch(nextStarted(list));
		// Waits for the checklist record to load before callers read the screen.
		idleUntilAnswered();
		return checklist;
	}

	static String page(Activity checklist) {
		// The URL the WebView last loaded is the screen's only output the host can see.
		return shadowOf((WebView) checklist.findViewById(R.id.checklistWebView)).getLastLoadedUrl();
	}

	/**
	 * Leaves the checklist, which calls the page's safetyChecklistSubmit(); the host runs no
	 * script, so this posts what that function posts: the page's form, with these answers.
	 */
	static void submit(Activity checklist, String... answers) throws Exception {
		String url = page(checklist);
		// Field names are read in page order, so the answers must be given in that order. For
		// example, two fields with the answers Yes and Worn send name1=Yes&name2=Worn.
		Matcher names = Pattern.compile("name=\"([^\"]*)\"").matcher(fetch(url));
		checklist.onBackPressed();
		// Leaving the screen loads the submit call as a javascript: URL.
		assertEquals("javascript:safetyChecklistSubmit()", page(checklist));
		StringBuilder form = new StringBuilder();
		// An encoded quote in an attribute is turned back into a quote before the name is
		// URL-encoded. A page with more fields than answers throws ArrayIndexOutOfBoundsException.
		for (int i = 0; names.find(); i++)
			form.append(i == 0 ? "" : "&").append(URLEncoder.encode(names.group(1).replace("&quot;", "\""), "UTF-8"))
					.append('=').append(URLEncoder.encode(answers[i], "UTF-8"));
		// The form is posted to the same URL the page was loaded from.
		HttpURLConnection post = (HttpURLConnection) new URL(url).openConnection();
		post.setDoOutput(true);
		try (OutputStream out = post.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, post.getResponseCode());
	}

	@Test
	public void listShowsEachChecklistWithTitleTimeAndEditor() {
		ActivityChecklistSelection list = checklists();
		// Builds the row view for the named checklist, to read its editor and time fields.
		View row = rows(list).getAdapter().getView(titles(list).indexOf("Scaffold inspection"), null, rows(list));
		assertEquals("plain@example.com", ((TextView) row.findViewById(R.id.checklist_selection_editor)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.checklist_selection_modification_time)).getText().toString().contains("2026"));
	}

	@Test
	public void aNewChecklistStartsFromAPickedTemplateAndIsListedOnceSubmitted() throws Exception {
		ActivityChecklistSelection list = checklists();
		int rowsBefore = rows(list).getCount();
		assertTrue(shadowOf(list).clickMenuItem(R.id.add_checklist));
		// Waits for the template picker dialog, which appears once the templates arrive.
		idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.checklist_template_list) != null);
		ListView templates = ShadowDialog.getLatestDialog().findViewById(R.id.checklist_template_list);
		for (int i = 0; i < templates.getCount(); i++) {
			if (templates.getItemAtPosition(i).equals("Vehicle walk-around"))
				templates.performItemClick(null, i, i);
		}
		Activity checklist = launch(nextStarted(list));
		// A new checklist loads the view page with the picked template's ident.
		assertTrue(page(checklist).contains("/views/checklistView.php") && page(checklist).contains("template_ident=92"));
		assertTrue(fetch(page(checklist)).contains("Tyres sound?"));
		// Photos stay hidden until the checklist has been saved.
		assertFalse("no photos before the checklist exists", menu(checklist).findItem(R.id.checklist_menu_item_photos).isVisible());

		submit(checklist, "Yes", "Worn");
		// lastStored reads the newest stored checklist record.
		assertTrue(lastStored("checklist").contains("<title>Vehicle walk-around</title>"));
		returnTo(list, checklist);
		idleUntil(() -> rows(list).getCount() == rowsBefore + 1);
		// The new checklist must be first, because the list is ordered newest first.
		assertEquals("newest first", "Vehicle walk-around", titles(list).get(0));
	}

	@Test
	public void aChecklistIsFilledInSavedOnLeavingAndShownAgain() throws Exception {
		Activity checklist = openChecklist(checklists(), 95);
		assertTrue(page(checklist).contains("ident=95"));
		assertTrue(fetch(page(checklist)).contains("value=\"No\""));
		submit(checklist, "Yes", "Yes, all four", "No");
		// The server keeps the answers form-encoded, so the comma and question mark appear
		// escaped.
		assertTrue(server().stored("checklist").get(0).contains("Guard+rails+fitted%3F=Yes%2C+all+four"));

		String again = fetch(page(openChecklist(checklists(), 95)));
		assertTrue(again.contains("value=\"Yes, all four\""));
	}

	@Test
	public void photosAreAddedToAChecklistAndKeptOnReopening() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		ActivityChecklistSelection list = checklists();
		// Uses the ident of the first stored checklist record, whichever test left it there.
		int ident = ident(server().stored("checklist").get(0));
		Activity checklist = openChecklist(list, ident);
		shadowOf(checklist).clickMenuItem(R.id.checklist_menu_item_photos);
		Intent photo = nextStarted(checklist);
		ActivityPhoto photos = (ActivityPhoto) launch(photo);
		// Counts this checklist's stored photo records before adding one, so the check holds
		// however many photos earlier tests added.
		int before = count("checklistPhoto", "<checklist_ident>" + ident + "<");
		// Picks the first add-photo choice, then gives the camera a solid image.
		choose(photos, R.id.menu_item_add_photo, 0);
		camera(photos, java.awt.Color.MAGENTA);
		idleUntilAnswered();
		assertEquals(before + 1, count("checklistPhoto", "<checklist_ident>" + ident + "<"));
		returnTo(checklist, photos);

		Activity again = openChecklist(checklists(), ident);
		shadowOf(again).clickMenuItem(R.id.checklist_menu_item_photos);
		// The photo screen's intent carries the checklist's photos. The new one is last and has a
		// server ident.
		List<?> kept = (List<?>) nextStarted(again).getSerializableExtra("photos");
		assertEquals(before + 1, kept.size());
		assertTrue(((Photo) kept.get(before)).getIdent() > 0);
	}

	@Test
	public void theSharedReportHoldsTheChecklistsTitleAndAnswers() throws Exception {
		Activity checklist = openChecklist(checklists(), 95);
		assertTrue(shadowOf(checklist).clickMenuItem(R.id.checklist_menu_item_share));
		// reportText reads the text that the share action produced.
		String text = reportText(checklist);
		assertTrue(text, text.contains("Scaffold inspection") && text.contains("Base plates level?: Yes"));
	}

	@Test
	public void theChecklistsButtonIsHiddenForAnAccountWithChecklistsOff() {
		// GONE rather than INVISIBLE, so the hidden button takes no space.
		assertEquals(View.GONE, logInToHome("viewer@example.com", "viewer-pass").findViewById(R.id.buttonChecklists).getVisibility());
	}
}
