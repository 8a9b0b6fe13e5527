package com.veldetra;

/**
 * One kept SMS: a sent message, or a received song message saved for later. The id is its record
 * id in the store it came from; url is "name#code" for a song message and "" for a sent one.
 */
public final class SmsItem {
    public int id;
    public String label;
    public String text;
    public String time;
    public String url;

    public SmsItem(int id, String text, String time, String url) {
	this.id = id;
	// The label starts as the text, but the two are separate fields.
	this.label = text;
	this.text = text;
	this.time = time;
	this.url = url;
    }
}
