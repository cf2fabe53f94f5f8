package com.fennorio.safetymeeting.view;

import com.fennorio.safetymeeting.R;
import com.fennorio.safetymeeting.SafetyMeeting;

/**
 * The safety publications part of the resources page.
 */
public class ActivityNECASafetyPublications extends ActivityResources {

	@Override
	protected int getTitleId() {
		return R.string.neca_safety_publications;
	}

	@Override
	protected String getPageURL(SafetyMeeting app) {
		return getPageURL(app, "safetyPublications");
	}
}
