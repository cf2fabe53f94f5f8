/*
 * Lists pre-task summaries fetched from the server and opens one for viewing or editing. onCreate
 * reads the account's edit right, binds an empty list to the adapter and starts a network read.
 * The callback parses the XML reply with the inner SAX handler and copies the summaries into the
 * adapter. Item taps and the add menu item both launch the overview screen for a result, and any
 * such result starts a new read, so the list is reloaded after each return. The edit right decides
 * whether the add item is shown and is passed on to the overview screen.
 */
package com.fennorio.safetymeeting.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.fennorio.safetymeeting.model.PretaskSummary;
import com.fennorio.safetymeeting.network.NetworkReadTask;
import com.fennorio.safetymeeting.util.CallbackFunction;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ActivityPretaskSelection extends AppCompatActivity {

	/**
	 * Request codes passed to startActivityForResult; onActivityResult reloads the list for either
	 * one.
	 */
	private final int NEW_PRETASK_REQUEST = 0;
	private final int EDIT_PRETASK_REQUEST = 1;

	/**
	 * Rows in display order; the click handler maps a tapped position to an ident through this
	 * list.
	 */
	private ArrayList<PretaskSummary> m_pretasks = null;
	private PretaskSelectionAdapter m_adapter;
	private ListView m_listView;
	/**
	 * True for admins or for accounts allowed to edit meetings; read once in onCreate.
	 */
	private boolean m_canEdit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pretask_selection);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("All Pre-Tasks");

		Account account = ((SafetyMeeting) this.getApplication()).getAccount();
		m_canEdit = account.getIsAdmin() || account.getCanEditMeetings();

		// The adapter is built on this same empty list, so rows and taps see zero items until the
		// first reply is parsed.
		m_pretasks = new ArrayList<PretaskSummary>();
		m_adapter = new PretaskSelectionAdapter(this, R.layout.pretask_selection_item, m_pretasks);

		m_listView = (ListView) findViewById(R.id.pretask_list);
		m_listView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
				// Positions past the last summary return early instead of indexing past the end of
				// the list.
				if (position > m_pretasks.size() - 1) {
					return;
				}

				int ident = m_pretasks.get(position).getIdent();

				Intent intent = new Intent(this, ActivityPretaskOverview.class);
				intent.putExtra("pretask_ident", ident);
				intent.putExtra("canEdit", m_canEdit);
				// The request code lets onActivityResult reload the list when the overview screen
				// returns.
				startActivityForResult(intent, EDIT_PRETASK_REQUEST);
			});

		m_listView.setAdapter(m_adapter);

		refreshPretaskList();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session is opened here and closed in onStop, so it spans the time this
		// screen is visible.
		FlurryAgent.onStartSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Builds the read URL for the pretaskSummaryList action and runs it in a background task,
	 * passing parsePretaskList as the callback for the HTTP status and body; the string is the
	 * task's progress text.
	 */
	private void refreshPretaskList() {
		String url = ((SafetyMeeting) this.getApplication()).generateURL("read.php",
				"pretaskSummaryList", "");
		new NetworkReadTask(this, parsePretaskList, "Retrieving pre-tasks...", url).execute();
	}

	private CallbackFunction parsePretaskList = new CallbackFunction() {
		@Override
		public void fn(int statusCode, String data) {
			// Only a 200 reply is parsed; any other status goes straight to the notify call and
			// keeps the current rows.
			if (statusCode == HttpURLConnection.HTTP_OK) {
				BufferedReader reader = new BufferedReader( new StringReader(data));
				InputSource inputSource = new InputSource( reader );

				PretaskSummaryListParser handler = new PretaskSummaryListParser();
				XMLReader xr = null;
				SAXParserFactory spf = SAXParserFactory.newInstance();

				try {
					SAXParser sp = spf.newSAXParser();
					xr = sp.getXMLReader();
					xr.setContentHandler(handler);
					xr.parse(inputSource);
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// The click handler indexes m_pretasks, so it must hold the same rows in the same
				// order as the adapter; the loop below copies them in list order. The parser's list
				// is null if parsing failed before startDocument, and holds only the summaries
				// closed before any later parse error.
				// An empty or failed response leaves the previous rows and their list in place
				// instead of clearing them.
				if (handler.pretaskSummaryList != null && handler.pretaskSummaryList.size() > 0) {
					m_pretasks = handler.pretaskSummaryList;
					m_adapter.clear();
					for (int i=0; i < m_pretasks.size(); i++) {
						m_adapter.add(m_pretasks.get(i));
					}
				}
			}
			// Called for every status, including replies that were not parsed.
			m_adapter.notifyDataSetChanged();
		}
	};

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			this.finish();
			return true;
		}
		else if (id == R.id.add_pretask) {
			Intent intent = new Intent(this, ActivityPretaskOverview.class);
			// Ident -1 is sent in place of a list ident, as no summary was tapped.
			intent.putExtra("pretask_ident", -1);
			intent.putExtra("canEdit", m_canEdit);
			startActivityForResult(intent, NEW_PRETASK_REQUEST);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.pretask_selection_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs before the menu is shown; accounts without the edit right lose the add item, so
		// only editors can start a new pre-task from here.
		if (!m_canEdit) {
			menu.removeItem(R.id.add_pretask);
		}
		return true;
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result code is not checked, so returning from the overview screen by any means
		// reloads the list.
		if (requestCode == NEW_PRETASK_REQUEST || requestCode == EDIT_PRETASK_REQUEST) {
			refreshPretaskList();
		}
	}

	/**
	 * Fills pretask_selection_item rows with each summary's local date and time and a project and
	 * location line, on alternating backgrounds.
	 */
	private class PretaskSelectionAdapter extends ArrayAdapter<PretaskSummary> {

		private Context 	m_context;
		private ArrayList<PretaskSummary> m_items;

		public PretaskSelectionAdapter(Context context, int textViewResourceId, ArrayList<PretaskSummary> items) {
			super(context, textViewResourceId, items);
			m_items = items;
			m_context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				// A view is inflated only when no recycled convertView is offered; recycled ones
				// are rebound below.
				LayoutInflater vi = (LayoutInflater)m_context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.pretask_selection_item, null);
			}

			PretaskSummary pretaskSummary = m_items.get(position);
			if (pretaskSummary != null) {
				TextView dateTime = (TextView) view.findViewById(R.id.pretask_selection_item_date);
				TextView projectLocation = (TextView) view.findViewById(R.id.pretask_selection_item_project_location);

				if (dateTime != null) {
					SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyyy hh:mm a");
					// Times were parsed as UTC in the parser; formatting in the default zone shows
					// them in the device's local time, and a null date shows as empty text.
					df.setTimeZone(TimeZone.getDefault());
					dateTime.setText(pretaskSummary.getDateTime() == null ? "" : df.format(pretaskSummary.getDateTime()));
				}

				if (projectLocation != null) {
					// Joins the non-empty parts with ", " only when both exist: project "North"
					// and location "Dock 4" give "North, Dock 4", project alone gives "North",
					// location alone gives "Dock 4".
					String projectLocationText = "";
					if (!TextUtils.isEmpty(pretaskSummary.getProject())) {
						projectLocationText += pretaskSummary.getProject();
					}
					if (!TextUtils.isEmpty(pretaskSummary.getLocation())) {
						if (!TextUtils.isEmpty(pretaskSummary.getProject())) {
							projectLocationText += ", ";
						}
						projectLocationText += pretaskSummary.getLocation();
					}
					projectLocation.setText(projectLocationText);
				}
			}

			// Even positions get white and odd positions light grey, e.g. position 3 gives 3 % 2 =
			// 1, the 0xf2 grey; set on every call because a recycled view keeps its last row's
			// colour.
			int[] colors = {Color.rgb(0xff, 0xff, 0xff), Color.rgb(0xf2, 0xf2, 0xf2)};
			view.setBackgroundColor(colors[position % 2]);

			return view;
		}
	}

	/**
	 * SAX handler that builds one PretaskSummary per pretaskSummary element and fills it from the
	 * ident, datetime, project and location elements; element names match ignoring case.
	 */
	private class PretaskSummaryListParser extends DefaultHandler {
		ArrayList<PretaskSummary> pretaskSummaryList;
		PretaskSummary tempPretaskSummary;
		StringBuilder builder;

		@Override
		public void startDocument() throws SAXException {
			pretaskSummaryList = new ArrayList<PretaskSummary>();
		}

		@Override
		public void startElement(String uri, String localName, String qName,
								 Attributes attributes) throws SAXException {
			// Each opening tag resets the text buffer, so a field sees only the text after its own
			// start tag.
			builder = new StringBuilder();
			if (localName.equalsIgnoreCase("pretaskSummary")) {
				tempPretaskSummary = new PretaskSummary();
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// Field tags write into the summary opened by the latest pretaskSummary start; that
			// summary joins the list only when its own element closes.
			if (localName.equalsIgnoreCase("pretaskSummary")) {
				pretaskSummaryList.add(tempPretaskSummary);
			} else if (localName.equalsIgnoreCase("ident")) {
				Integer ident = Integer.valueOf(builder.toString());
				tempPretaskSummary.setIdent(ident);
			} else if (localName.equalsIgnoreCase("datetime")) {
				// Server times are read as UTC in year-month-day hours:minutes:seconds form; text
				// that fails to parse is logged and stored as a null date.
				SimpleDateFormat iso8601DateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				iso8601DateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date date = null;
				try {
					date = iso8601DateFormat.parse(builder.toString());
				} catch (ParseException e) {
					e.printStackTrace();
				}
				tempPretaskSummary.setDateTime(date);
			} else if (localName.equalsIgnoreCase("project")) {
				tempPretaskSummary.setProject(builder.toString());
			} else if (localName.equalsIgnoreCase("location")) {
				tempPretaskSummary.setLocation(builder.toString());
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// One element's text may arrive in several chunks, so each chunk is appended, not
			// assigned.
			String chars = (new String(ch)).substring(start, start + length);
			builder.append(chars);
		}
	}
}
