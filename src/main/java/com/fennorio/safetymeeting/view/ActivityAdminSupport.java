package com.fennorio.safetymeeting.view;

import com.fennorio.safetymeeting.R;
import com.fennorio.safetymeeting.SafetyMeeting;

/**
 * Shows the server's support page.
 */
public class ActivityAdminSupport extends ActivityResources {

	@Override
	protected int getLayoutId() {
		return R.layout.support;
	}

	@Override
	protected int getWebViewId() {
		return R.id.supportView;
	}

	@Override
	protected int getTitleId() {
		return R.string.sma_support;
	}

	@Override
	protected String getPageURL(SafetyMeeting app) {
		return app.getSupportURL();
	}
}
