/*
 * Holds app-wide session state (the credentials, the account and the affiliate) and builds the
 * server URLs the rest of the app opens. On start it restores a cached account from shared
 * preferences by feeding stored XML to Account.fromXML. setAccount writes it back through
 * Account.toString, so the two form a round trip through one preferences key. The URL builders
 * load the username and password hash from preferences the first time they are needed, URL-encode
 * the username and append db, username and password query parameters. Every address derives from
 * one base URL that is read from a system property when the class loads.
 */
package com.fennorio.safetymeeting;

import android.app.Application;
import android.content.SharedPreferences;

import com.flurry.android.FlurryAgent;
import com.fennorio.safetymeeting.model.Account;
import com.fennorio.safetymeeting.model.Affiliate;
import com.fennorio.safetymeeting.util.FileUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Entry point for the application.
 */
public class SafetyMeeting extends Application {
	
	// a setting, so that runs and tests can point the app at another server
	private static String m_baseUrl = System.getProperty("safetymeeting.baseUrl", "https://app.example");
	 
	/**
	 * Sent as the db query parameter on every authenticated URL and on the password reset URL.
	 */
	private String m_db = "prod";
	/**
	 * The username and password hash used in generated URLs; both start empty and are filled by
	 * initUsernameAndPassword or by the setters.
	 */
	private String m_username="";
	private String m_password="";
	/**
	 * These fields are built from m_baseUrl when the instance is created, so all of them share one
	 * host; m_url is the REST root used by generateURL and generatePasswordResetURL.
	 */
	private String m_url = m_baseUrl + "/rest";  
	private String m_topicViewURL = m_baseUrl + "/views/topicView.php";  
	private String m_checklistViewURL = m_baseUrl + "/views/checklistView.php";
	private String m_resourcesViewURL = m_baseUrl + "/views/resourcesView.php";
	private String m_supportURL = m_baseUrl + "/views/supportView.php";
	private String m_signupURL = m_baseUrl + "/views/signupView.php";
	private String m_tutorialsURL = m_baseUrl + "/views/tutorialsView.php";

	/**
	 * Kept only in memory; unlike the account, the affiliate is never written to preferences.
	 */
	private Affiliate m_affiliate = null;
	/**
	 * Restored in onCreate and replaced by setAccount; it stays null when nothing has been cached.
	 */
	private Account m_account = null;
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Starts Flurry analytics with its own logging switched off.
		new FlurryAgent.Builder().withLogEnabled(false)
		.build(this, "YOUR_FLURRY_API_KEY");
		
		// try to read a cached account from shared prefs
		SharedPreferences prefs = getSharedPreferences("com.fennorio.safetymeeting", MODE_PRIVATE);
		String accountXML = "";
		if (prefs != null) {
			// The account is stored as the XML text produced by Account.toString; the empty
			// default means nothing has been saved.
			accountXML = prefs.getString("com.fennorio.safetymeeting.account", "");
			if (accountXML != "") {
				// fromXML fills this fresh Account in place, so fields missing from the stored XML
				// keep their defaults.
				m_account = new Account();
				m_account.fromXML(accountXML);
			}
		}

		// clean up cached PDFs
		FileUtils.purgeCachedPDFs(this);
	}

	/**
	 * Loads credentials lazily, so callers need not order their calls; a username already set
	 * through setUsername is kept, because the lookup runs only while no username has been set.
	 */
	private void initUsernameAndPassword() {
		// if we haven't gotten username/password set yet, do so now
		if ( m_username == "") {
			// read username and password hash from shared prefs: the password itself is never stored
			SharedPreferences prefs = getSharedPreferences("com.fennorio.safetymeeting", MODE_PRIVATE);
			String username = prefs.getString("com.fennorio.safetymeeting.u", "");
			String passwordHash = prefs.getString("com.fennorio.safetymeeting.p", "");
			// If nothing was saved, both values stay empty and the next URL request looks in
			// preferences again.
			setUsername(username);
			setPassword(passwordHash);
		}
	}
	
	/*
	 * Takes a URL stub and appends database, username, password and objtype params for authorization
	 */
	public String generateURL(String stub, String objtype, String otherParams) {
		// make sure we have a username/password set
		initUsernameAndPassword();
		
		// Only the username is URL-encoded; the password hash, objtype and otherParams go into the
		// query as given, so otherParams must already be encoded and must begin with an ampersand.
		String username = getUsername();
		String password = getPassword();

		// URL encode the username
		try {
			// UTF-8 is always supported, so the catch is not reached in practice; encoding turns
			// a@b c into a%40b+c.
			username = URLEncoder.encode(username, "utf-8");
		}
		catch (UnsupportedEncodingException ex) {
			// keep the unencoded username
		}
		
		// Example: stub list.php, objtype meeting, otherParams &limit=5 and username a@b give
		// <base>/rest/list.php?db=prod&username=a%40b&password=<hash>&objtype=meeting&limit=5.
		return m_url + "/" + stub + "?db=" + m_db + "&username=" + username + "&password=" + password + "&objtype=" + objtype + otherParams;
	}
	
	/**
	 * Generates a URL for reports, that is directly to our shared reports.
	 */
	public String generateReportsURL(String stub, String objtype, String otherParams) {
		// make sure we have a username/password set
		initUsernameAndPassword();
		
		String username = getUsername();
		String password = getPassword();

		// URL encode the username
		try {
			username = URLEncoder.encode(username, "utf-8");
		}
		catch (UnsupportedEncodingException ex) {
			// keep the unencoded username
		}
		// Same query as generateURL, but placed under the shared path of the base URL instead of
		// the REST root.
		return m_baseUrl + "/shared/" + stub + "?db=" + m_db + "&username=" + username + "&password=" + password + "&objtype=" + objtype + otherParams;
	}
	
	public String generateTopicViewURL(String topicIdent) {
		// make sure we have a username/password set
		initUsernameAndPassword();
		
		String username = getUsername();
		String password = getPassword();

		// URL encode the username
		try {
			username = URLEncoder.encode(username, "utf-8");
		}
		catch (UnsupportedEncodingException ex) {
			// keep the unencoded username
		}
		// The topic ident is appended without encoding.
		return m_topicViewURL + "?db=" + m_db + "&ident=" + topicIdent + "&username=" + username + "&password=" + password;
	}
	
	public String generateChecklistViewURL(String parentIdent, String templateIdent) {
		// make sure we have a username/password set
		initUsernameAndPassword();
		
		String username = getUsername();
		String password = getPassword();

		// URL encode the username
		try {
			username = URLEncoder.encode(username, "utf-8");
		}
		catch (UnsupportedEncodingException ex) {
			// keep the unencoded username
		}
		String url = m_checklistViewURL + "?db=" + m_db + "&username=" + username + "&password=" + password;
		
		// parentIdent wins when both are given; if both are null the URL ends in
		// template_ident=null, because string concatenation writes null as that text.
		if (parentIdent != null) {
			return url + "&ident=" + parentIdent;
		}
		else { // templateIdent is not null
			return url + "&template_ident=" + templateIdent;
		}
	}
	
	/**
	 * Returns a URL to the resources page.
	 */
	public String getResourcesViewURL() {
		return m_resourcesViewURL;
	}
	
	public String getSupportURL() {
		return m_supportURL;
	}

	public String getSignupURL() {
		return m_signupURL;
	}

	public String getTutorialsURL() {
		return m_tutorialsURL;
	}
	
	/**
	 * Generate a URL to trigger password reset
	 */
	public String generatePasswordResetURL(String username) {
		// Needs no stored credentials, so it skips initUsernameAndPassword; only the given
		// username travels with the request.
		try {
			username = URLEncoder.encode(username, "utf-8");
		}
		catch (UnsupportedEncodingException ex) {
			// keep the unencoded username
		}
		return m_url + "/create.php?objtype=passwordReset&db=" + m_db + "&username=" + username;
	}
	

	
	/**
	 * Gets the current username.
	 */
	public String getUsername() {
		return m_username;
	}
	
	/**
	 * Sets the username internally to use in authentication.
	 * Does NOT set shared prefs.
	 */
	public void setUsername(String u) {
		m_username = u;
	}
	
	/**
	 * Gets the current password hash.
	 */
	public String getPassword() {
		return m_password;
	}
	
	/**
	 * Sets the password hash internally to use in authentication.
	 * Does NOT set shared prefs.
	 */
	public void setPassword(String p) {
		m_password = p;
	}

	/**
	 * Gets current affiliate
	 */
	public Affiliate getAffiliate() {
		return m_affiliate;
	}
	
	/**
	 * Sets affiliate
	 */
	public void setAffiliate(Affiliate affiliate) {
		m_affiliate = affiliate;
	}
	
	/**
	 * Gets current account
	 */
	public Account getAccount() {
		return m_account;
	}
	
	/**
	 * Sets account and also serializes it into shared prefs for later retrieval
	 */
	public void setAccount(Account account) {
		// account must not be null, because its XML is produced right away below.
		m_account = account;
		// write into shared prefs for later retrieval
		SharedPreferences prefs = getSharedPreferences("com.fennorio.safetymeeting", MODE_PRIVATE);
		if (prefs != null) {
			String accountXML = m_account.toString();
			// commit writes synchronously before returning; its success flag is ignored.
			prefs.edit()
			.putString("com.fennorio.safetymeeting.account", accountXML)
			.commit();
		}
	}
}
