/*
 * Shows one meeting topic's detail page in a WebView, offers a button to start a new meeting on
 * that topic, and lets admins mark the topic as a favorite through an action-bar checkbox. The
 * topic ident, name and favorite flag arrive as extras under the PARAM_ keys. On back or up,
 * saveTopicFavoriteAndFinish sends an update request only if the checkbox differs from the flag it
 * arrived with. It then returns all three values as the result, so the topic list can move the
 * topic between its groups. The application's Account decides whether the new-meeting button and
 * favorite item are shown.
 */
package com.fennorio.safetymeeting.view;

import android.app.Application;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

import com.flurry.android.FlurryAgent;
import com.fennorio.safetymeeting.R;
import com.fennorio.safetymeeting.SafetyMeeting;
import com.fennorio.safetymeeting.model.Account;
import com.fennorio.safetymeeting.model.FavoriteTopic;
import com.fennorio.safetymeeting.network.NetworkUpdateTask;
import com.fennorio.safetymeeting.util.SslErrorHelper;

public class ActivityMeetingTopic extends AppCompatActivity implements View.OnClickListener
{
	/**
	 * Used both to launch this activity and in its result; ActivityMeetingTopicList reads the same
	 * keys.
	 */
	public static String PARAM_TOPIC_IDENT = "ActivityMeetingTopic.param.topic_ident";
	public static String PARAM_TOPIC_NAME = "ActivityMeetingTopic.param.topic_name";
	public static String PARAM_TOPIC_FAVORITE = "ActivityMeetingTopic.param.topic_favorite";

	private WebView     m_webView;
	private int         m_topicIdent;
	private String      m_topicName;
	private CheckBox    m_favoriteCheckbox;
	/**
	 * Initial state of the favorite checkbox, and the value compared at exit so an unchanged flag
	 * causes no network request.
	 */
	private Boolean     m_topicFavoriteOriginal;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meeting_topic);

		// Turn on the Up caret toward the app icon (the activity's the hierarchical parent specified in the manifest)
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		getSupportActionBar().setTitle("Meeting Topic");

		// Add an event listener to the "create a new meeting" button
		Button newMeetingButton = (Button)findViewById(R.id.buttonTopicsNewMeeting);
		newMeetingButton.setOnClickListener(this);

		//hide the new meeting btn if user can't edit meetings
		Application curApp = getApplication();

		// Without an account, or without meeting-edit rights, the new-meeting button is hidden.
		if((curApp != null) && (curApp instanceof SafetyMeeting))
		{
			Account account = ((SafetyMeeting) curApp).getAccount();

			if((account == null) || (account.getCanEditMeetings() == false))
				newMeetingButton.setVisibility(View.GONE);
		}

		//get the webview ready
		m_webView = (WebView) findViewById(R.id.meetingTopicView);
		
		WebSettings webset = m_webView.getSettings();
		// JavaScript and the built-in zoom controls are enabled for the topic page.
		webset.setJavaScriptEnabled(true);
		//the next two lines enable the zoom controls
		webset.setSupportZoom(true);
		webset.setBuiltInZoomControls(true);

		/* attach our webclient to handle SSL errors */
		m_webView.setWebViewClient(new WebViewClient()
      {
         // SSL errors on the topic page are passed to SslErrorHelper with this activity and the
         // handler.
         @Override
         public void onReceivedSslError(WebView _view, SslErrorHandler _handler, SslError _error)
         {
            SslErrorHelper.handleSslError(ActivityMeetingTopic.this, _view, _handler, _error);
         }
		});

		//parse the incoming ident from the meeting-list
		Intent nextIntent = getIntent();
		m_topicIdent = nextIntent.getIntExtra(PARAM_TOPIC_IDENT, -1);
		m_topicName = nextIntent.getStringExtra(PARAM_TOPIC_NAME);
		m_topicFavoriteOriginal = nextIntent.getBooleanExtra(PARAM_TOPIC_FAVORITE, false);

		// When opened from a meeting, the new-meeting button is taken out of its parent layout
		// rather than just hidden.
		Boolean didComeFromMeeting = nextIntent.getBooleanExtra("did_comeFromMeeting", false);

		if(didComeFromMeeting)
		{
			ViewGroup parentContainer = (ViewGroup) newMeetingButton.getParent();
			parentContainer.removeView(newMeetingButton);
		}

		//attempt to navigate to the detail view of that meeting topic id
		if(m_topicIdent != -1)
		{
			// Runs only when a topic ident was supplied; with -1 the WebView loads nothing.
			String topicViewURL =((SafetyMeeting)getApplication()).generateTopicViewURL(""+m_topicIdent);
			m_webView.loadUrl(topicViewURL);
		}
	}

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


	@Override
	public void onBackPressed()
   {
		// Sets the result and calls finish before super handles the back press.
		saveTopicFavoriteAndFinish();
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.meeting_topic_menu, menu);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu _menu)
	{
		MenuItem favoriteItem = _menu.findItem(R.id.menu_item_favorite_topic);

		if(favoriteItem != null)
		{
			// The checkbox is the menu item's action view. It is assigned only here, and
			// saveTopicFavoriteAndFinish reads it, so the menu must have been prepared before back
			// or up.
			m_favoriteCheckbox = (CheckBox) favoriteItem.getActionView();
			m_favoriteCheckbox.setChecked(m_topicFavoriteOriginal);

			//hide the favorites button if you're not admin
			Application curApp = getApplication();

			if((curApp != null) && (curApp instanceof SafetyMeeting))
			{
				Account account = ((SafetyMeeting)curApp).getAccount();

				// Non-admins never see the checkbox, so it keeps its original state and no update
				// is sent.
				if((account == null) || (!account.getIsAdmin()))
					favoriteItem.setVisible(false);
			}
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			// If the "up" button was pressed, return to the topic list
			case android.R.id.home:
				saveTopicFavoriteAndFinish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view)
	{
		int id = view.getId();

		if(id == R.id.buttonTopicsNewMeeting)
		{		
			// The new meeting starts on this topic and opens in edit mode.
			Intent newMeetingIntent = new Intent(this, ActivityMeetingOverview.class);
			newMeetingIntent.putExtra("topic_ident", m_topicIdent);
			newMeetingIntent.putExtra("topic_name", m_topicName);
			newMeetingIntent.putExtra("canEdit", true);
			startActivity(newMeetingIntent);
		}
	}

	private void saveTopicFavoriteAndFinish()
	{
		boolean topicFavorite = m_favoriteCheckbox.isChecked();

		// Example: arrived as favorite true and the box is now unchecked, so an update with
		// favorite false is sent; if the box still reads true, nothing is sent.
		if(topicFavorite != m_topicFavoriteOriginal)
		{
			FavoriteTopic favTopic = new FavoriteTopic();
			// This branch needs a logged-in account, because the account ident is read from it
			// without a null check.
			favTopic.setAccountIdent(((SafetyMeeting)getApplication()).getAccount().getIdent());
			favTopic.setTopicIdent(m_topicIdent);
			favTopic.setFavorite(topicFavorite);

			String updateURL = ((SafetyMeeting)getApplication()).generateURL("update.php", "favoriteTopic", "&ident="+m_topicIdent);
			String favTopicData = favTopic.toString();
			// No callback or progress message is given, so the activity does not wait for the
			// server's answer.
			NetworkUpdateTask nctask = new NetworkUpdateTask(this, null, null, updateURL, favTopicData);
			Log.i("Topic", "Updating topic favorite with data:  "+favTopicData);
			nctask.execute();
		}

		Intent intent = new Intent();
		intent.putExtra(PARAM_TOPIC_IDENT, m_topicIdent);
		intent.putExtra(PARAM_TOPIC_NAME, m_topicName);
		// Returns the checkbox value even when the update request has not finished, so the list
		// updates right away.
		intent.putExtra(PARAM_TOPIC_FAVORITE, topicFavorite);
		setResult(RESULT_OK, intent);

		finish();
	}
}
