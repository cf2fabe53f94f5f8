/*
 * Shows the settings hub. Four buttons lead to the company, employee, account and support screens,
 * and the affiliate's sponsorship text appears when the application holds one. Every click comes
 * back to the one onClick, which tells the buttons apart by view id. Only the employee screen gets
 * an extra: the current account's permission to edit employees. Analytics sessions open and close
 * with the activity's visible lifetime.
 */
package com.fennorio.safetymeeting.view;

import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fennorio.safetymeeting.R;
import com.fennorio.safetymeeting.SafetyMeeting;
import com.fennorio.safetymeeting.model.Affiliate;

public class ActivityAdminOverview extends AppCompatActivity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.admin_overview);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Settings");

		Button btnAdminCompany = (Button) findViewById(R.id.buttonAdminCompany);
		Button btnAdminEmployees = (Button) findViewById(R.id.buttonAdminEmployees);
		Button btnAdminAccount = (Button) findViewById(R.id.buttonAdminAccount);
		Button btnAdminSupport = (Button) findViewById(R.id.buttonAdminSupport);

		btnAdminCompany.setOnClickListener(this);
		btnAdminEmployees.setOnClickListener(this);
		btnAdminAccount.setOnClickListener(this);
		btnAdminSupport.setOnClickListener(this);

		// The affiliate comes from application-wide state. With no affiliate, or with a null or
		// empty sponsorship string, the text view keeps its layout text.
		Affiliate affiliate = ((SafetyMeeting) getApplication()).getAffiliate();

		if (affiliate != null) {
            String strSponsorship = affiliate.getSponsorshipString();

			if (null != strSponsorship && !strSponsorship.isEmpty()) {
				TextView tvSponsor = (TextView) findViewById(R.id.adminAffiliateSponsorship);

				if (null != tvSponsor) {
					tvSponsor.setText(strSponsorship);
				}
			}
		}
	}

	@Override
    protected void onStart()
    {
       super.onStart();
       // A Flurry session runs from onStart to onStop, so each visible stretch of this screen
       // counts as one session.
       FlurryAgent.onStartSession(this);
    }

	@Override
    protected void onStop()
    {
       super.onStop();
       FlurryAgent.onEndSession(this);
    }

	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.buttonAdminCompany) {
			Intent intent = new Intent(this, ActivityAdminCompany.class);
			startActivity(intent);
		}
		else if (id == R.id.buttonAdminEmployees) {
			Intent intent = new Intent(this,
					ActivityAdminEmployeeSelection.class);
			// The value is read from the current account at click time, not when the screen was
			// created.
			intent.putExtra("canEdit", ((SafetyMeeting) getApplication())
					.getAccount().getCanEditEmployees());
			startActivity(intent);
		}
		else if (id == R.id.buttonAdminAccount) {
			Intent intent = new Intent(this, ActivityAdminAccount.class);
			startActivity(intent);
		}
		else if (id == R.id.buttonAdminSupport) {
			Intent intent = new Intent(this, ActivityAdminSupport.class);
			startActivity(intent);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			// The up arrow only closes this screen and returns to the one that opened it; any
			// other item returns false so the framework can handle it.
			finish();
			result = true;
			break;
		}
		return result;
	} // end onOptionsItemSelected
}
