/*
 * Reuses the resources screen's web view setup, swapping in the sign-up layout, view, title and
 * address that its onCreate asks for.
 */
package com.fennorio.safetymeeting.view;

import com.fennorio.safetymeeting.R;
import com.fennorio.safetymeeting.SafetyMeeting;

/**
 * Shows the server's sign-up page, before any login.
 */
public class ActivitySignup extends ActivityResources {

	@Override
	protected int getLayoutId() {
		return R.layout.signup;
	}

	@Override
	protected int getWebViewId() {
		return R.id.signupView;
	}

	@Override
	protected int getTitleId() {
		return R.string.login_signup;
	}

	/**
	 * Overrides the affiliate check too, so no resources path is ever appended here.
	 */
	@Override
	protected String getPageURL(SafetyMeeting app) {
		return app.getSignupURL();
	}
}
