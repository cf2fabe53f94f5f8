package com.fennorio.safetymeeting.view;

import com.fennorio.safetymeeting.R;
import com.fennorio.safetymeeting.SafetyMeeting;

/**
 * The mental health part of the resources page.
 */
public class ActivityNECAMentalHealth extends ActivityResources {

	@Override
	protected int getTitleId() {
		return R.string.mental_health_resources;
	}

	@Override
	protected String getPageURL(SafetyMeeting app) {
		return getPageURL(app, "mentalHealth");
	}
}
