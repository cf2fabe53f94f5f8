/*
 * Robolectric tests for the pre-task list and overview screens. They reuse the meeting tests'
 * helpers for opening lists, picking employees, taking photos and reading reports, and check
 * outcomes against the test server's stored records. The helpers here open the list from the home
 * button, map rows to idents, and open one pre-task by ident, waiting until its location shows.
 * The tests cover company filtering, an offline refresh, creating, saving every field, the shared
 * report, read-only access and the hidden home button.
 */
package com.fennorio.safetymeeting.view;

import static com.fennorio.safetymeeting.StandIn.idleUntil;
import static com.fennorio.safetymeeting.StandIn.idleUntilAllAnswered;
import static com.fennorio.safetymeeting.StandIn.idleUntilAnswered;
import static com.fennorio.safetymeeting.StandIn.launch;
import static com.fennorio.safetymeeting.StandIn.logInToHome;
import static com.fennorio.safetymeeting.StandIn.nextStarted;
import static com.fennorio.safetymeeting.StandIn.offline;
import static com.fennorio.safetymeeting.StandIn.returnTo;
import static com.fennorio.safetymeeting.StandIn.server;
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
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fennorio.safetymeeting.R;
import com.fennorio.safetymeeting.model.PretaskSummary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityPretaskTest {

	static ActivityPretaskSelection pretasks(String username, String password) {
		// Delegates to the meeting tests' list helper with the pre-task button and list view ids.
		return (ActivityPretaskSelection) list(username, password, R.id.buttonPretasks, R.id.pretask_list);
	}

	static ListView rows(Activity list) {
		return list.findViewById(R.id.pretask_list);
	}

	static List<Integer> idents(Activity list) {
		List<Integer> idents = new ArrayList<>();
		for (int i = 0; i < rows(list).getCount(); i++)
			idents.add(((PretaskSummary) rows(list).getItemAtPosition(i)).getIdent());
		return idents;
	}

	/** The pre-task opened from its row, its fields read. */
	static Activity openPretask(String username, String password, int ident) {
		ActivityPretaskSelection list = pretasks(username, password);
		// The position comes from the ident's index, so the click follows the row wherever the
		// list's order puts it.
		rows(list).performItemClick(null, idents(list).indexOf(ident), 0);
		Activity pretask = launch(nextStarted(list));
		// A non-empty location is taken as the sign that the fields have loaded. A pre-task with
		// no location would never pass this wait.
		idleUntil(() -> text(pretask, R.id.pretask_overview_location).length() > 0);
		return pretask;
	}

	@Test
	public void listShowsTheCompanysPreTasksWithDateAndTheProjectAndLocationThatAreThere() {
		ActivityPretaskSelection list = pretasks("plain@example.com", "plain-pass");
		assertFalse("another company's pre-task", idents(list).contains(83));
		// One fixture shows a single value, the other shows project and location joined by a comma
		// and space, so an absent part leaves no separator.
		String[] shown = { "Yard 2", "Depot, Gate" };
		int[] pretasks = { 81, 82 };
		for (int i = 0; i < pretasks.length; i++) {
			View row = rows(list).getAdapter().getView(idents(list).indexOf(pretasks[i]), null, rows(list));
			assertEquals(shown[i], ((TextView) row.findViewById(R.id.pretask_selection_item_project_location)).getText().toString());
			assertTrue(((TextView) row.findViewById(R.id.pretask_selection_item_date)).getText().toString().contains("2026"));
		}
	}

	@Test
	public void aRowStillOpensItsPreTaskAfterARefreshThatBroughtNothing() {
		ActivityPretaskSelection list = pretasks("reader@example.com", "reader-pass");
		rows(list).performItemClick(null, idents(list).indexOf(82), 0);
		Activity pretask = launch(nextStarted(list));
		idleUntil(() -> text(pretask, R.id.pretask_overview_location).length() > 0);
		// the list's refresh on return finds no network
		offline(() -> {
			returnTo(list, pretask);
			idleUntilAllAnswered();
		});
		rows(list).performItemClick(null, idents(list).indexOf(82), 0);
		// A default of -1 makes a missing extra fail the comparison.
		assertEquals(82, nextStarted(list).getIntExtra("pretask_ident", -1));
	}

	@Test
	public void addCreatesAPreTaskAndAnAccountThatMayNotEditHasNoAdd() {
		ActivityPretaskSelection list = pretasks("plain@example.com", "plain-pass");
		int before = server().stored("pretask").size();
		assertTrue(shadowOf(list).clickMenuItem(R.id.add_pretask));
		Activity pretask = launch(nextStarted(list));
		// Waits for exactly one new record: the create happens on opening, before any field is
		// edited.
		idleUntil(() -> server().stored("pretask").size() == before + 1);
		assertTrue(lastStored("pretask").contains("<owner>plain@example.com</owner>"));
		returnTo(list, pretask);
		idleUntil(() -> idents(list).contains(ident(lastStored("pretask"))));
		// An account that may not edit has no add item in the menu at all, not a hidden one.
		assertNull(menu(pretasks("reader@example.com", "reader-pass")).findItem(R.id.add_pretask));
	}

	@Test
	public void everyFieldIsSavedAndShownOnReopening() throws Exception {
		// Granting the camera permission up front lets the photo screen's camera choice run
		// without a prompt.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		ActivityPretaskSelection list = pretasks("plain@example.com", "plain-pass");
		shadowOf(list).clickMenuItem(R.id.add_pretask);
		Activity pretask = launch(nextStarted(list));
		// Waits for the create's answer so that lastStored returns this new record.
		idleUntilAnswered();
		int ident = ident(lastStored("pretask"));

		touch(pretask, R.id.pretask_overview_date);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so the shown date names the month after the number
		// passed. The positive button applies the date, and idling lets it reach the field.
		date.updateDate(2026, 6, 1);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) pretask.findViewById(R.id.pretask_overview_project)).setText("Bridge");
		((EditText) pretask.findViewById(R.id.pretask_overview_location)).setText("Pier 4");

		Activity leader = open(pretask, R.id.pretask_overview_leader);
		tick(employees(leader, R.id.employeeSelectionSingleList), "Ellis, Sam");
		returnTo(pretask, leader);

		Activity attendees = open(pretask, R.id.pretask_overview_attendees);
		// The attendees screen is shared with meetings, and its photo item is hidden for a
		// pre-task.
		assertFalse("no meeting photo for a pre-task", menu(attendees).findItem(R.id.meeting_photo).isVisible());
		EmployeeCheckableListAdapter adapter = employees(attendees, R.id.meetingAttendeesEmployeeList);
		tick(adapter, "Cole, Dana");
		tick(adapter, "Brooks, Avery");
		returnTo(pretask, attendees);

		ActivityPhoto photos = (ActivityPhoto) open(pretask, R.id.pretask_overview_photo);
		choose(photos, R.id.menu_item_add_photo, 0);
		camera(photos, java.awt.Color.CYAN);
		idleUntilAnswered();
		// The trailing "<" closes the ident, so a hypothetical ident 8 cannot also match records
		// of ident 81.
		assertEquals(1, count("pretaskPhoto", "<pretask_ident>" + ident + "<"));
		returnTo(pretask, photos);

		Activity notes = open(pretask, R.id.pretask_overview_notes);
		((EditText) notes.findViewById(R.id.editTextNotes)).setText("Check the tide table");
		returnTo(pretask, notes);
		// Leaving the overview saves it; the wait matches the location just typed.
		pretask.onBackPressed();
		waitForStored("pretask", "<location>Pier 4</location>");

		Activity again = openPretask("plain@example.com", "plain-pass", ident);
		assertEquals("Wed Jul 01, 2026", text(again, R.id.pretask_overview_date));
		// Attendees and photos show counts, not names.
		String[] shown = { "Bridge", "Pier 4", "Ellis, Sam", "2 Attendees", "1 Photo Recorded", "Check the tide table" };
		int[] fields = { R.id.pretask_overview_project, R.id.pretask_overview_location, R.id.pretask_overview_leader,
				R.id.pretask_overview_attendees, R.id.pretask_overview_photo, R.id.pretask_overview_notes };
		for (int i = 0; i < fields.length; i++)
			assertEquals(shown[i], text(again, fields[i]));
	}

	@Test
	public void theSharedReportIsThePreTasksOwnPdf() throws Exception {
		Activity pretask = openPretask("plain@example.com", "plain-pass", 82);
		assertTrue(shadowOf(pretask).clickMenuItem(R.id.pretask_menu_item_share));
		String text = reportText(pretask);
		// Each part is checked separately because the report lays out the location's parts and the
		// attendees on their own.
		for (String part : new String[] { local("2026-11-12 06:00"), "Depot", "Gate", "Cole, Dana", "Diaz, Jordan", "Crane lift at nine" })
			assertTrue(part + " in " + text, text.contains(part));
	}

	@Test
	public void anAccountThatMayNotEditOpensAPreTaskReadOnlyAndSavesNothing() {
		// The first stored record is snapshotted so the comparison after leaving proves nothing
		// was rewritten.
		String stored = server().stored("pretask").get(0);
		Activity pretask = openPretask("reader@example.com", "reader-pass", 81);
		// The time field is also disabled, alongside the fields the leader picker and date dialog
		// would open from.
		for (int field : new int[] { R.id.pretask_overview_date, R.id.pretask_overview_time, R.id.pretask_overview_project,
				R.id.pretask_overview_location, R.id.pretask_overview_leader })
			assertFalse(pretask.findViewById(field).isEnabled());
		pretask.onBackPressed();
		assertEquals(stored, server().stored("pretask").get(0));
	}

	@Test
	public void thePreTasksButtonIsHiddenForAnAccountWithPreTasksOff() {
		// Only the visibility is checked: the button stays in the layout but is gone for this
		// account.
		assertEquals(View.GONE, logInToHome("viewer@example.com", "viewer-pass").findViewById(R.id.buttonPretasks).getVisibility());
	}
}
