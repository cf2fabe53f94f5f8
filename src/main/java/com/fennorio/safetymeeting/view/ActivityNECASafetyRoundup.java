package com.fennorio.safetymeeting.view;

import com.fennorio.safetymeeting.R;
import com.fennorio.safetymeeting.SafetyMeeting;

/**
 * The Safety Roundup podcast part of the resources page.
 */
public class ActivityNECASafetyRoundup extends ActivityResources {

	@Override
	protected int getTitleId() {
		return R.string.safety_roundup_podcast;
	}

	@Override
	protected String getPageURL(SafetyMeeting app) {
		return getPageURL(app, "safetyRoundup");
	}
}
