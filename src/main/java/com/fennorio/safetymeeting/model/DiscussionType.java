/*
 * Plain data holder for one discussion type, filled in field by field by DiscussionTypeList's SAX
 * parser.
 */
package com.fennorio.safetymeeting.model;

public class DiscussionType
{
	/**
	 * -1 marks an identifier that is not yet set, and the list parser also stores -1 when the
	 * matching element is empty; the text fields default to empty strings.
	 */
	private int m_ident = -1;
	private boolean m_deleted = false;
	private int m_accountIdent = -1;
	private int m_affiliateIdent = -1;
	private String m_title = "";
	private String m_description = "";

	public int getIdent() {
		return m_ident;
	}

	public void setIdent(int m_ident) {
		this.m_ident = m_ident;
	}
	
	/**
	 * True when the parsed deleted element held any text other than "0".
	 */
	public boolean getDeleted() {
		return m_deleted;
	}
	
	public void setDeleted(boolean m_active) {
		this.m_deleted = m_active;
	}

	public int getAccountIdent() {
		return m_accountIdent;
	}

	public void setAccountIdent(int m_accountIdent) {
		this.m_accountIdent = m_accountIdent;
	}

	public int getAffiliateIdent() {
		return m_affiliateIdent;
	}

	public void setAffiliateIdent(int m_affiliateIdent) {
		this.m_affiliateIdent = m_affiliateIdent;
	}

	public String getTitle()
	{
		return m_title;
	}

	public void setTitle(String title)
	{
		m_title = title;
	}

	public String getDescription()
	{
		return m_description;
	}

	public void setDescription(String m_description)
	{
		this.m_description = m_description;
	}
}
