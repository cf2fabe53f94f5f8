package com.fennorio.safetymeeting.view;

/**
 * Single-choice picker for the injured employee of an incident. It is the reporter picker with
 * "employee_ident" and "employeeName" as its extras.
 */
public class ActivityDiscussionEmployee extends ActivityDiscussionReporter {

    public ActivityDiscussionEmployee() {
        m_identExtra = "employee_ident";
        m_nameExtra = "employeeName";
    }
}
