package com.garmevel.traxxaslink.util;

/**
 * One item of the RSS feed: its title, shown on the Home ticker, and its link.
 */
public class GarmevelRSSModel {
	private String title;
	private String link;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}
}
