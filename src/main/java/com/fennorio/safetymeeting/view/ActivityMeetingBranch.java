/*
 * Shows the meetings menu, with buttons to create a meeting, pick an existing one or browse
 * topics, and opens the matching activity for each. onCreate derives an edit permission from the
 * account held by the application object. It disables creation when that permission is false and
 * passes it to the create and selection screens as the "canEdit" extra. When the affiliate has a
 * non-empty sponsorship string, the text is shown below the buttons.
 */
package com.fennorio.safetymeeting.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.flurry.android.FlurryAgent;
import com.fennorio.safetymeeting.R;
import com.fennorio.safetymeeting.SafetyMeeting;
import com.fennorio.safetymeeting.model.Account;
import com.fennorio.safetymeeting.model.Affiliate;

/**
 * Menu options presented after user selects Meetings from the Main Application Menu
 */
public class ActivityMeetingBranch extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Stays true when no application or account is available. So editing is restricted only for a
	 * loaded account that has neither admin nor meeting-edit rights.
	 */
	private boolean m_canEditMeetings = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meeting_branch);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Meetings");
		
		m_canEditMeetings = true;
		SafetyMeeting app = (SafetyMeeting)getApplication();
		if (app != null) {
			Account account = app.getAccount(); 
			if (account != null) {
				if (account.getIsAdmin() || account.getCanEditMeetings())
					m_canEditMeetings = true;
				else
					m_canEditMeetings = false;
			}
		}
		
		Button createBtn = (Button) findViewById(R.id.buttonCreateMeeting);
		Button editBtn = (Button) findViewById(R.id.buttonEditMeetings);
		Button topicsBtn = (Button) findViewById(R.id.buttonTopicsMeetings);
		
		createBtn.setOnClickListener(this);
		editBtn.setOnClickListener(this);
		topicsBtn.setOnClickListener(this);
		
		// Disable meeting creation if not allowed
		if (m_canEditMeetings == false) {
			// Only creation is blocked here. The edit button stays enabled, and the selection
			// screen receives canEdit=false instead.
			createBtn.setEnabled(false);
		}
		
		// If this account is sponsored, populate the sponsorship text below
		Affiliate affiliate = ((SafetyMeeting)getApplication()).getAffiliate();
		if (affiliate != null) {
			String sponsorshipString = affiliate.getSponsorshipString();
			if ((sponsorshipString != null) && !sponsorshipString.isEmpty()) {
				TextView sponsorTextField = (TextView) findViewById(R.id.meetingAffiliateSponsorship);
				// A layout without this view simply shows no sponsorship text.
				if (sponsorTextField != null)
					sponsorTextField.setText(sponsorshipString);
			}
		}
	}

	@Override
	protected void onStart() {
	   super.onStart();
	   FlurryAgent.onStartSession(this);
	}
	
	@Override
	protected void onStop() {
	   super.onStop();
	   FlurryAgent.onEndSession(this);
	}

	@Override
	public void onClick(View view) {
		Intent intent;

		int id = view.getId();
		if (id == R.id.buttonCreateMeeting) {
			intent = new Intent(ActivityMeetingBranch.this, ActivityMeetingOverview.class);
			// A meeting ident of -1 requests a new meeting
			intent.putExtra("meeting_ident", -1);
			intent.putExtra("canEdit", m_canEditMeetings);
			startActivity(intent);

		} else if (id == R.id.buttonEditMeetings) {
			intent = new Intent(ActivityMeetingBranch.this, ActivityMeetingSelection.class);
			intent.putExtra("canEdit", m_canEditMeetings);
			startActivity(intent);
		
		} else if (id == R.id.buttonTopicsMeetings) {
			intent = new Intent(ActivityMeetingBranch.this, ActivityMeetingTopicList.class);
			startActivity(intent);
		}
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate finishes this screen. Any other item returns false so
        // default handling applies.
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        }
        return false;
    }
}
