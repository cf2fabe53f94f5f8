/*
 * Tests the meeting list and meeting overview screens under Robolectric, and holds shared helpers
 * that the incident tests import as well. The helpers chain: list logs in and opens a list from a
 * home button, newMeeting adds one and waits until the server stores it, reopen opens a stored
 * meeting by ident, and employees and tick drive the two-group employee pickers. Edits are saved
 * when a screen is left, so tests wait on the server's last stored record (waitForStored) before
 * reopening or checking it. Ident lookups read the stored XML with a regular expression, so
 * helpers depend on each stored record holding an <ident> element.
 */
package com.fennorio.safetymeeting.view;

import static com.fennorio.safetymeeting.StandIn.assertStarts;
import static com.fennorio.safetymeeting.StandIn.idleUntil;
import static com.fennorio.safetymeeting.StandIn.launch;
import static com.fennorio.safetymeeting.StandIn.logInToHome;
import static com.fennorio.safetymeeting.StandIn.nextStarted;
import static com.fennorio.safetymeeting.StandIn.returnTo;
import static com.fennorio.safetymeeting.StandIn.server;
import static com.fennorio.safetymeeting.StandIn.storeElsewhere;
import static com.fennorio.safetymeeting.view.ActivityMeetingTopicTest.shownWidth;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.fennorio.safetymeeting.R;
import com.fennorio.safetymeeting.model.Employee;
import com.fennorio.safetymeeting.model.MeetingSummary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ActivityMeetingTest {

	/** Logs in and opens the list that a home screen button starts, its rows read. */
	static Activity list(String username, String password, int button, int rows) {
		// Every list helper goes through a fresh login, which also sets the account that later
		// requests are made as.
		Activity root = logInToHome(username, password);
		root.findViewById(button).performClick();
		Activity list = launch(nextStarted(root));
		// Waits until the list has rows, so a caller always gets loaded data; a list with no rows
		// never satisfies the wait.
		idleUntil(() -> ((ListView) list.findViewById(rows)).getCount() > 0);
		return list;
	}

	static ActivityMeetingSelection meetings(String username, String password) {
		return (ActivityMeetingSelection) list(username, password, R.id.buttonMeetings, R.id.meeting_list);
	}

	static ListView rows(Activity list) {
		return list.findViewById(R.id.meeting_list);
	}

	/**
	 * Meeting idents in row order, so that indexOf gives the row position to click.
	 */
	static List<Integer> idents(Activity list) {
		List<Integer> idents = new ArrayList<>();
		for (int i = 0; i < rows(list).getCount(); i++)
			idents.add(((MeetingSummary) rows(list).getItemAtPosition(i)).getIdent());
		return idents;
	}

	/** The options menu as the screen makes and prepares it. */
	static Menu menu(Activity screen) {
		// A PopupMenu supplies an empty Menu to fill in without showing the screen's action bar.
		Menu menu = new PopupMenu(screen, new View(screen)).getMenu();
		// Create and then prepare, in that order, as Android calls them, so items that prepare
		// removes or hides are reflected in the result.
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	static String text(Activity screen, int view) {
		return ((TextView) screen.findViewById(view)).getText().toString();
	}

	/** A tap on a field that opens a picker or a screen. */
	static void touch(Activity screen, int field) {
		// Sends a lone ACTION_UP event at (0, 0); the tests rely on the fields opening their
		// picker or screen on it.
		screen.findViewById(field).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** Taps a field of a screen and opens the screen it starts. */
	static Activity open(Activity screen, int field) {
		// Touch, then launch the intent that the touch queued; the field must start a screen or
		// nextStarted has nothing.
		touch(screen, field);
		return launch(nextStarted(screen));
	}

	/**
	 * The newest record of that type the server stored; an empty list makes get(-1) throw
	 * IndexOutOfBoundsException.
	 */
	static String lastStored(String objtype) {
		List<String> stored = server().stored(objtype);
		return stored.get(stored.size() - 1);
	}

	/**
	 * Returns the first <ident> number in the XML, so "<meeting><ident>105</ident>..." gives 105;
	 * fails the test if there is none.
	 */
	static int ident(String xml) {
		Matcher matcher = Pattern.compile("<ident>(\\d+)</ident>").matcher(xml);
		assertTrue(matcher.find());
		return Integer.parseInt(matcher.group(1));
	}

	/** A meeting made with the list's add item, once the stand-in has created it. */
	static Activity newMeeting(ActivityMeetingSelection list) {
		// The stored count before the add, so growth shows that the screen created the meeting on
		// the server.
		int before = server().stored("meeting").size();
		assertTrue(shadowOf(list).clickMenuItem(R.id.add_meeting));
		Intent intent = nextStarted(list);
		// A new meeting is started with meeting_ident -1; 0, the default here, would mean the
		// extra was missing.
		assertEquals(-1, intent.getIntExtra("meeting_ident", 0));
		Activity meeting = launch(intent);
		// Waits both for the create to reach the server and for the screen to show its date, so
		// the caller can read ident(lastStored("meeting")) right away.
		idleUntil(() -> server().stored("meeting").size() > before && text(meeting, R.id.meeting_overview_date).length() > 0);
		return meeting;
	}

	static Activity newMeeting() {
		return newMeeting(meetings("plain@example.com", "plain-pass"));
	}

	/** The meeting opened again, as its row would open it, its fields read. */
	static Activity reopen(int ident) {
		// Logs in as the plain account first, so the reopened screen loads as that account;
		// canEdit true opens the meeting editable.
		Intent intent = new Intent(rows(meetings("plain@example.com", "plain-pass")).getContext(), ActivityMeetingOverview.class);
		intent.putExtra("meeting_ident", ident);
		intent.putExtra("canEdit", true);
		Activity meeting = launch(intent);
		// The date fills in once the meeting has loaded from the server.
		idleUntil(() -> text(meeting, R.id.meeting_overview_date).length() > 0);
		return meeting;
	}

	static void waitForStored(String objtype, String part) {
		// Waits until the newest stored record of the type contains the fragment, so a save that
		// has not reached the server yet is not read.
		idleUntil(() -> lastStored(objtype).contains(part));
	}

	/** The employee picker's list once the stand-in's employees are in. */
	static EmployeeCheckableListAdapter employees(Activity picker, int list) {
		// The picker's lists arrive after the screen starts, so this waits for an adapter whose
		// first two groups hold at least one employee between them.
		ExpandableListView view = picker.findViewById(list);
		idleUntil(() -> view.getExpandableListAdapter() != null
				&& view.getExpandableListAdapter().getChildrenCount(0) + view.getExpandableListAdapter().getChildrenCount(1) > 0);
		return (EmployeeCheckableListAdapter) view.getExpandableListAdapter();
	}

	/**
	 * The display names of one group in row order, so indexOf gives the child position to tick.
	 */
	static List<String> names(EmployeeCheckableListAdapter adapter, int group) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter.getChildrenCount(group); i++)
			names.add(adapter.getChild(group, i).getDisplayName());
		return names;
	}

	/** Taps the check box of the employee of that name. */
	static void tick(EmployeeCheckableListAdapter adapter, String name) {
		// Looks in group 0 first and then group 1; the leader test shows favourites in group 0 and
		// the other employees in group 1, so a name in both is ticked in group 0.
		for (int group = 0; group < 2; group++) {
			int child = names(adapter, group).indexOf(name);
			if (child >= 0) {
				// Builds the row from the adapter with no parent and clicks its check box, which
				// goes through the adapter's own click handling.
				View row = adapter.getChildView(group, child, false, null, null);
				((CheckBox) row.findViewById(R.id.checkbox)).performClick();
				return;
			}
		}
		// Fails the test with the name when neither group has it.
		throw new AssertionError(name);
	}

	@Test
	public void listShowsTheCompanysMeetingsNewestFirstWithDateTopicAndOwner() throws Exception {
		ActivityMeetingSelection list = meetings("plain@example.com", "plain-pass");
		List<Integer> idents = idents(list);
		// Meeting 31 must be listed and 32, another company's, must not.
		assertTrue(idents.contains(31));
		assertFalse("another company's meeting", idents.contains(32));
		// Newest first: no row's time may be later than the row above it.
		for (int i = 1; i < idents.size(); i++) {
			assertFalse(((MeetingSummary) rows(list).getItemAtPosition(i)).getDateTime()
					.after(((MeetingSummary) rows(list).getItemAtPosition(i - 1)).getDateTime()));
		}
		View row = rows(list).getAdapter().getView(idents.indexOf(31), null, rows(list));
		// The stored time is in UTC and the row shows it in the default zone; with the zone set to
		// UTC, "2026-11-02 14:00:00" is expected as "Nov 02, 2026 02:00 PM".
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		assertEquals(new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(utc.parse("2026-11-02 14:00:00")),
				((TextView) row.findViewById(R.id.meeting_selection_item_date)).getText().toString());
		assertEquals("Ladder safety", ((TextView) row.findViewById(R.id.meeting_selection_item_topic)).getText().toString());
		assertEquals("plain@example.com", ((TextView) row.findViewById(R.id.meeting_selection_item_owner)).getText().toString());
	}

	@Test
	public void recordsStoredWithoutATimeAreListedWithoutADate() {
		// Each entry is the record type, its home button, its list and the row's date view, so the
		// same check runs on all three lists.
		Object[][] lists = { { "meeting", R.id.buttonMeetings, R.id.meeting_list, R.id.meeting_selection_item_date },
				{ "discussion", R.id.buttonDiscussions, R.id.discussion_list, R.id.discussion_selection_item_date },
				{ "pretask", R.id.buttonPretasks, R.id.pretask_list, R.id.pretask_selection_item_date } };
		for (Object[] each : lists) {
			// Stores a record with an empty dateTime for the gold account, then opens that
			// account's list.
			storeElsewhere("gold@example.com", "gold-pass", (String) each[0], "<" + each[0] + "><dateTime></dateTime></" + each[0] + ">");
			ListView rows = list("gold@example.com", "gold-pass", (int) each[1], (int) each[2]).findViewById((int) each[2]);
			// the stand-in lists the undated record last
			View row = rows.getAdapter().getView(rows.getCount() - 1, null, rows);
			// An undated record shows an empty date rather than a made-up one.
			assertEquals("", ((TextView) row.findViewById((int) each[3])).getText().toString());
		}
	}

	@Test
	public void addCreatesAMeetingThatTheListShowsOnReturn() {
		ActivityMeetingSelection list = meetings("plain@example.com", "plain-pass");
		// Counted before the add, so exactly one more row must appear once the list is shown
		// again.
		int rowsBefore = rows(list).getCount();
		Activity meeting = newMeeting(list);
		int ident = ident(lastStored("meeting"));
		// The new meeting is owned by the account that made it.
		assertTrue(lastStored("meeting").contains("<owner>plain@example.com</owner>"));
		returnTo(list, meeting);
		idleUntil(() -> rows(list).getCount() == rowsBefore + 1);
		assertTrue(idents(list).contains(ident));
	}

	@Test
	public void dateTimeLocationAndProjectAreSavedOnBackAndShownOnReopening() {
		Activity meeting = newMeeting();
		int ident = ident(lastStored("meeting"));
		touch(meeting, R.id.meeting_overview_date);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are zero-based, so (2026, 5, 15) is 15 June 2026, shown as "Mon Jun 15, 2026";
		// hour 9 and minute 45 show as "09:45 AM".
		date.updateDate(2026, 5, 15);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		touch(meeting, R.id.meeting_overview_time);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(9, 45);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) meeting.findViewById(R.id.meeting_overview_location)).setText("east gate");
		((EditText) meeting.findViewById(R.id.meeting_overview_project)).setText("Depot 2");
		meeting.onBackPressed();
		// The typed "east gate" is stored with its first letter upper-cased, which is also what
		// the reopened screen shows.
		waitForStored("meeting", "<location>East gate</location>");

		Activity again = reopen(ident);
		assertEquals("Mon Jun 15, 2026", text(again, R.id.meeting_overview_date));
		assertEquals("09:45 AM", text(again, R.id.meeting_overview_time));
		assertEquals("East gate", text(again, R.id.meeting_overview_location));
		assertEquals("Depot 2", text(again, R.id.meeting_overview_project));
	}

	@Test
	public void leaderIsPickedFromFavouritesAndOthersNarrowedBySearch() {
		Activity meeting = newMeeting();
		ActivityMeetingLeader leader = (ActivityMeetingLeader) open(meeting, R.id.meeting_overview_leader);
		EmployeeCheckableListAdapter adapter = employees(leader, R.id.employeeSelectionSingleList);
		assertTrue(names(adapter, 0).contains("Cole, Dana"));
		assertTrue(names(adapter, 1).contains("Diaz, Jordan"));
		// Inactive employees are not offered in the other group.
		assertFalse("inactive", names(adapter, 1).contains("Fox, Riley"));

		leader.m_searchView.setQuery("dia", false);
		EmployeeCheckableListAdapter found = employees(leader, R.id.employeeSelectionSingleList);
		// Searching "dia" leaves the favourites group empty and one row in the other group.
		assertEquals(List.of(), names(found, 0));
		assertEquals(List.of("Diaz, Jordan"), names(found, 1));
		tick(found, "Diaz, Jordan");

		leader.findViewById(R.id.employeeSelectionSingleManageEmployees).performClick();
		// Manage employees starts the admin employee list; the intent is taken off the queue, so
		// returning below is not affected by it.
		assertStarts(ActivityAdminEmployeeSelection.class, shadowOf(leader).getNextStartedActivity());

		returnTo(meeting, leader);
		assertEquals("Diaz, Jordan", text(meeting, R.id.meeting_overview_leader));
		// Returning saves the chosen leader's ident and name together.
		waitForStored("meeting", "<leader>13</leader><leaderName>Diaz, Jordan</leaderName>");
	}

	@Test
	public void tickedAttendeesAreSavedCountedAndTickedAgainOnReopening() {
		Activity meeting = newMeeting();
		int ident = ident(lastStored("meeting"));
		Activity attendees = open(meeting, R.id.meeting_overview_attendees);
		EmployeeCheckableListAdapter adapter = employees(attendees, R.id.meetingAttendeesEmployeeList);
		// shownWidth must report more than zero for the name in the attendee list, so the row is
		// drawn and not merely in the adapter.
		assertTrue(shownWidth(attendees.findViewById(R.id.meetingAttendeesEmployeeList), "Cole, Dana") > 0);
		tick(adapter, "Cole, Dana");
		tick(adapter, "Diaz, Jordan");
		returnTo(meeting, attendees);
		// Returning counts the ticked attendees on the overview field.
		assertEquals("2 Attendees", text(meeting, R.id.meeting_overview_attendees));
		// Waits for one attendee's ident in the saved record and then checks the other, so both
		// ticks were saved.
		waitForStored("meeting", "<employee_ident>13</employee_ident>");
		assertTrue(lastStored("meeting").contains("<employee_ident>11</employee_ident>"));

		Activity again = open(reopen(ident), R.id.meeting_overview_attendees);
		List<Integer> ticked = new ArrayList<>();
		for (Employee employee : employees(again, R.id.meetingAttendeesEmployeeList).getCheckedItems())
			ticked.add(employee.getIdent());
		// Sorted by natural order so the check does not depend on the order getCheckedItems
		// returns.
		ticked.sort(null);
		assertEquals(List.of(11, 13), ticked);
	}

	@Test
	public void notesAreSavedAndShownOnReopening() {
		Activity meeting = newMeeting();
		int ident = ident(lastStored("meeting"));
		Activity notes = open(meeting, R.id.meeting_overview_notes);
		((EditText) notes.findViewById(R.id.editTextNotes)).setText("Bring harnesses");
		returnTo(meeting, notes);
		// The note shows on the overview as soon as the notes screen returns, and again after the
		// reopen below.
		assertEquals("Bring harnesses", text(meeting, R.id.meeting_overview_notes));
		waitForStored("meeting", "<notes>Bring harnesses</notes>");
		assertEquals("Bring harnesses", text(reopen(ident), R.id.meeting_overview_notes));
	}

	@Test
	public void anAccountThatMayNotEditOpensMeetingsReadOnlyAndSavesNothing() {
		ActivityMeetingSelection list = meetings("viewer@example.com", "viewer-pass");
		// The viewer account's list has no add item.
		assertNull(menu(list).findItem(R.id.add_meeting));
		// The first stored meeting as it was, to prove afterwards that nothing was saved.
		String stored = server().stored("meeting").get(0);
		rows(list).performItemClick(null, idents(list).indexOf(31), 0);
		Activity meeting = launch(nextStarted(list));
		// Waits on the location field because it is filled from the loaded record.
		idleUntil(() -> text(meeting, R.id.meeting_overview_location).length() > 0);
		for (int field : new int[] { R.id.meeting_overview_date, R.id.meeting_overview_time, R.id.meeting_overview_location,
				R.id.meeting_overview_project, R.id.meeting_overview_leader, R.id.meeting_overview_topic })
			assertFalse(meeting.findViewById(field).isEnabled());

		Activity attendees = open(meeting, R.id.meeting_overview_attendees);
		EmployeeCheckableListAdapter adapter = employees(attendees, R.id.meetingAttendeesEmployeeList);
		// The first employee row of group 0 is built straight from the adapter; its check box must
		// be disabled.
		View row = adapter.getChildView(0, 0, false, null, null);
		assertFalse(row.findViewById(R.id.checkbox).isEnabled());
		returnTo(meeting, attendees);
		meeting.onBackPressed();
		// After back, the first stored meeting is still the same text as before.
		assertEquals(stored, server().stored("meeting").get(0));
	}
}
