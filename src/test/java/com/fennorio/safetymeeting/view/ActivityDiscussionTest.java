/*
 * Drives the incident (discussion) screens end to end under Robolectric: it logs in, opens the
 * incident list from the home screen, then adds, edits, reopens and shares incidents while
 * checking what the server ends up storing. The static helpers build on each other: incidents
 * opens the list, idents reads its rows, openIncident clicks a row and waits for the fields to
 * load, and newIncident adds a record and waits until the list shows it. Edits are saved only when
 * the screen is left (returnTo or onBackPressed), so each test waits on the server's last stored
 * discussion before it reopens the record. Other test classes share helpers through static
 * imports, and tests rely on records such as ident 71 being present in the server's data.
 */
package com.fennorio.safetymeeting.view;

import static com.fennorio.safetymeeting.StandIn.assertStarts;
import static com.fennorio.safetymeeting.StandIn.idleUntil;
import static com.fennorio.safetymeeting.StandIn.idleUntilAllAnswered;
import static com.fennorio.safetymeeting.StandIn.idleUntilAnswered;
import static com.fennorio.safetymeeting.StandIn.launch;
import static com.fennorio.safetymeeting.StandIn.nextStarted;
import static com.fennorio.safetymeeting.StandIn.offline;
import static com.fennorio.safetymeeting.StandIn.returnTo;
import static com.fennorio.safetymeeting.StandIn.server;
import static com.fennorio.safetymeeting.view.ActivityAdminTest.actionBarMenu;
import static com.fennorio.safetymeeting.view.ActivityMeetingTest.employees;
import static com.fennorio.safetymeeting.view.ActivityMeetingTest.ident;
import static com.fennorio.safetymeeting.view.ActivityMeetingTest.lastStored;
import static com.fennorio.safetymeeting.view.ActivityMeetingTest.list;
import static com.fennorio.safetymeeting.view.ActivityMeetingTest.menu;
import static com.fennorio.safetymeeting.view.ActivityMeetingTest.open;
import static com.fennorio.safetymeeting.view.ActivityMeetingTest.text;
import static com.fennorio.safetymeeting.view.ActivityMeetingTest.tick;
import static com.fennorio.safetymeeting.view.ActivityMeetingTest.touch;
import static com.fennorio.safetymeeting.view.ActivityMeetingTest.waitForStored;
import static com.fennorio.safetymeeting.view.MeetingSignaturePhotosReportTest.camera;
import static com.fennorio.safetymeeting.view.MeetingSignaturePhotosReportTest.choose;
import static com.fennorio.safetymeeting.view.MeetingSignaturePhotosReportTest.count;
import static com.fennorio.safetymeeting.view.MeetingSignaturePhotosReportTest.draw;
import static com.fennorio.safetymeeting.view.MeetingSignaturePhotosReportTest.local;
import static com.fennorio.safetymeeting.view.MeetingSignaturePhotosReportTest.reportText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fennorio.safetymeeting.R;
import com.fennorio.safetymeeting.model.DiscussionSummary;
import com.fennorio.safetymeeting.model.DiscussionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityDiscussionTest {

	/**
	 * Opens the incident list after logging in; the list helper waits until at least one row is
	 * shown, so this only returns for an account that has incidents.
	 */
	static ActivityDiscussionSelection incidents(String username, String password) {
		return (ActivityDiscussionSelection) list(username, password, R.id.buttonDiscussions, R.id.discussion_list);
	}

	/**
	 * The list view that both idents and the row assertions read from.
	 */
	static ListView rows(Activity list) {
		return list.findViewById(R.id.discussion_list);
	}

	/**
	 * Collects each row's ident in display order, so that indexOf turns an ident into the row
	 * position that performItemClick needs.
	 */
	static List<Integer> idents(Activity list) {
		List<Integer> idents = new ArrayList<>();
		for (int i = 0; i < rows(list).getCount(); i++)
			idents.add(((DiscussionSummary) rows(list).getItemAtPosition(i)).getIdent());
		return idents;
	}

	/** The incident opened from its row, its fields read. */
	static Activity openIncident(String username, String password, int ident) {
		// The ident must be one of the listed rows: its position comes from indexOf on the current
		// idents.
		ActivityDiscussionSelection list = incidents(username, password);
		rows(list).performItemClick(null, idents(list).indexOf(ident), 0);
		Activity incident = launch(nextStarted(list));
		// Waits on the details field because it fills in only after the record has loaded, so the
		// caller sees loaded values and not empty fields.
		idleUntil(() -> text(incident, R.id.discussion_overview_details).length() > 0);
		return incident;
	}

	/** An incident added from the list with these details, once the stand-in has it. */
	static int newIncident(String details) {
		// Always adds as the plain account, which has the add item; the viewer account has none
		// (see anIncidentIsAddedListedAndOpenedAgain).
		ActivityDiscussionSelection list = incidents("plain@example.com", "plain-pass");
		assertTrue(shadowOf(list).clickMenuItem(R.id.add_discussion));
		Activity incident = launch(nextStarted(list));
		((EditText) incident.findViewById(R.id.discussion_overview_details)).setText(details);
		// Leaving the screen is what saves the details; before that the server has no record that
		// carries them.
		returnTo(list, incident);
		// The saved purpose has its first letter upper-cased, so "dropped a pipe" is awaited as
		// "<purpose>Dropped a pipe</purpose>"; details must not be empty, or substring(0, 1)
		// throws.
		waitForStored("discussion", "<purpose>" + details.substring(0, 1).toUpperCase() + details.substring(1) + "</purpose>");
		// The ident is taken from the newest stored discussion, which after the wait above is the
		// record just saved.
		int ident = ident(lastStored("discussion"));
		// The list refreshes on its own after the return, so this waits until the new ident shows
		// up before the caller reopens it.
		idleUntil(() -> idents(list).contains(ident));
		return ident;
	}

	/**
	 * Opens an incident as the plain account, which may edit.
	 */
	static Activity plainIncident(int ident) {
		return openIncident("plain@example.com", "plain-pass", ident);
	}

	@Test
	public void listShowsTheCompanysIncidentsWithDateAndDetails() {
		// Ident 71 must be listed and 72 must not, which checks that the list holds only the
		// logged-in account's company's records.
		ActivityDiscussionSelection list = incidents("plain@example.com", "plain-pass");
		assertTrue(idents(list).contains(71));
		assertFalse("another company's incident", idents(list).contains(72));
		// Builds the row view straight from the adapter, so its text can be read without laying
		// out the list.
		View row = rows(list).getAdapter().getView(idents(list).indexOf(71), null, rows(list));
		assertEquals("Slipped on wet stairs", ((TextView) row.findViewById(R.id.discussion_selection_item_purpose)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.discussion_selection_item_date)).getText().toString().contains("2026"));
	}

	@Test
	public void anIncidentIsAddedListedAndOpenedAgain() {
		// Covers the whole round trip: add, save on return, list refresh, reopen, and the
		// capitalised details shown again.
		int ident = newIncident("dropped a pipe");
		assertEquals("Dropped a pipe", text(plainIncident(ident), R.id.discussion_overview_details));
		// A fresh menu built for the viewer account's list has no add item at all, not merely a
		// hidden one.
		assertNull(menu(incidents("viewer@example.com", "viewer-pass")).findItem(R.id.add_discussion));
	}

	@Test
	public void dateTimeDetailsProjectLocationPhoneAndMedicalAreSavedAndShownAgain() {
		int ident = newIncident("cut a finger");
		Activity incident = plainIncident(ident);
		// The date field opens a DatePickerDialog; the newest dialog is taken as the one just
		// shown.
		touch(incident, R.id.discussion_overview_date);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are zero-based in DatePickerDialog, so (2026, 2, 4) is 4 March 2026, which is
		// shown later as "Wed Mar 04, 2026".
		date.updateDate(2026, 2, 4);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the main looper run the dialog's callback before the next field is touched.
		shadowOf(Looper.getMainLooper()).idle();
		touch(incident, R.id.discussion_overview_time);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Hour 16 and minute 5 are shown in 12-hour form as "04:05 PM".
		time.updateTime(16, 5);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) incident.findViewById(R.id.discussion_overview_details)).setText("cut a thumb");
		((EditText) incident.findViewById(R.id.discussion_overview_project)).setText("Depot 3");
		((EditText) incident.findViewById(R.id.discussion_overview_location)).setText("Workshop");
		((EditText) incident.findViewById(R.id.discussion_overview_reporterPhone)).setText("555-0199");
		// Clicking the check box toggles it on, which is checked after reopening.
		incident.findViewById(R.id.discussionMedical).performClick();
		// Back is what saves; the wait below blocks until a stored record carries both the changed
		// details and the project.
		incident.onBackPressed();
		waitForStored("discussion", "<purpose>Cut a thumb</purpose><project>Depot 3</project>");

		// A fresh open reads every value back from the server, not from the screen that was
		// edited.
		Activity again = plainIncident(ident);
		assertEquals("Wed Mar 04, 2026", text(again, R.id.discussion_overview_date));
		assertEquals("04:05 PM", text(again, R.id.discussion_overview_time));
		assertEquals("Depot 3", text(again, R.id.discussion_overview_project));
		assertEquals("Workshop", text(again, R.id.discussion_overview_location));
		assertEquals("555-0199", text(again, R.id.discussion_overview_reporterPhone));
		assertTrue(((CheckBox) again.findViewById(R.id.discussionMedical)).isChecked());
	}

	@Test
	public void employeeReporterAndTypeArePickedSavedAndShownTheSameWayAgain() {
		int ident = newIncident("strained a back");
		Activity incident = plainIncident(ident);
		// The employee field opens a single-choice picker; ticking a row and returning sets the
		// field.
		Activity employee = open(incident, R.id.discussion_overview_employee);
		tick(employees(employee, R.id.employeeSelectionSingleList), "Ellis, Sam");
		returnTo(incident, employee);

		ActivityDiscussionReporter reporter = (ActivityDiscussionReporter) open(incident, R.id.discussion_overview_reporter);
		tick(employees(reporter, R.id.employeeSelectionSingleList), "Brooks, Avery");
		// the search keeps the employee that the user checked
		reporter.m_searchView.setQuery("bro", false);
		// The adapter is read again after the query, because the search shows its results through
		// the adapter that employees returns afterwards.
		EmployeeCheckableListAdapter found = employees(reporter, R.id.employeeSelectionSingleList);
		// Counts rows over both groups: after searching "bro", only the one employee that was
		// ticked may be left.
		assertEquals(1, found.getChildrenCount(0) + found.getChildrenCount(1));
		returnTo(incident, reporter);

		Activity type = open(incident, R.id.discussion_overview_type);
		ListView types = type.findViewById(R.id.typeSelectionSingleList);
		// The type list loads after the screen starts, so it is read only once it has rows.
		idleUntil(() -> types.getCount() > 0);
		// Clicks every row titled "Lost time", passing its position as the id too.
		for (int i = 0; i < types.getCount(); i++) {
			if (((DiscussionType) types.getItemAtPosition(i)).getTitle().equals("Lost time"))
				types.performItemClick(null, i, i);
		}
		returnTo(incident, type);

		// The shown and fields arrays pair by index: each field must show the matching text now
		// and again after the reopen.
		String[] shown = { "Ellis, Sam", "Brooks, Avery", "Lost time" };
		int[] fields = { R.id.discussion_overview_employee, R.id.discussion_overview_reporter, R.id.discussion_overview_type };
		for (int i = 0; i < fields.length; i++)
			assertEquals(shown[i], text(incident, fields[i]));
		incident.onBackPressed();
		// The saved record must carry the chosen employee and reporter idents in that order, and
		// the chosen type ident below.
		waitForStored("discussion", "<employee_ident>14</employee_ident><reporter>12</reporter>");
		assertTrue(lastStored("discussion").contains("<discussionType_ident>63</discussionType_ident>"));
		Activity again = plainIncident(ident);
		for (int i = 0; i < fields.length; i++)
			assertEquals(shown[i], text(again, fields[i]));
	}

	@Test
	public void signaturePhotosAndNotesAreKeptOnReopening() throws Exception {
		// Grants the camera permission up front, so taking the photo below does not stop at a
		// permission request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		ActivityDiscussionSelection list = incidents("plain@example.com", "plain-pass");
		assertTrue(shadowOf(list).clickMenuItem(R.id.add_discussion));
		Activity incident = launch(nextStarted(list));

		ActivityDiscussionSignature signature = (ActivityDiscussionSignature) open(incident, R.id.discussion_overview_signature);
		// Draws on the signature view so that there is a signature to return.
		draw(signature.m_view, 30, 60, 150, 60);
		signature.onBackPressed();
		// Back ends the signature screen; the wait makes sure it is finishing before its result is
		// read.
		idleUntil(signature::isFinishing);
		// Hands the signature screen's result code and data back to the incident screen by hand,
		// so the incident gets the signature as it would on a real return.
		shadowOf(incident).receiveResult(signature.getIntent(), shadowOf(signature).getResultCode(), shadowOf(signature).getResultIntent());

		((EditText) incident.findViewById(R.id.discussion_overview_details)).setText("burned a hand");
		// Opening photos on a new incident creates its record first, so the ident read right after
		// it is this incident's.
		ActivityPhoto photos = (ActivityPhoto) open(incident, R.id.discussion_overview_photo);
		int ident = ident(lastStored("discussion"));
		choose(photos, R.id.menu_item_add_photo, 0);
		camera(photos, java.awt.Color.ORANGE);
		idleUntilAnswered();
		// The "<" after the ident stops a prefix from matching: with ident 10,
		// "<discussion_ident>10<" does not match a photo of incident 105.
		assertEquals(1, count("discussionPhoto", "<discussion_ident>" + ident + "<"));
		returnTo(incident, photos);

		Activity notes = open(incident, R.id.discussion_overview_notes);
		((EditText) notes.findViewById(R.id.editTextNotes)).setText("Cold water at once");
		returnTo(incident, notes);
		// Back saves the incident together with the signature, details and notes; the wait blocks
		// until the notes are stored.
		incident.onBackPressed();
		waitForStored("discussion", "<notes>Cold water at once</notes>");

		Activity again = plainIncident(ident);
		// The reopened screen reports the signature and the one photo as recorded, not their
		// contents.
		assertEquals("Signature Recorded", text(again, R.id.discussion_overview_signature));
		assertEquals("1 Photo Recorded", text(again, R.id.discussion_overview_photo));
		assertEquals("Cold water at once", text(again, R.id.discussion_overview_notes));
	}

	@Test
	public void aNewIncidentIsCreatedForItsPhotosOnceTheCreateCanBeSent() {
		ActivityDiscussionSelection list = incidents("plain@example.com", "plain-pass");
		assertTrue(shadowOf(list).clickMenuItem(R.id.add_discussion));
		Activity incident = launch(nextStarted(list));
		// Counts the stored discussions before any create, so exactly one new record can be
		// checked for afterwards.
		int before = server().stored("discussion").size();
		// with no network the create fails, and the photos wait for an ident
		offline(() -> {
			// While offline the create fails, so no photo screen may start; idleUntilAllAnswered
			// waits until every request has been answered before that is checked.
			touch(incident, R.id.discussion_overview_photo);
			idleUntilAllAnswered();
			assertNull(shadowOf(incident).getNextStartedActivity());
		});
		// The same tap once back online retries the create and only then starts the photo screen.
		touch(incident, R.id.discussion_overview_photo);
		Intent photos = nextStarted(incident);
		assertStarts(ActivityPhoto.class, photos);
		assertEquals(before + 1, server().stored("discussion").size());
		// The photo screen gets the new record's ident as parentIdent; -1 is the value read when
		// the extra is missing.
		assertEquals(ident(lastStored("discussion")), photos.getIntExtra("parentIdent", -1));
	}

	@Test
	public void theSharedReportIsTheIncidentsOwnPdf() throws Exception {
		Activity incident = plainIncident(71);
		assertTrue(shadowOf(incident).clickMenuItem(R.id.discussion_menu_item_share));
		// Sharing produces the incident's PDF; reportText reads its text so its parts can be
		// checked.
		String text = reportText(incident);
		// Every part must appear, including the record's time as local gives it for "2026-10-20
		// 10:15", so a different record's report would fail.
		for (String part : new String[] { local("2026-10-20 10:15"), "Slipped on wet stairs", "Jordan", "Diaz", "Dana", "Cole", "First aid" })
			assertTrue(part + " in " + text, text.contains(part));
	}

	@Test
	public void anAccountThatMayNotEditOpensIncidentsReadOnlyAndSavesNothing() throws Exception {
		// Keeps the first stored discussion as it was, to prove later that the read-only visit
		// changed nothing.
		String stored = server().stored("discussion").get(0);
		Activity incident = openIncident("viewer@example.com", "viewer-pass", 71);
		// Every editable field, including the medical check box, must be disabled for an account
		// that may not edit.
		for (int field : new int[] { R.id.discussion_overview_date, R.id.discussion_overview_time, R.id.discussion_overview_details,
				R.id.discussion_overview_project, R.id.discussion_overview_location, R.id.discussion_overview_reporterPhone,
				R.id.discussion_overview_employee, R.id.discussion_overview_reporter, R.id.discussionMedical })
			assertFalse(incident.findViewById(field).isEnabled());

		ActivityPhoto photos = (ActivityPhoto) open(incident, R.id.discussion_overview_photo);
		ViewPager pager = photos.findViewById(R.id.photoViewPager);
		// Waits until the pager has loaded exactly one photo before checking the menu.
		idleUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 1);
		// None of the add, replace or delete items may be visible for this account.
		for (int item : new int[] { R.id.menu_item_add_photo, R.id.menu_item_replace_photo, R.id.menu_item_delete_photo })
			assertFalse(actionBarMenu(photos).findItem(item).isVisible());
		returnTo(incident, photos);
		// with no network there is no report, and nothing is shared
		offline(() -> {
			// The share click is handled, but offline no report is made, so no activity starts.
			assertTrue(shadowOf(incident).clickMenuItem(R.id.discussion_menu_item_share));
			idleUntilAllAnswered();
			assertNull(shadowOf(incident).getNextStartedActivity());
		});
		assertTrue(shadowOf(incident).clickMenuItem(R.id.discussion_menu_item_share));
		assertTrue(reportText(incident).contains("Slipped on wet stairs"));
		incident.onBackPressed();
		// After back, the first stored record is still the same text as before.
		assertEquals(stored, server().stored("discussion").get(0));
	}
}
