/*
 * Fills a label and a notes field from the launching intent's "label" and "notes" extras, and
 * leaves the field editable only when the "canEdit" extra is true. Leaving by the back key or the
 * action bar's up button sends the field's current text back as the "notes" extra with RESULT_OK,
 * so a read-only view returns the notes unchanged.
 */
package com.fennorio.safetymeeting.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.flurry.android.FlurryAgent;
import com.fennorio.safetymeeting.R;

/**
 * Notes display activity - allow editing of notes if parameter set
 *
 */
public class ActivityNotes extends AppCompatActivity {
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notes);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Notes");
        
        Intent data = this.getIntent();
		String notes = data.getStringExtra("notes");
		String label = data.getStringExtra("label");
		
        TextView labelText = ((TextView)findViewById(R.id.editTextNotesLabel));
		labelText.setText(label);
		
        EditText questionNotesText = ((EditText)findViewById(R.id.editTextNotes));
		questionNotesText.setText(notes);

        boolean canEdit = this.getIntent().getBooleanExtra("canEdit", false);
        
        if(!canEdit){
        	// Disabling the field makes it read-only, and the color is set back to black so the
        	// notes are not drawn in the disabled style.
        	questionNotesText.setEnabled(false);
        	questionNotesText.setTextColor(getResources().getColor(R.color.black));
        }
        
        // This replaces the "Notes" title set above with "Save" or "Back", so it has to run after
        // that call.
        updateActionBar();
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
	
	private void updateActionBar(){
		boolean canEdit = this.getIntent().getBooleanExtra("canEdit", false);
		if(canEdit){
			getSupportActionBar().setTitle("Save");
		} else {
			getSupportActionBar().setTitle("Back");
		}
	}
	
	private void setActivityResult() {
		String notes = ((TextView) findViewById(R.id.editTextNotes)).getText()
				.toString();

		Intent i = new Intent();
		i.putExtra("notes", notes);
		setResult(RESULT_OK, i);
	}
	
	@Override
	public void onBackPressed() {
		// The result is set before the super call finishes the activity, so the caller gets the
		// edited notes.
		setActivityResult();
		super.onBackPressed();
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            	// Going to manually handle back button and set activity result
            	setActivityResult();

                // Force the activity to terminate
                finish();
                
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
	
}
