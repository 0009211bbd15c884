/*
 * Serializable record of one sponsor: identity, logo, catch phrase, social and web links, date
 * range, impression counts and country.
 */
package com.seltaren.officespin.model;

import java.io.Serializable;

public class SponsorModel implements Serializable {


	/**
	 * Accessor names differ from field names: result-page remarks are stored in catchPhrase, and
	 * getName/setName use companyName.
	 */
	public void setResultPageRemarks(String val) {
		this.catchPhrase = val;
	}

	public String getResultPageRemarks() {
		return this.catchPhrase;
	}

	public void setFacebookPageId(String val) {
		this.facebookPageId = val;
	}

	public String getFacebookPageId() {
		return this.facebookPageId;
	}

	public void setFacebookPageUrl(String val) {
		this.facebookPageUrl = val;
	}

	public String getfacebookPageUrl() {
		return this.facebookPageUrl;
	}

	public void setWebsiteUrl(String val) {
		this.websiteUrl = val;
	}

	public String getWebpageUrl() {
		return this.websiteUrl;
	}

	public void setName(String val) {
		this.companyName = val;
	}

	public String getName() {
		return this.companyName;
	}

	/**
	 * These fields start as empty strings, so their getters return "" before they are set; the
	 * fields below start null.
	 */
	public String id = "";
	public String companyName = "";
	public String logo = "";
	public String catchPhrase = "";
	public String facebookPageId = "";
	public String facebookPageUrl = "";
	public String websiteUrl = "";
	public String dateFrom;
	public String dateTo;
	public String impressions;
	public String impressionsFb;
	public String impressionsWeb;
	public String country;
	private static final long serialVersionUID = 1L;
}
