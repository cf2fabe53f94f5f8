package com.fennorio.safetymeeting.view;

import com.fennorio.safetymeeting.R;
import com.fennorio.safetymeeting.SafetyMeeting;

/**
 * The safety videos part of the resources page.
 */
public class ActivityNECASafetyVideos extends ActivityResources {

	@Override
	protected int getTitleId() {
		return R.string.neca_safety_videos;
	}

	@Override
	protected String getPageURL(SafetyMeeting app) {
		return getPageURL(app, "safetyVideos");
	}
}
