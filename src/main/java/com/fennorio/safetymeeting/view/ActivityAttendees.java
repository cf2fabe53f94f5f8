/*
 * Loads the employee list from the server, splits it into favorites and others, and shows it as a
 * two-group checklist preset with the attendee idents the caller passed in. Ticks survive reloads
 * because updateDisplay copies the old adapter's checked items back into m_attendees before it
 * builds a new adapter. The photo button opens ActivityAttendeesPhoto, and its result updates the
 * meeting photo ident, time and list. Returning from employee management reloads the list.
 */
package com.fennorio.safetymeeting.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.flurry.android.FlurryAgent;
import com.fennorio.safetymeeting.R;
import com.fennorio.safetymeeting.SafetyMeeting;
import com.fennorio.safetymeeting.model.Employee;
import com.fennorio.safetymeeting.model.EmployeeList;
import com.fennorio.safetymeeting.model.Photo;
import com.fennorio.safetymeeting.network.NetworkReadTask;
import com.fennorio.safetymeeting.util.CallbackFunction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Lets the user tick which employees attended a meeting, split into a Favorite and an Other group.
 * It returns the ticked idents and the meeting's photos, with a photo first taken here, to the caller.
 */
public class ActivityAttendees extends AppCompatActivity implements View.OnClickListener {

	/**
	 * These request codes tell the two sub-activity results apart in onActivityResult.
	 */
	final private int MEETING_PHOTO_REQUEST = 0;
	final private int MANAGE_EMPLOYEES_REQUEST = 1;

	protected final String GROUP_NAME_FAVORITE = "Favorite";
	protected final String GROUP_NAME_OTHER = "Other";
	/**
	 * m_employeeList holds the last successful download; the two partitions are rebuilt from it on
	 * every load.
	 */
	private EmployeeList m_employeeList = new EmployeeList();
	private EmployeeList m_employeeListFavorites = new EmployeeList();
	private EmployeeList m_employeeListOthers = new EmployeeList();
	/**
	 * -1 stands for no meeting or no photo, the defaults used when the extras are missing.
	 */
	Integer m_meetingIdent, m_meetingPhotoIdent;
	String m_meetingPhotoModTime;
	boolean m_canEdit;
	ArrayList<Integer> m_attendees;
	ArrayList<Photo> m_photos;
	ExpandableListView m_list;
	private EmployeeCheckableListAdapter m_adapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meeting_attendees);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Button btnManageEmployees = (Button) findViewById(R.id.meetingAttendeesManageEmployees);
		btnManageEmployees.setOnClickListener(this);

		Intent myIntent = getIntent();
		m_meetingIdent = myIntent.getIntExtra("meeting_ident", -1);
		m_meetingPhotoIdent = myIntent.getIntExtra("meetingPhoto_ident", -1);
		m_meetingPhotoModTime = myIntent
				.getStringExtra("meetingPhotoModificationTime");
		m_canEdit = myIntent.getBooleanExtra("canEdit", false);
		m_photos = (ArrayList<Photo>) myIntent.getSerializableExtra("photos");
		// the meeting's photo is its first one
		if (m_photos != null && !m_photos.isEmpty()) {
			// A photo list overrides the single photo extras: its first entry's ident and time
			// become the ones shown and sent to the photo screen. The time is formatted in the
			// same pattern ActivityAttendeesPhoto uses when it stamps a new capture.
			m_meetingPhotoIdent = m_photos.get(0).getIdent();
			m_meetingPhotoModTime = new SimpleDateFormat("EEEE MMM dd, yyyy h:mm a").format(m_photos.get(0).getModificationTime());
		}

		m_attendees = new ArrayList<Integer>();
		// read the attendees
		{
			// The caller's attendee idents seed the ticks of the first display only; later
			// displays take them from the adapter.
			int[] attendees = myIntent.getIntArrayExtra("attendeeList");
			for (int dex = 0; dex < attendees.length; dex++) {
				m_attendees.add(attendees[dex]);
			}
		}

		m_list = (ExpandableListView) findViewById(R.id.meetingAttendeesEmployeeList);
		m_list.setGroupIndicator(null);

		// callback for not collapsing groups on click

		m_list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// return true to the framework to indicate that the group
				// click is consumed here
				return true;
			}
		});

		refreshEmployeeList();

		updateActionBar();
	} // end onCreate

	@Override
    protected void onStart()
    {
       super.onStart();
       FlurryAgent.onStartSession(this);
    }

	@Override
    protected void onStop()
    {
       super.onStop();
       FlurryAgent.onEndSession(this);
    }

	private void updateActionBar() {
		if (m_canEdit) {
			getSupportActionBar().setTitle("Save");
		} else {
			getSupportActionBar().setTitle("Back");
		}
	}

	private void refreshEmployeeList() {
		// The read is asynchronous and parseEmployees runs when the response arrives, so the list
		// stays empty until then.
		String url = ((SafetyMeeting) getApplication()).generateURL(
				"read.php", "employeeList", "");
		NetworkReadTask readEmployeesTask = new NetworkReadTask(this,
				parseEmployees, "Retrieving employees...", url);
		readEmployeesTask.execute();

	}

	private CallbackFunction parseEmployees = new CallbackFunction() {

		@Override
		public void fn(int respCode, String xml) {
			// Only a 200 response replaces the list, and a 200 with an empty body yields an empty
			// list. On any other code the previous list is partitioned and redrawn unchanged.
			if (respCode == 200) {
				m_employeeList = new EmployeeList();

				if (xml != null && !TextUtils.isEmpty(xml)) {
					m_employeeList.fromXML(xml);
				}
			}
			partitionEmployees();
			updateDisplay();
		}

	};

	private void partitionEmployees() {
		// parse into favorites and other
		m_employeeListFavorites = new EmployeeList();
		m_employeeListOthers = new EmployeeList();
		for (int dex = 0; dex < m_employeeList.getEmployeeList().size(); dex++) {
			Employee e = m_employeeList.getEmployeeList().get(dex);
			if (e.getFavorite()) {
				m_employeeListFavorites.getEmployeeList().add(e);
			} else {
				m_employeeListOthers.getEmployeeList().add(e);
			}
		}
	} // end partitionEmployees

	private void updateDisplay() {
		final ExpandableListView list = m_list;
		ArrayList<String> groupList = new ArrayList<String>();
		groupList.add(GROUP_NAME_FAVORITE);
		groupList.add(GROUP_NAME_OTHER);
		// the ticks made here stay through a refresh
		if (m_adapter != null) {
			m_attendees.clear();
			for (Employee e : m_adapter.getCheckedItems()) {
				m_attendees.add(e.getIdent());
			}
		}
		m_adapter = new EmployeeCheckableListAdapter(this,
				m_employeeListFavorites.getEmployeeList(),
				m_employeeListOthers.getEmployeeList(), groupList,
				createChildMap(), false, m_canEdit);
		list.setAdapter(m_adapter);
		// In read-only mode the adapter gets canEdit false, and the whole list is disabled as
		// well.
		if (!m_canEdit) {
			m_list.setEnabled(false);
		}

		// Both groups open at once, and the group click listener keeps them from collapsing.
		list.expandGroup(0);
		list.expandGroup(1);

		// set the checkbox state
		for (int dex = 0; dex < m_employeeListFavorites.getEmployeeList()
				.size(); dex++) {
			Employee e = m_employeeListFavorites.getEmployeeList().get(dex);
			Integer employeeIdent = e.getIdent();
			if (m_attendees.contains(employeeIdent)) {
				m_adapter.setChecked(0, dex, true);
			}
		}

		for (int dex = 0; dex < m_employeeListOthers.getEmployeeList().size(); dex++) {
			Employee e = m_employeeListOthers.getEmployeeList().get(dex);
			Integer employeeIdent = e.getIdent();
			if (m_attendees.contains(employeeIdent)) {
				m_adapter.setChecked(1, dex, true);
			}
		}

	} // end updateDisplay

	/**
	 * Builds the map from group name to that group's employees, which the adapter takes alongside
	 * the two lists. Each value is a fresh copy of its partition.
	 */
	private HashMap createChildMap() {
		HashMap result = new HashMap();
		ArrayList favorites = new ArrayList();
		ArrayList others = new ArrayList();
		for (int dex = 0; dex < m_employeeListFavorites.getEmployeeList()
				.size(); dex++) {
			Employee e = m_employeeListFavorites.getEmployeeList().get(dex);
			favorites.add(e);
		}
		for (int dex = 0; dex < m_employeeListOthers.getEmployeeList().size(); dex++) {
			Employee e = m_employeeListOthers.getEmployeeList().get(dex);
			others.add(e);
		}
		result.put(GROUP_NAME_FAVORITE, favorites);
		result.put(GROUP_NAME_OTHER, others);

		return result;
	} // end createChildMap

	// handle intent returns from sub activities
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == MEETING_PHOTO_REQUEST) {
			Integer newPhotoId = data.getIntExtra("photo_ident", -1);
			// The returned time overwrites the stored one even when no photo ident came back.
			m_meetingPhotoModTime = data.getStringExtra("photoModificationTime");
			// An ident of -1 means the photo screen holds no saved photo, so the current ident is
			// kept.
			if (newPhotoId != -1) {
				m_meetingPhotoIdent = newPhotoId;
				// a photo first taken here goes back with the meeting's photos
				if (m_photos.isEmpty()) {
					m_photos.add(new Photo(Photo.PHOTO_TYPE_MEETING, newPhotoId, m_meetingIdent, new Date()));
				}
			}
		} else if (requestCode == MANAGE_EMPLOYEES_REQUEST) {
			// Employees may have been added, removed or made favorites, so the list is reloaded.
			// Current ticks carry over through updateDisplay.
			refreshEmployeeList();
		}
	} // end onActivityResult

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.meeting_attendees_menu, menu);

		return true;
	} // end onCreateOptionsMenu

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (!m_canEdit) {
			// Item 0 of the inflated menu is disabled in read-only mode.
			menu.getItem(0).setEnabled(false);
		}
		// the photo belongs to a meeting: a pre-task passes none
		menu.findItem(R.id.meeting_photo).setVisible(getIntent().hasExtra("meeting_ident"));

		return true;
	} // end onPrepareOptionsMenu

	private void saveActivityResult() {
		// Collects the ticked employees' idents in the adapter's order and returns them as an int
		// array, together with the photo list, as RESULT_OK. It has to be called before the
		// activity finishes for the caller to receive it.
		ArrayList<Integer> checks = new ArrayList<Integer>();
		// used for iterating
		List<Employee> checkedList;

		checkedList = m_adapter.getCheckedItems();
		for (int dex = 0; dex < checkedList.size(); dex++) {
			Employee attendee = checkedList.get(dex);
			checks.add(attendee.getIdent());
		}

		// convert to array to return results
		int[] attendeeList = new int[checks.size()];
		for (int dex = 0; dex < checks.size(); dex++) {
			attendeeList[dex] = checks.get(dex);
		}

		Intent resultIntent = new Intent();
		resultIntent.putExtra("attendeeList", attendeeList);
		resultIntent.putExtra("photos", m_photos);
		setResult(Activity.RESULT_OK, resultIntent);
	}

	@Override
	public void onBackPressed() {
		saveActivityResult();
		// setResult must come before super.onBackPressed, which finishes the activity.
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {

		// respond to click on action bar back button
		case android.R.id.home:
			saveActivityResult();
			finish();
			break;

		// open the meeting photo
		case R.id.meeting_photo:
			// The photo screen gets the current photo ident, the meeting ident to attach a new
			// photo to, and the edit flag. With ident -1 it shows nothing and creates a photo on
			// the first capture.
			Intent intent = new Intent(this, ActivityAttendeesPhoto.class);
			// The meeting type selects the meeting photo endpoints in ActivityAttendeesPhoto.
			intent.putExtra("type", Photo.PHOTO_TYPE_MEETING);
			intent.putExtra("photo_ident", m_meetingPhotoIdent);
			intent.putExtra("ident", m_meetingIdent);
			intent.putExtra("photoModificationTime", m_meetingPhotoModTime);
			intent.putExtra("canEdit", m_canEdit);
			startActivityForResult(intent, MEETING_PHOTO_REQUEST);
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	} // end onOptionsItemSelected

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.meetingAttendeesManageEmployees) {
			// intent to manage employees and return employee list
			Intent intent = new Intent(this,
					ActivityAdminEmployeeSelection.class);
			// Request code 1 routes the return to the reload branch of onActivityResult.
			startActivityForResult(intent, MANAGE_EMPLOYEES_REQUEST);
		}
	} // end onClick
}
