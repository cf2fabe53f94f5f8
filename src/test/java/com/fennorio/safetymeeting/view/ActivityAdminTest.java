/*
 * Robolectric tests of the account, company-trades, employee, support and resources screens. Each
 * test is driven through StandIn and checked both on screen and in the records the server stored.
 * The static helpers open a screen from the home menu, read the action bar menu, type into
 * dialogs, fetch a WebView's last page and open employees from the grouped list, and other test
 * classes reuse them. The tests depend on the accounts and records the server seeds.
 */
package com.fennorio.safetymeeting.view;

import static com.fennorio.safetymeeting.StandIn.assertStarts;
import static com.fennorio.safetymeeting.StandIn.idleUntil;
import static com.fennorio.safetymeeting.StandIn.idleUntilAnswered;
import static com.fennorio.safetymeeting.StandIn.launch;
import static com.fennorio.safetymeeting.StandIn.logInToHome;
import static com.fennorio.safetymeeting.StandIn.nextStarted;
import static com.fennorio.safetymeeting.StandIn.returnTo;
import static com.fennorio.safetymeeting.StandIn.server;
import static com.fennorio.safetymeeting.StandIn.typeLogin;
import static com.fennorio.safetymeeting.view.ActivityLoginTest.fetch;
import static com.fennorio.safetymeeting.view.ActivityMeetingTest.meetings;
import static com.fennorio.safetymeeting.view.ActivityMeetingTest.newMeeting;
import static com.fennorio.safetymeeting.view.ActivityMeetingTest.open;
import static com.fennorio.safetymeeting.view.ActivityMeetingTest.text;
import static com.fennorio.safetymeeting.view.ActivityMeetingTest.touch;
import static com.fennorio.safetymeeting.view.ActivityMeetingTopicTest.find;
import static com.fennorio.safetymeeting.view.ActivityMeetingTopicTest.loaded;
import static com.fennorio.safetymeeting.view.ActivityMeetingTopicTest.names;
import static com.fennorio.safetymeeting.view.ActivityMeetingTopicTest.shownWidth;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;

import com.fennorio.safetymeeting.R;
import com.fennorio.safetymeeting.util.Crypto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityAdminTest {

	/** The screen that the home screen's menu item opens. */
	static Activity fromMenu(Activity root, int item) {
		// clickMenuItem returns false when the item is missing, which fails here at once rather
		// than at nextStarted's timeout.
		assertTrue(shadowOf(root).clickMenuItem(item));
		return launch(nextStarted(root));
	}

	/** The menu that the screen's action bar shows. */
	static Menu actionBarMenu(Activity screen) {
		// Reads the items from the toolbar's own menu view, so an action that is not shown there
		// reads as missing.
		return find(screen.getWindow().getDecorView(), ActionMenuView.class).getMenu();
	}

	static void type(Dialog dialog, int field, String text) {
		((EditText) dialog.findViewById(field)).setText(text);
	}

	static String page(Activity screen, int webView) throws Exception {
		// Fetches the page the WebView last loaded over HTTP, because the host renders no web
		// content.
		return fetch(shadowOf((WebView) screen.findViewById(webView)).getLastLoadedUrl());
	}

	/** The employee list with its groups open. */
	static ExpandableListView employeeGroups(Activity selection) {
		ExpandableListView list = selection.findViewById(R.id.employee_list);
		// Waits until the adapter exists and the three groups together hold at least one employee,
		// then expands all three so their rows can be counted.
		idleUntil(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getChildrenCount(0)
				+ list.getExpandableListAdapter().getChildrenCount(1) + list.getExpandableListAdapter().getChildrenCount(2) > 0);
		// Group 0 holds favoured employees, group 1 the other active ones and group 2 deactivated
		// ones, as the employee test shows by moving one name through all three.
		for (int group = 0; group < 3; group++)
			list.expandGroup(group);
		return list;
	}

	static List<String> group(ExpandableListView list, int group) {
		return names(list, group, "Employee");
	}

	/** Taps an employee's row and opens the employee, read. */
	static Activity openEmployee(Activity selection, String name) {
		ExpandableListView list = employeeGroups(selection);
		// Clicks the name in whichever group holds it. The flat position turns the group and child
		// into the list row that performItemClick expects.
		for (int group = 0; group < 3; group++) {
			int child = group(list, group).indexOf(name);
			if (child >= 0)
				list.performItemClick(list.getExpandableListAdapter().getChildView(group, child, false, null, list),
						list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), child);
		}
		Activity employee = launch(nextStarted(selection));
		// A non-empty last name shows that the employee record has loaded.
		idleUntil(() -> text(employee, R.id.employeeLastName).length() > 0);
		return employee;
	}

	@Test
	public void theAccountsUsernameAndPasswordChangeAndTheNextLoginUsesThem() {
		Activity account = fromMenu(logInToHome("owner@example.com", "owner-pass"), R.id.root_menu_item_account);
		// The username field fills only once the account record arrives.
		idleUntil(() -> text(account, R.id.adminAccountUsername).equals("owner@example.com"));
		assertEquals("1.0", text(account, R.id.adminAccountVersion));
		((EditText) account.findViewById(R.id.adminAccountUsername)).setText("boss@example.com");

		touch(account, R.id.adminAccountPassword);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		TextView problem = dialog.findViewById(R.id.TextView_PwdProblem);
		// Each row is old password, new password, repeat, matched in order by messages: wrong old
		// password, empty new password, mismatched repeat, then none. Example: the third row
		// differs only by a dropped letter in the repeat, so it shows the not-equal message with
		// the button disabled.
		String[][] tries = { { "nope", "new-pass", "new-pass" }, { "owner-pass", "", "" }, { "owner-pass", "new-pass", "new-pas" },
				{ "owner-pass", "new-pass", "new-pass" } };
		int[] messages = { R.string.settings_pwd_old_mismatch, R.string.settings_pwd_empty, R.string.settings_pwd_not_equal, 0 };
		for (int i = 0; i < tries.length; i++) {
			// All three fields are typed before the message and button are read, so each row tests
			// the whole form.
			type(dialog, R.id.EditText_Pwd1, tries[i][1]);
			type(dialog, R.id.EditText_Pwd2, tries[i][2]);
			type(dialog, R.id.EditText_PwdOld, tries[i][0]);
			assertEquals(messages[i] == 0 ? "" : account.getString(messages[i]), problem.getText().toString());
			assertEquals(messages[i] == 0, dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		account.onBackPressed();
		// Waits for the screen to finish after Back before reading what the server stored.
		idleUntil(account::isFinishing);

		// Takes the seventh stored account record as this owner's, and compares the password as
		// its MD5 hex.
		String stored = server().stored("account").get(6);
		assertTrue(stored.contains("<username>boss@example.com</username><password>" + Crypto.md5("new-pass") + "</password>"));
		// The new credentials lead to the splash, while the old password gets a message and starts
		// no screen.
		assertStarts(ActivitySplash.class, nextStarted(typeLogin("boss@example.com", "new-pass")));
		ActivityLogin old = typeLogin("boss@example.com", "owner-pass");
		idleUntil(() -> ((TextView) old.findViewById(R.id.loginMessage)).getText().length() > 0);
		assertNull(shadowOf(old).getNextStartedActivity());
	}

	@Test
	public void logOutReturnsToTheLoginScreenWithoutThePassword() {
		Activity account = fromMenu(logInToHome("plain@example.com", "plain-pass"), R.id.root_menu_item_account);
		// Waits for the account record, so logout acts on a loaded screen.
		idleUntilAnswered();
		account.findViewById(R.id.buttonAdminAccountLogout).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent login = shadowOf(account).getNextStartedActivity();
		assertStarts(ActivityLogin.class, login);
		Activity screen = launch(login);
		// The login screen built from logout's intent has the username filled and the password
		// empty.
		assertEquals("plain@example.com", text(screen, R.id.login_username));
		assertEquals("", text(screen, R.id.login_password));
	}

	@Test
	public void tickedTradesAreSavedShownAgainAndTheTopicPickerFollowsThem() {
		Activity meeting = newMeeting(meetings("gold@example.com", "gold-pass"));
		Activity selection = open(meeting, R.id.meeting_overview_topic);
		ExpandableListView topics = loaded(selection.findViewById(R.id.meetingTopicSelectionList));
		// Before the trades change, the topic is in neither of the picker's first two groups.
		assertFalse(names(topics, 1).contains("Ladder safety") || names(topics, 0).contains("Ladder safety"));

		selection.findViewById(R.id.meetingTopicManageTrades).performClick();
		Activity trades = launch(nextStarted(selection));
		ListView list = trades.findViewById(R.id.adminCompanyTrades);
		// Waits for both the company name and all three trades, because the list fills only after
		// the record arrives.
		idleUntil(() -> text(trades, R.id.adminCompanyName).equals("Gold Electric") && list.getCount() == 3);
		for (String trade : new String[] { "Electrical", "Carpentry", "Roofing" })
			assertTrue(trade, shownWidth(list, trade) > 0);
		for (int i = 0; i < list.getCount(); i++) {
			CheckBox box = list.getAdapter().getView(i, null, list).findViewById(R.id.checkbox);
			// Only the first trade starts ticked. Ticking the second is what brings the topic into
			// the picker's group 1.
			assertEquals(i == 0, box.isChecked());
			if (i == 1)
				box.performClick();
		}
		// Going back hands the result to the topic picker, which then reloads its list.
		returnTo(selection, trades);
		idleUntil(() -> names(topics, 1).contains("Ladder safety"));

		// A new screen built from the same intent rereads the company from the server, so a ticked
		// box proves the trade was saved.
		Activity again = launch(new Intent(trades.getIntent()));
		ListView reread = again.findViewById(R.id.adminCompanyTrades);
		idleUntil(() -> reread.getCount() == 3 && text(again, R.id.adminCompanyName).length() > 0);
		assertTrue(((CheckBox) reread.getAdapter().getView(1, null, reread).findViewById(R.id.checkbox)).isChecked());
	}

	@Test
	public void employeesAreAddedCheckedForNamesEditedFavouredAndDeactivated() {
		Activity selection = fromMenu(logInToHome("plain@example.com", "plain-pass"), R.id.root_menu_item_employees);
		ExpandableListView list = employeeGroups(selection);
		assertTrue(group(list, 0).contains("Cole, Dana"));
		assertTrue(group(list, 1).contains("Diaz, Jordan"));
		assertTrue(group(list, 2).contains("Fox, Riley"));
		((ActivityAdminEmployeeSelection) selection).m_searchView.setQuery("fo", false);
		// Filtering narrows every group. Only one name matches, and group 1 is left empty.
		assertEquals(List.of("Fox, Riley"), group(employeeGroups(selection), 2));
		assertEquals(0, list.getExpandableListAdapter().getChildrenCount(1));
		((ActivityAdminEmployeeSelection) selection).m_searchView.setQuery("", false);

		// Back with only a first name shows a message instead of saving, and confirming it keeps
		// the form open.
		assertTrue(shadowOf(selection).clickMenuItem(R.id.add_employee));
		Activity employee = launch(nextStarted(selection));
		((EditText) employee.findViewById(R.id.employeeFirstName)).setText("Morgan");
		employee.onBackPressed();
		AlertDialog missing = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("First and last name are required.", shadowOf(missing).getMessage().toString());
		missing.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse("Try again keeps the form", employee.isFinishing());
		((EditText) employee.findViewById(R.id.employeeLastName)).setText("Gray");
		// With both names set, going back saves the employee into the active group.
		returnTo(selection, employee);
		idleUntil(() -> group(employeeGroups(selection), 1).contains("Gray, Morgan"));

		Activity gray = openEmployee(selection, "Gray, Morgan");
		((EditText) gray.findViewById(R.id.employeeJobTitle)).setText("Rigger");
		// Favouring moves the employee to group 0.
		gray.findViewById(R.id.employeeFavorite).performClick();
		returnTo(selection, gray);
		idleUntil(() -> group(employeeGroups(selection), 0).contains("Gray, Morgan"));

		gray = openEmployee(selection, "Gray, Morgan");
		assertEquals("Rigger", text(gray, R.id.employeeJobTitle));
		// Deactivating moves the employee to group 2.
		gray.findViewById(R.id.employeeActive).performClick();
		returnTo(selection, gray);
		idleUntil(() -> group(employeeGroups(selection), 2).contains("Gray, Morgan"));

		// A second login with another account shows no add action, while the first screen still
		// has it.
		Activity viewed = fromMenu(logInToHome("viewer@example.com", "viewer-pass"), R.id.root_menu_item_employees);
		employeeGroups(viewed);
		assertNotNull(actionBarMenu(selection).findItem(R.id.add_employee));
		assertNull(actionBarMenu(viewed).findItem(R.id.add_employee));
	}

	@Test
	public void supportAndResourcesShowTheirPagesAndAGoldAffiliatesOwnPart() throws Exception {
		Activity root = logInToHome("plain@example.com", "plain-pass");
		// Both pages come from the server, and their text is matched in the fetched HTML.
		assertTrue(page(fromMenu(root, R.id.root_menu_item_support), R.id.supportView).contains("Call 555-0123"));
		root.findViewById(R.id.buttonResources).performClick();
		assertTrue(page(launch(nextStarted(root)), R.id.resourcesView).contains("Guides, posters and forms"));

		// An account with a gold affiliate sees that affiliate's part on the resources page.
		Activity gold = logInToHome("gold@example.com", "gold-pass");
		gold.findViewById(R.id.buttonResources).performClick();
		assertTrue(page(launch(nextStarted(gold)), R.id.resourcesView).contains("Product safety sheets from Gold Supply Co."));
	}

	@Test
	public void theAffiliateOnePagesEachShowTheirOwnPage() throws Exception {
		Activity root = logInToHome("neca@example.com", "neca-pass");
		// Each button opens the resources screen on its own page, which is checked by its title
		// element.
		int[] buttons = { R.id.buttonNECASafetyVideos, R.id.buttonNECARoundupPodcast, R.id.buttonNECASafetyPublications,
				R.id.buttonNECAMentalHeath };
		String[] titles = { "Safety videos", "Safety Roundup podcast", "Safety publications", "Mental health resources" };
		for (int i = 0; i < buttons.length; i++) {
			root.findViewById(buttons[i]).performClick();
			assertTrue(titles[i], page(launch(nextStarted(root)), R.id.resourcesView).contains("<title>" + titles[i] + "</title>"));
		}
		// The support button opens the support screen's page.
		root.findViewById(R.id.buttonSMASupport).performClick();
		assertTrue(page(launch(nextStarted(root)), R.id.supportView).contains("Call 555-0123"));
	}
}
