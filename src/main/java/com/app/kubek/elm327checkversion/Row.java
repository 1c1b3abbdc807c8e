package com.app.kubek.elm327checkversion;

/**
 * A device found by discovery: its name as the title, its address as the description.
 */
public class Row {

	private String title;
	private String description;

	public Row(String title, String description) {
		this.title = title;
		this.description = description;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}
}
