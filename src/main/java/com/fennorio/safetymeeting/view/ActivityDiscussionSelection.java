/*
 * Lists incident summaries loaded from the server and opens one for viewing, or opens a blank one
 * for creation. The parseDiscussionList callback uses a SAX handler, DiscussionSummaryListParser,
 * to build DiscussionSummary objects from the response XML. It then refills
 * DiscussionSelectionAdapter, which draws each row with a local date and purpose on alternating
 * backgrounds. Edit rights come from the account: they are passed to the overview screen and also
 * decide whether the add menu item stays. Only adding an incident is started for a result, and its
 * return triggers a reload.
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
import com.fennorio.safetymeeting.model.DiscussionSummary;
import com.fennorio.safetymeeting.network.NetworkReadTask;
import com.fennorio.safetymeeting.util.CallbackFunction;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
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

public class ActivityDiscussionSelection extends AppCompatActivity {

    /**
     * Request code for creating an incident; its return reloads the list.
     */
    private final int NEW_DISCUSSION_REQUEST = 0;

    private ArrayList<DiscussionSummary> m_discussions = null;
    private DiscussionSelectionAdapter m_adapter;
    private ListView m_listView;
    /**
     * True when the account is an admin or may edit incidents. The overview screen receives it,
     * and it controls the add item.
     */
    private boolean m_canEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.discussion_selection);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("All Incidents");

        SafetyMeeting app = (SafetyMeeting) getApplication();
        Account account = app.getAccount();
        m_canEdit = (account.getIsAdmin() || account.getCanEditIncidents());

        m_discussions = new ArrayList<>();

        // The adapter starts over the same list object as m_discussions, so both begin empty and
        // together.
        m_adapter = new DiscussionSelectionAdapter(this, R.layout.discussion_selection_item, m_discussions);

        m_listView = (ListView) this.findViewById(R.id.discussion_list);
        m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions past the end are ignored: with 3 summaries, position 3 returns without
                // opening anything.
                if (position > m_discussions.size() - 1) {
                    return;
                }
                int ident = m_discussions.get(position).getIdent();
                Intent intent = new Intent(ActivityDiscussionSelection.this, ActivityDiscussionOverview.class);
                // The ident and edit flag are the extras the overview screen receives.
                intent.putExtra("discussion_ident", ident);
                intent.putExtra("canEdit", m_canEdit);
                startActivity(intent);
            }
        });
        m_listView.setAdapter(m_adapter);

        // Asynchronous; rows appear once the callback fills the adapter.
        refreshDiscussionList();
    }

    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this);
    }

    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    private void refreshDiscussionList() {
        SafetyMeeting app = (SafetyMeeting) getApplication();
        String url = app.generateURL("read.php", "discussionSummaryList", "");
        NetworkReadTask task = new NetworkReadTask(this, parseDiscussionList, "Retrieving incidents...", url);
        task.execute();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.add_discussion:
                Intent intent = new Intent(this, ActivityDiscussionOverview.class);
                // An ident of -1 asks the overview screen for a new incident; this is the only
                // launch made for a result.
                intent.putExtra("discussion_ident", -1);
                intent.putExtra("canEdit", m_canEdit);
                startActivityForResult(intent, NEW_DISCUSSION_REQUEST);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.discussion_selection_menu, menu);
        return true;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        if (!m_canEdit) {
            // Checked each time the menu is prepared, so users without edit rights never see the
            // add item.
            menu.removeItem(R.id.add_discussion);
        }
        return true;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == NEW_DISCUSSION_REQUEST) {
            // Reloads regardless of the result code, so a newly saved incident appears on return.
            refreshDiscussionList();
        }
    }

    /**
     * A non-200 status leaves the list untouched. Parse errors are only printed: summaries
     * completed before the error are still shown, while a failure before the document starts
     * leaves the parser's list null, so nothing is replaced.
     */
    private CallbackFunction parseDiscussionList = new CallbackFunction() {
        @Override
        public void fn(int statusCode, String data) {

            if (statusCode ==  200) {
                // The response text is wrapped as a character stream so the SAX reader can consume
                // it.
                BufferedReader reader = new BufferedReader(new StringReader(data));
                InputSource is = new InputSource(reader);

                DiscussionSummaryListParser saxparser = new DiscussionSummaryListParser();
                SAXParserFactory factory = SAXParserFactory.newInstance();
                SAXParser parser;
                try {
                    parser = factory.newSAXParser();
                    XMLReader xr = parser.getXMLReader();
                    // Set the ContentHandler of the XMLReader
                    xr.setContentHandler(saxparser);
                    xr.parse(is);
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                } catch (SAXException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // When summaries came, m_discussions refers to the parser's list. Items are copied
                // into the adapter in the same order, so click positions still index m_discussions
                // correctly. Without any, the rows on screen and their list stay as they were.
                if (saxparser.discussionSummaryList != null && saxparser.discussionSummaryList.size() > 0) {
                    m_discussions = saxparser.discussionSummaryList;
                    m_adapter.clear();
                    for (int i=0; i<m_discussions.size(); i++) {
                        m_adapter.add(m_discussions.get(i));
                    }
                }

                // Runs even when nothing was replaced, which simply redraws the current rows.
                m_adapter.notifyDataSetChanged();

            }

        }
    };

    /**
     * Rows come from discussion_selection_item. Each shows a local-time date and the purpose, with
     * an alternating background.
     */
    private class DiscussionSelectionAdapter extends ArrayAdapter<DiscussionSummary> {

        /**
         * ArrayAdapter keeps the list it is given, so clear and add in the callback change m_items
         * too, and getView always reads the current rows.
         */
        private ArrayList<DiscussionSummary> m_items;
        private Context m_context;

        public DiscussionSelectionAdapter(Context context, int textViewResourceId, ArrayList<DiscussionSummary> items) {
            super(context, textViewResourceId, items);
            m_items = items;
            m_context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // A recycled row view is reused when available; a new one is inflated only when none
            // is offered.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.discussion_selection_item, null);
            }

            DiscussionSummary discussionSummary = m_items.get(position);
            if (discussionSummary != null) {
                TextView itemDate = (TextView) v.findViewById(R.id.discussion_selection_item_date);
                TextView itemPurpose = (TextView) v.findViewById(R.id.discussion_selection_item_purpose);
                if (itemDate != null) {
                    // The time is shown in the device's zone on a 12-hour clock with AM/PM, after
                    // being parsed as UTC.
                    DateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy hh:mm a");
                    dateFormat.setTimeZone(TimeZone.getDefault());
                    // A summary whose date failed to parse shows an empty date.
                    itemDate.setText(discussionSummary.getDateTime() == null ? "" : dateFormat.format(discussionSummary.getDateTime()));
                }
                if (itemPurpose != null) {
                    itemPurpose.setText(discussionSummary.getPurpose());
                }
            }

            int[] colors = { Color.rgb(255, 255, 255), Color.rgb(242, 242, 242) };
            // Even positions are white and odd ones light grey: position 3 gives 3 % 2 = 1, so
            // grey.
            v.setBackgroundColor(colors[position % 2]);

            return v;
        }

    }

    /**
     * Text is collected between tags, and each end tag applies it by lower-cased element name to
     * the summary currently being built. That summary is appended to the list at its own closing
     * tag, so the output keeps document order.
     */
    private class DiscussionSummaryListParser extends DefaultHandler{

        ArrayList<DiscussionSummary> discussionSummaryList;
        DiscussionSummary tempDiscussionSummary;
        StringBuilder builder;

        public void startDocument() throws SAXException {
            // A new list is made for each parse, so results from different responses never mix.
            discussionSummaryList = new ArrayList<DiscussionSummary>();
        }

        public void startElement(String uri, String localName,
                                 String qName, Attributes attributes)
                throws SAXException {
            // The builder is reset at every start tag, so an end tag sees only the text after the
            // most recent start tag.
            builder = new StringBuilder();
            if(localName.equalsIgnoreCase("discussionsummary")){
                tempDiscussionSummary = new DiscussionSummary();
            }
        }

        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            if(localName.toLowerCase().equals("discussionsummary")){
                discussionSummaryList.add(tempDiscussionSummary);
            }
            else if(localName.toLowerCase().equals("ident")){
                // The ident text is parsed as a decimal integer.
                Integer ident = Integer.valueOf(builder.toString());
                tempDiscussionSummary.setIdent(ident);
            }
            else if(localName.toLowerCase().equals("datetime")){
                // Server times use a 24-hour year-month-day form read as UTC. Text that does not
                // parse leaves the date null.
                SimpleDateFormat discussionDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                discussionDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date dateTime = null;
                try {
                    dateTime = discussionDateFormatter.parse(builder.toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                tempDiscussionSummary.setDateTime(dateTime);
            }
            else if(localName.toLowerCase().equals("purpose")){
                // The purpose is stored exactly as received, without trimming.
                tempDiscussionSummary.setPurpose(builder.toString());
            }
        }

        public void characters(char[] ch, int start, int length) throws SAXException {
            // SAX may deliver one element's text in several chunks, so each chunk is appended
            // rather than assigned.
            String character = new String(ch, start, length);
            builder.append(character);
        }

    }

}
