package com.fennorio.safetymeeting.view;

import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.flurry.android.FlurryAgent;
import com.fennorio.safetymeeting.R;
import com.fennorio.safetymeeting.SafetyMeeting;
import com.fennorio.safetymeeting.model.Affiliate;
import com.fennorio.safetymeeting.util.SslErrorHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Shows the resources page of the server. The other screens that only show one page of the
 * server extend it with their own layout, title and address.
 */
public class ActivityResources extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getTitleId());

		WebView webView = (WebView) findViewById(getWebViewId());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				SslErrorHelper.handleSslError(ActivityResources.this, view, handler, error);
			}
		});
		webView.loadUrl(getPageURL((SafetyMeeting) getApplication()));
	}

	protected int getLayoutId() {
		return R.layout.resources;
	}

	protected int getWebViewId() {
		return R.id.resourcesView;
	}

	protected int getTitleId() {
		return R.string.resources_title;
	}

	/**
	 * The resources page, or the gold affiliate's own part of it when the affiliate names one.
	 */
	protected String getPageURL(SafetyMeeting app) {
		Affiliate affiliate = app.getAffiliate();
		if (affiliate != null && affiliate.isGold() && !TextUtils.isEmpty(affiliate.getResourcesPath()))
			return getPageURL(app, affiliate.getResourcesPath());
		return app.getResourcesViewURL();
	}

	/**
	 * One named part of the resources page.
	 */
	protected String getPageURL(SafetyMeeting app, String path) {
		try {
			path = URLEncoder.encode(path, "utf-8");
		}
		catch (UnsupportedEncodingException ex) {
			// keep the unencoded path
		}
		return app.getResourcesViewURL() + "?path=" + path;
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
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
