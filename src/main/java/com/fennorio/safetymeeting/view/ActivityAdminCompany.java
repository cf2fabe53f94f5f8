/*
 * Lets the user choose which trades the company has. onCreate shows one progress dialog and starts
 * two independent reads, one for the full trade list and one for the company. Each callback marks
 * its read done, replaces its model on status 200 and rebuilds the list adapter, and the progress
 * dialog closes only once both flags are set. The adapter keeps checkbox states keyed by trade
 * ident, seeded from the company's current trades. On Back or Up, saveCompany turns the checked
 * idents into a new trade list on the company and posts it to the server without waiting for a
 * reply.
 */
package com.fennorio.safetymeeting.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.flurry.android.FlurryAgent;
import com.fennorio.safetymeeting.R;
import com.fennorio.safetymeeting.SafetyMeeting;
import com.fennorio.safetymeeting.model.Company;
import com.fennorio.safetymeeting.model.CompanyType;
import com.fennorio.safetymeeting.model.CompanyTypeList;
import com.fennorio.safetymeeting.network.NetworkReadTask;
import com.fennorio.safetymeeting.network.NetworkUpdateTask;
import com.fennorio.safetymeeting.util.CallbackFunction;

import java.util.ArrayList;

public class ActivityAdminCompany extends AppCompatActivity {	
	/**
	 * Both models start empty so updateDisplay can build the list when either read returns before
	 * the other.
	 */
	private CompanyTypeList m_companyTypeList = new CompanyTypeList();
	private Company m_company = new Company();
	private ProgressDialog m_progressDialog = null;
    /**
     * Set by the callbacks in whichever order the reads finish; updateProgressDialog needs both to
     * be true.
     */
    private boolean m_companyReadComplete = false;
    private boolean m_companyTypeListReadComplete = false;

	private com.fennorio.safetymeeting.util.CallbackFunction parseCompanyTypeList = new com.fennorio.safetymeeting.util.CallbackFunction() {
	    public void fn(int status, String responseContent) {
            // Marked complete before the status check, so a failed read still lets the progress
            // dialog close. On 200 an empty body leaves a new, empty list.
            m_companyTypeListReadComplete = true;
            updateProgressDialog();
            
        	if (status == 200) {
        	    m_companyTypeList = new CompanyTypeList();
                if (responseContent != null && !TextUtils.isEmpty(responseContent))
                    m_companyTypeList.fromXML(responseContent);
        	}
        	
        	updateDisplay();
	    }
    };
    
	private com.fennorio.safetymeeting.util.CallbackFunction parseCompany = new com.fennorio.safetymeeting.util.CallbackFunction() {
	    public void fn(int status, String responseContent) {
            // Same pattern as the trade-list callback: a 200 with an empty body leaves a new
            // Company with no parsed fields.
            m_companyReadComplete = true;
            updateProgressDialog();
            
        	if (status == 200) {        	    
                m_company = new Company();

        	    if (responseContent != null && !TextUtils.isEmpty(responseContent)) {
        	        m_company.fromXML(responseContent);
                }
        	}
        	
        	// Each rebuild creates a new adapter whose check states are reseeded from m_company,
        	// so the list is rebuilt once per completed read.
        	updateDisplay();
	    }
    };
    
    @Override
    public void onCreate( Bundle savedInstanceState ) {
    	super.onCreate(savedInstanceState);

	    setContentView(R.layout.admin_company);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Save");		

		m_progressDialog = ProgressDialog.show(this, "", "Retrieving trades...", true);

        String readTradesUrl = ((SafetyMeeting)getApplication()).generateURL("read.php", "companyTypeList", "");
	    // A null message shows no per-task progress; the shared progress dialog covers both reads.
	    final NetworkReadTask tradesTask = new NetworkReadTask(this, parseCompanyTypeList, null, readTradesUrl);
		tradesTask.execute();
		
		// Read company
        String readCompanyUrl = ((SafetyMeeting)getApplication()).generateURL("read.php", "company", "");
	    final NetworkReadTask companyTask = new NetworkReadTask(this, parseCompany, null, readCompanyUrl);
		companyTask.execute();	        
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
	public void onBackPressed() {
		// Saving before super keeps the views and adapter available; the update has no callback,
		// so the activity closes without waiting for it.
		saveCompany();
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:             
	            saveCompany();
	        	finish();
	            return true;
	        default:
	            // Items other than Up are not passed to the superclass and are reported as
	            // unhandled.
	            return false;
	    }
	}	

	private void updateProgressDialog() {
            // The first callback to arrive finds one flag still false and leaves the dialog
            // showing.
            if (m_companyTypeListReadComplete && m_companyReadComplete && m_progressDialog != null)
    		m_progressDialog.dismiss();
	}
	
	// Lists all trades with a checkbox; trades the company already has start checked.
	private class TradeListAdapter extends ArrayAdapter<CompanyType> {
		private ArrayList<CompanyType> mItems;
        private LayoutInflater mInflater;
        /**
         * Keyed by trade ident, not row position, so states survive scrolling and view recycling
         * and can be read back by saveCompany.
         */
        private SparseBooleanArray mChildCheckStates;
		
		public TradeListAdapter(Context context, ArrayList<CompanyType> items, ArrayList<CompanyType> selectedTypes) {
			super(context, R.layout.list_item_checkable, android.R.id.text1, items);
	        mItems = items;
	        mInflater = LayoutInflater.from(context);
	        mChildCheckStates = new SparseBooleanArray();
	         
	        // Check all the trades the company is already registered for
	        for (int i = 0; i < selectedTypes.size(); i++) {
	        	// Only selected trades are stored; every other ident reads as false from get.
	        	mChildCheckStates.put(selectedTypes.get(i).getIdent(), true);
	        }	        
		}
		
		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			View item = view;
			if (item == null)
				item = mInflater.inflate(R.layout.list_item_checkable, null);
			
		    TextView text = (TextView)item.findViewById(android.R.id.text1);
		    CheckBox cb = (CheckBox)item.findViewById(R.id.checkbox);
		    final CompanyType myTrade = mItems.get(pos);
		    text.setText(myTrade.getName());
		    
		    // The listener is cleared before setChecked so that a recycled view's old listener
		    // does not write this row's state under the previous trade's ident.
		    cb.setOnCheckedChangeListener(null);
		    cb.setChecked(mChildCheckStates.get(myTrade.getIdent())); 
		    
		    cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			    @Override
			    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			        mChildCheckStates.put(myTrade.getIdent(), isChecked);
			    }
		    });
		    return item;
		}
	}

	/**
	 * Builds the trade list from the adapter's check states rather than from the visible rows.
	 * Example: states {3: true, 5: false, 7: true}, with ident 7 absent from m_companyTypeList,
	 * give the company only trade 3, because getById returns null for 7.
	 */
	private void saveCompany() {
		View adminCompanyTradesView = findViewById(R.id.adminCompanyTrades);
		ListView adminCompanyTrades = (ListView)adminCompanyTradesView;
		TradeListAdapter listAdapter = (TradeListAdapter)adminCompanyTrades.getAdapter();
		// Read directly from the inner adapter's field; it includes unchecked entries, which the
		// loop skips.
		SparseBooleanArray childCheckStates = listAdapter.mChildCheckStates;
		
		// Update company trades list based on checked values
		CompanyTypeList updatedTradeList = new CompanyTypeList();
		for (int i = 0; i < childCheckStates.size(); i++) {
			if (childCheckStates.valueAt(i)) {			
				int companyTypeIdent = childCheckStates.keyAt(i);
				CompanyType companyType = m_companyTypeList.getById(companyTypeIdent);
				if (companyType != null)
					updatedTradeList.getTypeList().add(companyType);
			}
		}
		
		m_company.setCompanyTypeList(updatedTradeList);
		
		// Save company
		String saveCompanyURL = ((SafetyMeeting)getApplication()).generateURL("update.php", "company", "&ident=" + m_company.getIdent());
    	String updateContent = m_company.toString();

    	// No callback and no message, so the save runs without progress and its result is not
    	// examined.
    	NetworkUpdateTask updateTask = new NetworkUpdateTask(this, null, null, saveCompanyURL, updateContent);
    	
        Log.i("ActivityAdminCompany", "Updating company with content:  " + updateContent);

        updateTask.execute();
	}
	
    private void updateDisplay() {
    	// Update the trade listview with the list of trades
        View adminCompanyTradesView = findViewById(R.id.adminCompanyTrades);
        ListView adminCompanyTrades = (ListView)adminCompanyTradesView;
        // Passes the full trade list as the rows and the company's current trades as the initial
        // selection.
        adminCompanyTrades.setAdapter(new TradeListAdapter(this, m_companyTypeList.getTypeList(), m_company.getCompanyTypeList().getTypeList()));
        
        TextView adminCompanyName = (TextView)findViewById(R.id.adminCompanyName);
        adminCompanyName.setText(m_company.getName());
    }
}
