/*
 * Robolectric tests that drive the topic list and the meeting topic picker through their real
 * activities and check the results against the test server's stored records. The static helpers
 * log in, open the Topics menu item, wait until the two-group expandable list has children, read
 * each group's names and tap a row by name. Other test classes reuse `loaded`, `names` and `tap`.
 * Each test ends by checking the intent started next, the text now shown, or a fragment of the
 * record the server stored.
 */
package com.fennorio.safetymeeting.view;

import static com.fennorio.safetymeeting.StandIn.assertStarts;
import static com.fennorio.safetymeeting.StandIn.idleUntil;
import static com.fennorio.safetymeeting.StandIn.idleUntilAllAnswered;
import static com.fennorio.safetymeeting.StandIn.launch;
import static com.fennorio.safetymeeting.StandIn.logInToHome;
import static com.fennorio.safetymeeting.StandIn.nextStarted;
import static com.fennorio.safetymeeting.StandIn.returnTo;
import static com.fennorio.safetymeeting.StandIn.server;
import static com.fennorio.safetymeeting.view.ActivityLoginTest.fetch;
import static com.fennorio.safetymeeting.view.ActivityMeetingTest.ident;
import static com.fennorio.safetymeeting.view.ActivityMeetingTest.idents;
import static com.fennorio.safetymeeting.view.ActivityMeetingTest.lastStored;
import static com.fennorio.safetymeeting.view.ActivityMeetingTest.meetings;
import static com.fennorio.safetymeeting.view.ActivityMeetingTest.newMeeting;
import static com.fennorio.safetymeeting.view.ActivityMeetingTest.open;
import static com.fennorio.safetymeeting.view.ActivityMeetingTest.rows;
import static com.fennorio.safetymeeting.view.ActivityMeetingTest.text;
import static com.fennorio.safetymeeting.view.ActivityMeetingTest.waitForStored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.fennorio.safetymeeting.R;
import com.fennorio.safetymeeting.model.TopicSummary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * On a phone's screen: the topic picker scrolls to the meeting's topic, and on the host's small
 * default screen that scroll never ends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ActivityMeetingTopicTest {

	/** Logs in and opens the home screen's menu item Topics, its list read. */
	static ActivityMeetingTopicList topics(String username, String password) {
		Activity root = logInToHome(username, password);
		assertTrue(shadowOf(root).clickMenuItem(R.id.root_menu_item_topics));
		ActivityMeetingTopicList topics = (ActivityMeetingTopicList) launch(nextStarted(root));
		// Blocks until the server's answer has filled the adapter, so callers never read the empty
		// list the activity shows first.
		loaded(topics.findViewById(android.R.id.list));
		return topics;
	}

	/**
	 * Polls until the adapter exists, has exactly two groups and holds at least one child across
	 * both. A list whose groups are both empty never passes this wait. The same list is returned
	 * so calls can be chained.
	 */
	static ExpandableListView loaded(ExpandableListView list) {
		idleUntil(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 2
				&& list.getExpandableListAdapter().getChildrenCount(0) + list.getExpandableListAdapter().getChildrenCount(1) > 0);
		return list;
	}

	/** The topic names a group shows, in its order. */
	static List<String> names(ExpandableListView list, int group) {
		return names(list, group, "Topic");
	}

	/** The names a group shows: the rows' objects' names, or their text under that key. */
	static List<String> names(ExpandableListView list, int group, String key) {
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter.getChildrenCount(group); i++) {
			Object child = adapter.getChild(group, i);
			// Topic-list rows hold TopicSummary objects, while the picker's rows hold maps keyed
			// by column name. Any other child type throws ClassCastException, and a map without
			// the key adds null.
			names.add(child instanceof TopicSummary ? ((TopicSummary) child).getName() : (String) ((Map<?, ?>) child).get(key));
		}
		return names;
	}

	/** Taps the row of the topic of that name. */
	static void tap(ExpandableListView list, String name) {
		for (int group = 0; group < 2; group++) {
			// Uses the default "Topic" key, so only TopicSummary rows or maps with that key can be
			// found. Group 0 is searched before group 1.
			int child = names(list, group).indexOf(name);
			if (child >= 0) {
				// A fresh row view is built from the adapter rather than taken from the screen.
				// performItemClick needs the flat position, which counts group headers. For
				// example, with both groups expanded and three children in group 0, child 0 of
				// group 1 is flat position 5: headers at 0 and 4, children at 1 to 3.
				View row = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
				list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), child);
				return;
			}
		}
		// Fails the test with the missing name when neither group holds it.
		throw new AssertionError(name);
	}

	/**
	 * Depth-first search that tests the view itself before its children and returns the first
	 * match, or null when none exists.
	 */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The laid-out width of the name that a row of the screen's list shows. */
	static int shownWidth(ViewGroup list, String name) {
		// Idles the main looper first so a pending layout pass has run and widths are real. Only
		// rows currently attached to the list are searched, so a row scrolled out of view throws.
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = list.getChildAt(i).findViewById(android.R.id.text1);
			if (text != null && name.equals(text.getText().toString()))
				return text.getWidth();
		}
		throw new AssertionError(name + " not shown");
	}

	static void assertSorted(List<String> names) {
		// Compares against a sorted copy. List.sort is stable, so names equal apart from case must
		// keep their shown order.
		List<String> sorted = new ArrayList<>(names);
		sorted.sort(String.CASE_INSENSITIVE_ORDER);
		assertEquals(sorted, names);
	}

	@Test
	public void topicsAreBrowsedAsFavouritesAndOthersSortedByNameAndSearched() {
		ActivityMeetingTopicList topics = topics("plain@example.com", "plain-pass");
		ExpandableListView list = topics.findViewById(android.R.id.list);
		assertTrue(names(list, 0).contains("Arc flash"));
		assertTrue(names(list, 1).containsAll(List.of("Fall protection", "Ladder safety", "Lockout and tagout")));
		assertSorted(names(list, 0));
		assertSorted(names(list, 1));

		// The query is not submitted. The assertions show the list filters on the typed text
		// alone, leaving the favourites group empty.
		topics.m_searchView.setQuery("lo", false);
		assertEquals(List.of(), names(list, 0));
		assertEquals(List.of("Lockout and tagout"), names(list, 1));

		topics.findViewById(R.id.meetingTopicManageTrades).performClick();
		assertStarts(ActivityAdminCompany.class, shadowOf(topics).getNextStartedActivity());
	}

	@Test
	public void aTopicShowsTheStandInsPageWithItsOwnText() throws Exception {
		ActivityMeetingTopicList topics = topics("plain@example.com", "plain-pass");
		tap(topics.findViewById(android.R.id.list), "Ladder safety");
		Activity topic = launch(nextStarted(topics));
		String url = shadowOf((WebView) topic.findViewById(R.id.meetingTopicView)).getLastLoadedUrl();
		// The loaded URL must start with the base URL from the system property and carry the
		// topic's ident. It is then fetched to prove the page holds that topic's own text.
		assertTrue(url, url.startsWith(System.getProperty("safetymeeting.baseUrl") + "/views/topicView.php") && url.contains("ident=41"));
		assertTrue(fetch(url).contains("Face the ladder and keep three points of contact."));
	}

	@Test
	public void anAdminsStarFavouritesAndUnfavouritesATopicOnLeaving() {
		ActivityMeetingTopicList topics = topics("plain@example.com", "plain-pass");
		ExpandableListView list = topics.findViewById(android.R.id.list);
		// Two passes on the same topic: the first stars it and the second unstars it, so the
		// fixture ends as it began. Before each click the box shows the opposite of the target
		// state.
		for (boolean favourite : new boolean[] { true, false }) {
			tap(list, "Hand tools");
			Activity topic = launch(nextStarted(topics));
			CheckBox star = find(topic.getWindow().getDecorView(), CheckBox.class);
			assertEquals(!favourite, star.isChecked());
			star.performClick();
			returnTo(topics, topic);
			assertEquals(favourite, names(list, 0).contains("Hand tools"));
			assertEquals(!favourite, names(list, 1).contains("Hand tools"));
			// The stored favourite flag must be 1 after the first pass and 0 after the second.
			waitForStored("favoriteTopic", "<account_ident>1</account_ident><topic_ident>45</topic_ident><favorite>" + (favourite ? 1 : 0));
		}
	}

	@Test
	public void aMeetingsTopicIsPickedSavedListedAndCleared() {
		Activity meeting = newMeeting();
		int ident = ident(lastStored("meeting"));
		ActivityMeetingTopicSelection selection = (ActivityMeetingTopicSelection) open(meeting, R.id.meeting_overview_topic);
		ExpandableListView list = loaded(selection.findViewById(R.id.meetingTopicSelectionList));
		// The picker lists only the meeting's trade's topics, so a topic of another trade appears
		// in neither group.
		assertFalse("another trade's topic", names(list, 0).contains("Fall protection") || names(list, 1).contains("Fall protection"));
		// A zero width would mean the name is laid out but invisible on this screen size.
		assertTrue(shownWidth(list, "Ladder safety") > 0);
		tap(list, "Ladder safety");
		assertEquals("Ladder safety", selection.m_adapter.getCheckedItem().getName());
		Intent view = nextStarted(selection);
		assertStarts(ActivityMeetingTopic.class, view);
		Activity topic = launch(view);
		assertNull("no new meeting from a meeting", topic.findViewById(R.id.buttonTopicsNewMeeting));
		returnTo(selection, topic);
		returnTo(meeting, selection);
		assertEquals("Ladder safety", text(meeting, R.id.meeting_overview_topic));
		waitForStored("meeting", "<subject>Ladder safety</subject><topic_ident>41</topic_ident>");
		ActivityMeetingSelection listed = meetings("plain@example.com", "plain-pass");
		// The meeting's row is found by its ident rather than by position, since other meetings
		// share the list.
		View row = rows(listed).getAdapter().getView(idents(listed).indexOf(ident), null, rows(listed));
		assertEquals("Ladder safety", ((TextView) row.findViewById(R.id.meeting_selection_item_topic)).getText().toString());

		selection = (ActivityMeetingTopicSelection) open(meeting, R.id.meeting_overview_topic);
		list = loaded(selection.findViewById(R.id.meetingTopicSelectionList));
		// Favouriting can move the topic into either group. Clicking the checkbox of the
		// already-checked topic unchecks it, which clears the meeting's topic.
		int group = names(list, 0).contains("Ladder safety") ? 0 : 1;
		list.getExpandableListAdapter().getChildView(group, names(list, group).indexOf("Ladder safety"), false, null, list)
				.findViewById(R.id.checkbox).performClick();
		returnTo(meeting, selection);
		assertEquals("", text(meeting, R.id.meeting_overview_topic));
		// Clearing stores empty subject and topic elements, not the previous values.
		waitForStored("meeting", "<subject/><topic_ident/>");
		listed = meetings("plain@example.com", "plain-pass");
		row = rows(listed).getAdapter().getView(idents(listed).indexOf(ident), null, rows(listed));
		assertEquals("", ((TextView) row.findViewById(R.id.meeting_selection_item_topic)).getText().toString());
	}

	@Test
	public void aNewMeetingStartedFromATopicCarriesIt() {
		ActivityMeetingTopicList topics = topics("plain@example.com", "plain-pass");
		tap(topics.findViewById(android.R.id.list), "Arc flash");
		Activity topic = launch(nextStarted(topics));
		// The count is taken before the click so the wait below recognises the newly created
		// record.
		int before = server().stored("meeting").size();
		topic.findViewById(R.id.buttonTopicsNewMeeting).performClick();
		Intent intent = nextStarted(topic);
		assertStarts(ActivityMeetingOverview.class, intent);
		Activity meeting = launch(intent);
		// Waits for both the server's new meeting record and the overview's filled date field.
		idleUntil(() -> server().stored("meeting").size() > before && text(meeting, R.id.meeting_overview_date).length() > 0);
		// the topic shows at once: the new meeting's ident comes with the create's answer
		idleUntilAllAnswered();
		assertEquals("Arc flash", text(meeting, R.id.meeting_overview_topic));
		meeting.onBackPressed();
		waitForStored("meeting", "<subject>Arc flash</subject><topic_ident>43</topic_ident>");

		// An account of another role sees the same topic without the new-meeting button.
		ActivityMeetingTopicList viewed = topics("viewer@example.com", "viewer-pass");
		tap(viewed.findViewById(android.R.id.list), "Arc flash");
		assertEquals(View.GONE, launch(nextStarted(viewed)).findViewById(R.id.buttonTopicsNewMeeting).getVisibility());
	}
}
