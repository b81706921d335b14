package com.garlalia.medical.patient.utils;

import java.util.Date;

/**
 * The result of reading a reminder sentence (AnnotationParser): the date it names, the sentence
 * without the date words, and the sentence as given.
 */
public class Hint {

	private Date time;
	private String content;
	private String rawData;

	public Hint() {
		super();
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getRawData() {
		return rawData;
	}

	public void setRawData(String rawData) {
		this.rawData = rawData;
	}
}
