/*
 * Lists meeting summaries fetched from the server and opens a meeting overview screen for a tapped
 * row or, from the menu, for a new meeting. onCreate decides whether the account may edit
 * meetings, binds an adapter, and starts a network read. The read's callback SAX-parses the XML
 * response into MeetingSummary objects and replaces the adapter's rows. The edit flag is passed to
 * every opened screen and also removes the add-meeting menu item. Returning from either kind of
 * opened screen reloads the list.
 */
package com.fennorio.safetymeeting.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.flurry.android.FlurryAgent;
import com.fennorio.safetymeeting.R;
import com.fennorio.safetymeeting.SafetyMeeting;
import com.fennorio.safetymeeting.model.Account;
import com.fennorio.safetymeeting.model.MeetingSummary;
import com.fennorio.safetymeeting.network.NetworkReadTask;
import com.fennorio.safetymeeting.util.CallbackFunction;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ActivityMeetingSelection extends AppCompatActivity {
	/**
	 * Both request codes lead to a reload in onActivityResult; they only tell a new meeting from
	 * an edited one.
	 */
	private final int				NEW_MEETING_REQUEST = 0;
	private final int				EDIT_MEETING_REQUEST = 1;
	
	private ListView				m_listView;
	private MeetingSelectionAdapter m_adapter;

	/**
	 * Defaults to true, so with no application object or no account the user can still add and
	 * edit meetings.
	 */
	private boolean					m_canEditMeetings;
	
	private ArrayList<MeetingSummary>	m_meetings = null;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meeting_selection);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("All Meetings");
		
		// Check if we should hide the add meeting option based on the user's priveleges.
		m_canEditMeetings = true;
		SafetyMeeting tempSafetyMeeting = (SafetyMeeting)getApplication();
		if (tempSafetyMeeting != null){
			Account tempAccount = tempSafetyMeeting.getAccount();
			if (tempAccount != null) {
				// Either admin status or the explicit edit right is enough.
				m_canEditMeetings = (tempAccount.getIsAdmin() || tempAccount.getCanEditMeetings());
			}
		}
		
		// Initialize the adapter which will provide the data for the list.
		m_meetings = new ArrayList<MeetingSummary>();
		// The adapter is handed this same list object, so at first its rows and m_meetings are one
		// list.
		m_adapter = new MeetingSelectionAdapter(this, R.layout.meeting_selection_item, m_meetings);
		m_listView = (ListView)findViewById(R.id.meeting_list);
		m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// This can happen if the user scrolls down, leaving extra space
				// after all the items are displayed.
				if (position > m_meetings.size()-1)
					return;
				
				// Row positions match m_meetings because the callback fills the adapter with the
				// same items in the same order.
				int tempMeetingIdent = m_meetings.get(position).getIdent();
				Intent tempIntent = new Intent(ActivityMeetingSelection.this, ActivityMeetingOverview.class);
				tempIntent.putExtra("meeting_ident", tempMeetingIdent);
				tempIntent.putExtra("canEdit", m_canEditMeetings);

				startActivityForResult(tempIntent, EDIT_MEETING_REQUEST);
			}
		});
		m_listView.setAdapter(m_adapter);
		
		refreshMeetingList();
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
	
	
	private void refreshMeetingList(){
		String tempURL = ((SafetyMeeting)getApplication()).generateURL("read.php", "meetingSummaryList", "");
		NetworkReadTask tempNetworkTask = new NetworkReadTask(this, parseMeetingList, "Retrieving meetings...", tempURL);
		tempNetworkTask.execute();
	}
	
	private CallbackFunction parseMeetingList = new CallbackFunction() {
		@Override
		public void fn(int statusCode, String responseData) {
			if (statusCode == 200){

				// Non-200 responses skip parsing, and the current rows stay on screen.
				BufferedReader r = new BufferedReader(new StringReader(responseData));
				InputSource inputSource = new InputSource(r);
				MeetingSummaryListParser parser = new MeetingSummaryListParser();

				SAXParserFactory factory = SAXParserFactory.newInstance();
				XMLReader xmlReader;
				try {
					xmlReader = factory.newSAXParser().getXMLReader();
					// Turns off resolution of external general and parameter entities, so a
					// DOCTYPE in the response cannot pull in outside content.
					xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					xmlReader.setContentHandler(parser);
					xmlReader.parse(inputSource);
				} catch (ParserConfigurationException e) {
					// On a parse error, whatever meetings the handler finished before the error
					// are still used below; if the reader could not be created, meetingSummaryList
					// stays null and the guard below skips it.
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// An empty or null result leaves the adapter's previous rows and m_meetings in place.
				if (parser.meetingSummaryList != null && parser.meetingSummaryList.size() > 0) {
					// m_meetings now refers to the parser's list, while the adapter keeps its own;
					// the clear-and-add loop copies the same items in order, so both hold the same
					// rows.
					m_meetings = parser.meetingSummaryList;
					m_adapter.clear();
					for (int i = 0; i < m_meetings.size(); i++)
						m_adapter.add(m_meetings.get(i));
				}
			}

			// Runs for every status code, after the rows may have been replaced.
			m_adapter.notifyDataSetChanged();
		}
	};

	
	private class MeetingSelectionAdapter extends ArrayAdapter<MeetingSummary> {
		private ArrayList<MeetingSummary> m_items;
		private Context m_context;

		public MeetingSelectionAdapter(Context context, int textViewResourceId,
				ArrayList<MeetingSummary> items) {
			super(context, textViewResourceId, items);
			this.m_items = items;
			this.m_context = context;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Recycled rows are reused, and a new one is inflated only when none is passed in.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) m_context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.meeting_selection_item, null);
			}

			MeetingSummary o = m_items.get(position);
			if (o != null) {
				TextView dateView = (TextView) v
						.findViewById(R.id.meeting_selection_item_date);
				TextView topicView = (TextView) v
						.findViewById(R.id.meeting_selection_item_topic);
				TextView ownerView = (TextView) v
						.findViewById(R.id.meeting_selection_item_owner);

				if (dateView != null) {
					// MMM - abbreviated month
					// dd - day of month
					// yyyy - year
					// hh - hour
					// mm - minutes
					// a - am/pm
					SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy hh:mm a");
					// Times were parsed as UTC and are shown in the device zone, so a response
					// time of 15:30:00 displays as 03:30 PM only when the device zone is UTC.
					sdf.setTimeZone(TimeZone.getDefault());
					dateView.setText(o.getDateTime() == null ? "" : sdf.format(o.getDateTime()));
				}

				if (topicView != null) {
					topicView.setText(o.getSubject());
				}

				if (ownerView != null) {
					ownerView.setText(o.getOwner());
				}
			}

			// Even rows are white and odd rows light gray; the color is set on every call because
			// a recycled row keeps its previous color.
			int[] colors = new int[]{ Color.rgb(255, 255, 255),Color.rgb(242, 242, 242)};
			int colorPos = position % colors.length;
			v.setBackgroundColor(colors[colorPos]);

			return v;
		}

	}
	
	/**
	 * SAX handler that builds one MeetingSummary per meetingsummary element and sets its fields
	 * from the text of the child elements.
	 */
	private class MeetingSummaryListParser extends DefaultHandler {
		ArrayList<MeetingSummary> meetingSummaryList;
		MeetingSummary tempMeetingSummary;
		/**
		 * Recreated at every start tag, so at an end tag it holds only the text after the most
		 * recent start tag, which is the full text of a leaf element.
		 */
		StringBuilder builder;
		
		@Override
		public void startDocument() throws SAXException {
			// A new list per parse; it stays null if parsing never starts.
			meetingSummaryList = new ArrayList<MeetingSummary>();
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// reset the string builder, which will hold the data inside
			// the XML tag.
			builder = new StringBuilder();
			
			// Do something specific when encountering a list element.
			if (localName.equalsIgnoreCase("meetingsummary"))
				tempMeetingSummary = new MeetingSummary();
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			// Add the current meeting summary to a list when a
			// closing tag is encountered.
			if (localName.toLowerCase().equals("meetingsummary"))
				meetingSummaryList.add(tempMeetingSummary);
			else if (localName.toLowerCase().equals("ident")) {
				// The ident text must be a plain decimal integer.
				Integer tempInteger = Integer.valueOf(builder.toString());
				tempMeetingSummary.setIdent(tempInteger);
			} else if (localName.toLowerCase().equals("datetime")) {
				Date tempDate = null;
				// Response times use this pattern in UTC; text that does not parse leaves the date
				// null, which getView shows as an empty string.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				try {
					tempDate = format.parse(builder.toString());
				} catch (ParseException e) {
					e.printStackTrace();
				}
				tempMeetingSummary.setDateTime(tempDate);
			} else if (localName.toLowerCase().equals("subject"))
				tempMeetingSummary.setSubject(builder.toString());
			else if (localName.toLowerCase().equals("owner"))
				tempMeetingSummary.setOwner(builder.toString());
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// Whenever characters are found, append them
			// to a string for later usage.
			String tempStr = new String(ch, start, length);
			// SAX may deliver an element's text in several chunks, so the text is appended rather
			// than assigned.
			builder.append(tempStr);
		}

	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventProcessed = false;
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            eventProcessed = true;
            break;
        case R.id.add_meeting:
			Intent tempIntent = new Intent(ActivityMeetingSelection.this, ActivityMeetingOverview.class);
			// An identifier of -1 is what the overview screen receives for a meeting that does not
			// exist yet.
			tempIntent.putExtra("meeting_ident", -1);
			tempIntent.putExtra("canEdit", m_canEditMeetings);
			startActivityForResult(tempIntent, NEW_MEETING_REQUEST);
			eventProcessed = true;
            break;
        default:
            eventProcessed = super.onOptionsItemSelected(item);
        }
        
        return eventProcessed;
	}
	
	public boolean onPrepareOptionsMenu(Menu menu){
		if (!m_canEditMeetings){
			// The add item is removed for users without edit rights each time the menu is
			// prepared.
			menu.removeItem(R.id.add_meeting);
		}
		
		return true;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.meeting_selection_menu, menu);
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After a meeting is created or updated, reload the meetings list.
		if (requestCode == NEW_MEETING_REQUEST || requestCode == EDIT_MEETING_REQUEST){
			// The list is reloaded whatever result code comes back.
			refreshMeetingList();
		}
	}
}
