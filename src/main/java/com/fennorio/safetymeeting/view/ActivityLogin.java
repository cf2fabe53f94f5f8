/*
 * Signs the user in and gathers account data before opening the splash screen. A login click
 * stores the trimmed name and hashed password in the application object and in preferences. It
 * then starts a chain of asynchronous network callbacks: parseAccount reads the account,
 * readAccountLogo optionally fetches the account logo, loadAffiliateData and parseAffiliate read
 * the affiliate, and two image callbacks fetch gold-affiliate images. Every successful branch ends
 * by hiding the shared progress dialog and starting ActivitySplash, so that dialog must be showing
 * while the chain runs. The other links open signup, tutorials or a password reset dialog.
 */
package com.fennorio.safetymeeting.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.flurry.android.FlurryAgent;
import com.fennorio.safetymeeting.R;
import com.fennorio.safetymeeting.SafetyMeeting;
import com.fennorio.safetymeeting.model.Account;
import com.fennorio.safetymeeting.model.Affiliate;
import com.fennorio.safetymeeting.network.NetworkCreateTask;
import com.fennorio.safetymeeting.network.NetworkReadBinaryTask;
import com.fennorio.safetymeeting.network.NetworkReadTask;
import com.fennorio.safetymeeting.util.CallbackBitmapFunction;
import com.fennorio.safetymeeting.util.CallbackFunction;
import com.fennorio.safetymeeting.util.Crypto;

public class ActivityLogin extends AppCompatActivity implements View.OnClickListener {
	
	/**
	 * Private preferences holding the last username and hashed password. onCreate fills this
	 * field, and onClick skips saving when it is null.
	 */
	SharedPreferences m_prefs = null;

	// Number of outstanding affiliate image reads.
	// The splash screen is launched once all of them have completed.
	private int m_affiliateReadCountdown = 0;
	/**
	 * Single progress dialog shared by the whole login chain. showProgressDialog replaces any
	 * earlier one, and each callback that ends the chain hides it.
	 */
	private ProgressDialog m_progressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		
		m_prefs = getSharedPreferences("com.fennorio.safetymeeting", MODE_PRIVATE);
		if (m_prefs != null) {
			// Restores the username saved by the last login attempt, so the user only needs to
			// retype the password.
			String username = m_prefs.getString("com.fennorio.safetymeeting.u", "");
			
			if (username != "") {
				EditText edit = (EditText) findViewById(R.id.login_username);
				edit.setText(username);
			}
		}

		Button loginButton = (Button) findViewById(R.id.loginGo);
		TextView signUpLink = (TextView) findViewById(R.id.SignUpLink);
		TextView tutorialsLink = (TextView) findViewById(R.id.TutorialsLink);
		TextView resetPwdLink = (TextView) findViewById(R.id.ResetPwdLink);

		// All four controls share this activity as their listener, and onClick tells them apart by
		// view id.
		loginButton.setOnClickListener(this);
		signUpLink.setOnClickListener(this);
		tutorialsLink.setOnClickListener(this);
		resetPwdLink.setOnClickListener(this);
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

		int id = view.getId();
		
		if (id == R.id.loginGo) {
			EditText username = (EditText) findViewById(R.id.login_username);
			EditText password = (EditText) findViewById(R.id.login_password);
			String u = username.getText().toString();
			String p = password.getText().toString();
	
			// Trimming happens before hashing, so a password typed as " abc " hashes the same as
			// "abc".
			u = u.trim();
			p = p.trim();
			p = Crypto.md5(p);

			((SafetyMeeting)getApplication()).setUsername(u);
			((SafetyMeeting)getApplication()).setPassword(p);
			
			if (m_prefs != null) {
				// Credentials are saved before the server answers, so a failed attempt still
				// replaces the stored username and password.
				m_prefs.edit().putString("com.fennorio.safetymeeting.u", u).commit();
				m_prefs.edit().putString("com.fennorio.safetymeeting.p", p).commit();
			}
			
			// Kick off the network request to authenticate and read the account info
			showProgressDialog("Authenticating...");
			// The account read passes an empty extra-parameter string, unlike the affiliate and
			// logo reads, which append an ident.
			String url = ((SafetyMeeting)getApplication()).generateURL("read.php", "account", "");
			NetworkReadTask task = new NetworkReadTask(this, parseAccount, null, url);
			task.setErrorMessage(getString(R.string.login_bad_auth));
			task.execute();
			
		} else if (id == R.id.SignUpLink) {
			Intent intent = new Intent(ActivityLogin.this, ActivitySignup.class);
			startActivity(intent);
			
		} else if (id == R.id.TutorialsLink) {
			Intent intent = new Intent(ActivityLogin.this, ActivityTutorials.class);
			startActivity(intent);
			
		} else if (id == R.id.ResetPwdLink) {
        	// The dialog is rebuilt on every click. OK sends the request and dismisses the dialog
        	// at once, so the result arrives later in checkPasswordResetResponse.
        	final Dialog resetDialog = new Dialog(ActivityLogin.this);
        	resetDialog.setContentView(R.layout.password_reset_dialog);
        	resetDialog.setTitle(R.string.login_password_reset_title);

        	Button ok = (Button) resetDialog.findViewById(R.id.ok);
        	Button cancel = (Button) resetDialog.findViewById(R.id.cancel);

        	ok.setOnClickListener(new View.OnClickListener() {

        	        @Override
        	        public void onClick(View v) {

        	        	EditText uname = (EditText) resetDialog.findViewById(R.id.PwdResetUsername);        	        	
        	        	String user = uname.getText().toString();

        	        	if (uname != null) {
        	    			String url = ((SafetyMeeting)getApplication()).generatePasswordResetURL(user);
        	    			new NetworkCreateTask(ActivityLogin.this, checkPasswordResetResponse, "Requesting password reset...", url, "").execute();
        	    		}
        	        	
        	        	resetDialog.dismiss();
        	        }
        	});

        	cancel.setOnClickListener(new View.OnClickListener() {

        	        @Override
        	        public void onClick(View v) {
        	        	resetDialog.dismiss();
        	        }
        	});

			resetDialog.show();
		}
	}
	
	/**
	 * Hiding first keeps a single dialog on screen and in the field when calls overlap.
	 */
	private void showProgressDialog(String message) {
		hideProgressDialog();
		m_progressDialog = ProgressDialog.show(this, "", message, true);
	}

	private void hideProgressDialog() {
		// The field is cleared only after a visible dialog is dismissed.
		if ((m_progressDialog != null) && m_progressDialog.isShowing()) {
			m_progressDialog.dismiss();
			m_progressDialog = null;
		}
	}
	
	/**
	 * Called from the callback on successful account login, and handles retrieval of affiliate info.
	 */
	private void loadAffiliateData(int affiliateIdent) {
		// Kick off the network request to read the affiliate data
		m_progressDialog.setMessage("Reading account data...");
		// The setMessage call above relies on the dialog opened in onClick still being set. An
		// ident of 42, for example, is sent as "&ident=42".
		String url = ((SafetyMeeting)getApplication()).generateURL("read.php", "affiliate", "&ident=" + affiliateIdent);
		new NetworkReadTask(this, parseAffiliate, null, url).execute();	
	}
		
	/**
	 * Callback for reading affiliate data from Safety Meeting network.
	 * The XML retrieved is parsed and an Affiliate structure is populated, which is referenced by the app.
	 * For gold affiliates, retrieves the affiliate logo and resources button images.
	 */
	private CallbackFunction parseAffiliate = new CallbackFunction() {
		@Override
		public void fn(int result, String data) {
			// A 200 status with a body of at least ten characters counts as affiliate data.
			// Anything shorter, such as an empty reply, only hides the dialog and leaves the user
			// on the login screen.
			if ((result == 200) && (data.length() >= 10)) {
				Affiliate affiliate = new Affiliate();
				affiliate.fromXML(data);
				((SafetyMeeting)getApplication()).setAffiliate(affiliate);
				
				// Kick off a couple requests to read the affiliate media files
				if (affiliate.isGold()) {
					// The count is set before either request starts, so whichever image arrives
					// second sees it reach zero. It goes from 2 to 1 on the first callback and to
					// 0 on the second, which opens the splash screen once.
					m_affiliateReadCountdown = 2;
					
					String logoURL = ((SafetyMeeting)getApplication()).generateURL("read.php", "affiliateLogo", "&ident=" + affiliate.getIdent());
					new NetworkReadBinaryTask(ActivityLogin.this, readAffiliateLogo, null, logoURL).execute();
					
					String resButtonURL = ((SafetyMeeting)getApplication()).generateURL("read.php", "affiliateResourcesButton", "&ident=" + affiliate.getIdent());
					new NetworkReadBinaryTask(ActivityLogin.this, readAffiliateResourcesButton, null, resButtonURL).execute();
				} else {
					// A non-gold affiliate needs no images, so the chain ends here.
					hideProgressDialog();
					// Jump straight into the splash screen
					Intent intent = new Intent(ActivityLogin.this, ActivitySplash.class);
					startActivity(intent);
				}
			} else {
				hideProgressDialog();
			}
		}
	};
	
	private CallbackBitmapFunction readAffiliateLogo = new CallbackBitmapFunction() {
		@Override
		public void fn(Bitmap bitmap) {
			Affiliate af = ((SafetyMeeting)getApplication()).getAffiliate();
			// The image is stored on the affiliate set by parseAffiliate. The countdown still
			// drops when no affiliate is found, so the splash screen opens regardless.
			if (af != null)
				af.setLogo(bitmap);
			
			m_affiliateReadCountdown--;
			if (m_affiliateReadCountdown <= 0) {
				hideProgressDialog();
				// Image loading completed, so continue to the splash screen
				Intent intent = new Intent(ActivityLogin.this, ActivitySplash.class);
				startActivity(intent);
			}
		}
	};
	
	private CallbackBitmapFunction readAffiliateResourcesButton = new CallbackBitmapFunction() {
		@Override
		public void fn(Bitmap bitmap) {
			Affiliate af = ((SafetyMeeting)getApplication()).getAffiliate();
			// Shares the countdown with readAffiliateLogo, and the two callbacks may finish in
			// either order.
			if (af != null)
				af.setResourcesBtnImage(bitmap);

			m_affiliateReadCountdown--;
			if (m_affiliateReadCountdown <= 0) {
				hideProgressDialog();
				// Image loading completed, so continue to the splash screen
				Intent intent = new Intent(ActivityLogin.this, ActivitySplash.class);
				startActivity(intent);
			}
		}
	};
	
	/**
	 * Callback from login attempt.
	 * Parses the XML data into a local Account object, which is kept by the app.
	 * Launches the splash screen if authorized successfully
	 */
	private CallbackFunction parseAccount = new CallbackFunction() {
		@Override
		public void fn(int result, String data) {
			// Uses the same threshold as parseAffiliate: status 200 and a body of at least ten
			// characters.
			if ((result == 200) && (data.length() >= 10)) {
				Account acnt = new Account();
				acnt.fromXML(data);
				((SafetyMeeting)getApplication()).setAccount(acnt);
				// Logs the permission flags as read back through the application object after
				// storing the account.
				Log.i("ActivityLogin", "canEditMeetings: " + ((SafetyMeeting)getApplication()).getAccount().getCanEditMeetings());
				Log.i("ActivityLogin", "canEditIncident: " + ((SafetyMeeting)getApplication()).getAccount().getCanEditIncidents());
				Log.i("ActivityLogin", "canEditEmployees: " + ((SafetyMeeting)getApplication()).getAccount().getCanEditEmployees());

				int accountLogoIdent = acnt.getAccountLogoIdent();
				int affiliateIdent = acnt.getAffiliateIdent();
				// An ident of -1 means absent. With neither a logo nor an affiliate, the affiliate
				// is cleared so none from an earlier login remains, and the splash screen opens at
				// once.
				if ((accountLogoIdent == -1) && (affiliateIdent == -1)) {
					((SafetyMeeting)getApplication()).setAffiliate(null);	// just clear it for sanity
					
					hideProgressDialog();
					Intent intent = new Intent(ActivityLogin.this, ActivitySplash.class);
					startActivity(intent);
				} else {
					if (accountLogoIdent != -1) {
						// Account logo is read first; affiliate data follows once it arrives
						String url = ((SafetyMeeting)getApplication()).generateURL("read.php", "accountLogo", "&ident=" + acnt.getAccountLogoIdent());
						new NetworkReadBinaryTask(ActivityLogin.this, readAccountLogo, null, url).execute();
					} else if (affiliateIdent != -1) {
						loadAffiliateData(affiliateIdent);
					}
				}
			} else {
				// On failure the stored credentials stay in place, and only red login_failed text
				// is shown.
				TextView messageView = (TextView) findViewById(R.id.loginMessage);
				messageView.setText(R.string.login_failed);
				messageView.setTextColor(Color.rgb(255, 0, 0));
				hideProgressDialog();
			}
		}
	};
	
	private CallbackBitmapFunction readAccountLogo = new CallbackBitmapFunction() {
		@Override
		public void fn(Bitmap bitmap) {
			Account acnt = ((SafetyMeeting)getApplication()).getAccount();
			if (acnt != null)
				acnt.setAccountLogo(bitmap);
			
			// Now, read the affiliate stuff if exists
			int affiliateIdent = acnt.getAffiliateIdent();
			// With an affiliate ident of -1 the chain ends after the logo. Otherwise the progress
			// dialog stays up while the affiliate is read.
			if (affiliateIdent != -1) {
				loadAffiliateData(affiliateIdent);
			} else {
				hideProgressDialog();
				// Else, continue to the splash screen
				Intent intent = new Intent(ActivityLogin.this, ActivitySplash.class);
				startActivity(intent);
			}
		}
	};
	
	private CallbackFunction checkPasswordResetResponse = new CallbackFunction() {
		@Override
		public void fn(int result, String data) {
			
			String message = null;
		
			// If the reset request succeeded; the server answers -1 for an unknown user
			if (result == 200 && !data.equalsIgnoreCase("-1")) {
				message = "A message has been sent to your email account.\n\nFollow the instructions to complete the password reset process.";
			} else {
				// A body of -1 is reported as an unknown user even when the status is not 200.
				// Every other failure gets the generic message.
				if (data.equalsIgnoreCase("-1"))
					message = "Cannot find a Safety Meeting user with this name.\n\nPlease try the email you registered or contact Support.";
				else
					message = "A problem occurred resetting the password for the specified account.\n\nPlease try again or contact Support.";
			}
	
			// Alert the user to the results
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityLogin.this);
			// The alert cannot be cancelled by other means, so the user must press OK. OK only
			// closes it and leaves the login screen unchanged.
			builder.setMessage(message)
			.setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	};
}
