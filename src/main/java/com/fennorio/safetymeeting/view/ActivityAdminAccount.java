/*
 * Shows and edits the signed-in account. onCreate wires the logout button and the password field,
 * shows the installed version name, and starts a network read; its callback parseAccount fills
 * m_account from XML and refreshes the fields through updateDisplay. Tapping the password field
 * opens a change-password dialog that checks the old password against the stored hash, then writes
 * the new hash into m_account and shared preferences. Back and the Up arrow both call
 * saveAccountAndFinish, which posts m_account to the server. Its callback finishAfterSave copies
 * the username and password into the application object and closes the screen, while logout clears
 * the stored credentials and goes to the login screen.
 */
package com.fennorio.safetymeeting.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.flurry.android.FlurryAgent;
import com.fennorio.safetymeeting.R;
import com.fennorio.safetymeeting.SafetyMeeting;
import com.fennorio.safetymeeting.model.Account;
import com.fennorio.safetymeeting.network.NetworkReadTask;
import com.fennorio.safetymeeting.network.NetworkUpdateTask;
import com.fennorio.safetymeeting.util.CallbackFunction;
import com.fennorio.safetymeeting.util.Crypto;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ActivityAdminAccount extends AppCompatActivity implements View.OnClickListener {
	/**
	 * Dialog id passed to showDialog and removeDialog and matched in onCreateDialog.
	 */
	private final int ADMIN_ACCOUNT_PASSWORD_DIALOG = 0;
	/**
	 * Starts as a freshly constructed Account and is filled by parseAccount; the password dialog
	 * and the save both read and write it, so a save made before the read returns works from
	 * whatever the new Account holds.
	 */
	private Account m_account = new Account();
    /**
     * Public so the dialog's text watcher can reach the OK button; it is null until onCreateDialog
     * first builds the dialog.
     */
    public AlertDialog m_passwordDialog = null;

    /**
     * Runs with any status the update returns, then pushes the saved username and password value
     * into the application object before closing.
     */
    private com.fennorio.safetymeeting.util.CallbackFunction finishAfterSave = new com.fennorio.safetymeeting.util.CallbackFunction() {
        public void fn(int status, String responseContent) {
            ((SafetyMeeting) getApplication()).setUsername(m_account.getUsername());
            ((SafetyMeeting) getApplication()).setPassword(m_account.getPassword());

            // Finishing here rather than in onBackPressed keeps the screen open until the save
            // round trip has returned.
            finish();
        }
    };

    // Parse the account XML returned by the server
    private com.fennorio.safetymeeting.util.CallbackFunction parseAccount = new com.fennorio.safetymeeting.util.CallbackFunction() {
        public void fn(int status, String responseContent) {
            // Only a 200 response is parsed; any other status leaves m_account and the fields
            // unchanged.
            if (status == 200) {
                m_account.fromXML(responseContent);
                updateDisplay();
            }
	    }
    };

    @Override
    public void onCreate( Bundle savedInstanceState ) {
    	super.onCreate(savedInstanceState);

    	setContentView(R.layout.admin_account);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Account");

        Button logout_button = (Button) findViewById(R.id.buttonAdminAccountLogout);
        logout_button.setOnClickListener(this);

        EditText admin_account_password = (EditText) findViewById(R.id.adminAccountPassword);
        // Opening on ACTION_UP shows the dialog once per tap rather than on both press and
        // release; returning false lets the EditText still handle the touch itself.
        admin_account_password.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    showDialog(ADMIN_ACCOUNT_PASSWORD_DIALOG);
                }
            return false;
            }
        });

        PackageManager m = getPackageManager();
        PackageInfo p = null;
        try {
            // Looks up this app's own package; if the lookup throws, the version field keeps its
            // layout contents.
            p = m.getPackageInfo(getPackageName(), 0);
            String versionName = p.versionName;
            int versionCode = p.versionCode;
            EditText account_version = (EditText) findViewById(R.id.adminAccountVersion);
            account_version.setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The read passes no extra parameters, unlike the save, which appends the account ident;
        // the task shows its progress message and hands status and body to parseAccount.
        String readAccountUrl = ((SafetyMeeting)getApplication()).generateURL("read.php", "account", "");
        NetworkReadTask readTask = new NetworkReadTask(ActivityAdminAccount.this, parseAccount, "Retrieving account...", readAccountUrl);
        readTask.execute();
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
    
    /**
     * The password value is not taken from a field, because the dialog or the read has already
     * placed it in m_account; only the username is copied in here before m_account.toString() is
     * sent, and finishing waits for finishAfterSave.
     */
    private void saveAccountAndFinish() {
        // Save and return  
    	EditText username = (EditText)findViewById(R.id.adminAccountUsername);
    	m_account.setUsername(username.getText().toString());

    	SharedPreferences prefs = getSharedPreferences("com.fennorio.safetymeeting", MODE_PRIVATE);
        // commit writes synchronously, so the stored username is on disk before the network save
        // starts.
        prefs.edit().putString("com.fennorio.safetymeeting.u", username.getText().toString()).commit();

    	// The ident from the parsed XML selects which account record update.php changes.
    	String saveAccountUrl = ((SafetyMeeting)getApplication()).generateURL("update.php", "account", "&ident=" + m_account.getIdent());
    	String updateContent = m_account.toString();

    	NetworkUpdateTask updateTask = new NetworkUpdateTask(ActivityAdminAccount.this, finishAfterSave, "Saving account settings...", saveAccountUrl, updateContent);

        Log.i("ActivityAdminAccount", "Updating account");

        updateTask.execute();
    }

    /**
     * Copies m_account into the fields; it runs only from parseAccount after a 200 response.
     */
    private void updateDisplay() {
    	EditText username = (EditText)findViewById(R.id.adminAccountUsername);
    	username.setText(m_account.getUsername());

        EditText password = (EditText) findViewById(R.id.adminAccountPassword);
        // After a password change this field shows the value returned by Crypto.md5, not the typed
        // password.
        password.setText(m_account.getPassword());
        

        // Renders day name, abbreviated month, two-digit day and four-digit year in the device's
        // default time zone; despite the variable name, this is not an RFC 3339 pattern.
        SimpleDateFormat rfc3339Format = new SimpleDateFormat("E MMM dd, yyyy");
        rfc3339Format.setTimeZone(TimeZone.getDefault());
        Date subscriptionStartDate = m_account.getSubscriptionStart();

        EditText startDate = (EditText)findViewById(R.id.adminAccountStartDate);
    	startDate.setText(rfc3339Format.format(subscriptionStartDate));
    }
    
	@Override
	public void onBackPressed() {
		// super is not called, so Back closes the screen only when the save callback calls finish.
		saveAccountAndFinish();
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The Up arrow takes the same save-then-finish path as Back.
        case android.R.id.home: 
            saveAccountAndFinish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }


    @Override
    	protected Dialog onCreateDialog(int id) {
    		switch(id) {
    		case (ADMIN_ACCOUNT_PASSWORD_DIALOG):{
    			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    			View layout = inflater.inflate(R.layout.password_dialog, (ViewGroup)findViewById(R.id.password));
    			final EditText pwdOld = (EditText)layout.findViewById( R.id.EditText_PwdOld );
    			final EditText pwd1 = (EditText)layout.findViewById( R.id.EditText_Pwd1 );
    			final EditText pwd2 = (EditText)layout.findViewById( R.id.EditText_Pwd2 );
    			final TextView error = (TextView) layout.findViewById(R.id.TextView_PwdProblem);

    			// One watcher is attached to all three fields, so every keystroke in any of them
    			// re-runs the whole check.
    			TextWatcher watcher = new TextWatcher() {
    				@Override
    				public void onTextChanged(CharSequence s, int start, int before, int count) { }

    				@Override
    				public void beforeTextChanged(CharSequence s, int start, int count,	int after) { }

    				@Override
    				public void afterTextChanged(Editable s) {
    					String old = pwdOld.getText().toString();
    					String password = pwd1.getText().toString();
    					String passwordConfirmation = pwd2.getText().toString();

    					// The old-password check comes first, so a wrong old password hides every
    					// other message. Example: with the old password correct, a new password of
    					// abc and a confirmation of ab fall to the last branch and OK stays
    					// disabled; typing the final c reaches the equal branch and enables OK.
    					if(!Crypto.md5(old).equals(m_account.getPassword())) {
    						error.setText(R.string.settings_pwd_old_mismatch);
    						m_passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    					} else if(TextUtils.isEmpty(password) && TextUtils.isEmpty(passwordConfirmation)) {
    						error.setText(R.string.settings_pwd_empty);
    						m_passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    					} else if(!TextUtils.isEmpty(password) && !TextUtils.isEmpty(passwordConfirmation)
    							&& password.equals(passwordConfirmation)) {
    						error.setText("");
    						m_passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
    					} else {
    						// Also covers the case where one new-password field is filled and the
    						// other is empty.
    						error.setText(R.string.settings_pwd_not_equal);
    						m_passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    					}
    				}
    			};

    			pwdOld.addTextChangedListener(watcher);
    			pwd1.addTextChangedListener(watcher);
    			pwd2.addTextChangedListener(watcher);

    			ContextThemeWrapper ctw = new ContextThemeWrapper( this, R.style.PasswordDialog );
    			AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
    			builder.setTitle("Change Password");
    			builder.setView(layout);
    			builder.setNegativeButton(android.R.string.cancel,
    					new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					removeDialog(ADMIN_ACCOUNT_PASSWORD_DIALOG);
    				}
    			});
    			// OK is reachable only after the watcher enabled it, so pwd1 here is non-empty and
    			// equals pwd2; only its hash is kept, and the server sees it when the account is
    			// saved on leaving.
    			builder.setPositiveButton(android.R.string.ok,
    					new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					String password = pwd1.getText().toString();
    					String passwordMD5 = Crypto.md5(password);

    					m_account.setPassword(passwordMD5);
                        SharedPreferences prefs = getSharedPreferences("com.fennorio.safetymeeting", MODE_PRIVATE);
                        prefs.edit().putString("com.fennorio.safetymeeting.p", passwordMD5).commit();
    					removeDialog(ADMIN_ACCOUNT_PASSWORD_DIALOG);
    				}
    			});

    			// Disable the OK button until valid details are entered.
    			m_passwordDialog = builder.create();
    			// The dialog's buttons exist only once it is shown, so OK is disabled in the show
    			// listener and stays off until a field change passes the check.
    			m_passwordDialog.setOnShowListener(new DialogInterface.OnShowListener() {
    				@Override
    				public void onShow(DialogInterface dlg) {
    					((AlertDialog)dlg).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    				}
    			});

    			return m_passwordDialog;
    		}// ADMIN_ACCOUNT_PASSWORD_DIALOG
    		default:
    		return null;
    		}// switch
    	}    

    @Override
    public void onClick(View v) {
        final int viewId = v.getId();
        final SafetyMeeting app = (SafetyMeeting)getApplication();
        final SharedPreferences prefs = getSharedPreferences("com.fennorio.safetymeeting", MODE_PRIVATE);
        if (viewId == R.id.buttonAdminAccountLogout) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.admin_account_logout_confirm)
                    .setTitle("Log Out")
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            })
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Set the username and password to empty strings
                            app.setUsername("");
                            app.setPassword("");
                            if(prefs != null) {
                                // Clears the stored password hash and the account entry; the
                                // username key written in saveAccountAndFinish is left in place.
                                prefs.edit().putString("com.fennorio.safetymeeting.p", "").commit();
                                prefs.edit().putString("com.fennorio.safetymeeting.account", "").commit();
                                Intent i = new Intent(ActivityAdminAccount.this, ActivityLogin.class);
                                // CLEAR_TOP closes any activities above an existing ActivityLogin
                                // in the task; this screen is not otherwise finished.
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i);
                            }
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

}
