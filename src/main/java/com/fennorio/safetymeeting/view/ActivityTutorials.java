/*
 * Supplies ActivityResources' hooks: the tutorials layout, its WebView, the title string and the
 * URL from the application object. The superclass code then loads and shows that page.
 */
package com.fennorio.safetymeeting.view;

import com.fennorio.safetymeeting.R;
import com.fennorio.safetymeeting.SafetyMeeting;

/**
 * Shows the server's tutorials page, before any login.
 */
public class ActivityTutorials extends ActivityResources {

	@Override
	protected int getLayoutId() {
		return R.layout.tutorials;
	}

	@Override
	protected int getWebViewId() {
		return R.id.tutorialsView;
	}

	@Override
	protected int getTitleId() {
		return R.string.login_tutorials;
	}

	@Override
	protected String getPageURL(SafetyMeeting app) {
		return app.getTutorialsURL();
	}
}
