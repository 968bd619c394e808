/*
 * Holds one part of a message: a type code from the TYPE_ constants plus either a content Uri or a
 * text, with an optional content type and file name. Each constructor sets only one of uri and
 * text, so the other stays null until its setter is called.
 */
package com.zenmevia.android.lib.messaging;

import android.net.Uri;

public class MessageAttachment {

	public static final int TYPE_TEXT = 0;
	public static final int TYPE_IMAGE = 1;
	public static final int TYPE_AUDIO = 2;
	public static final int TYPE_VIDEO = 3;
	public static final int TYPE_VCARD = 4;
	
	/**
	 * Any int is stored as given; nothing checks it against the TYPE_ constants.
	 */
	private int type;
	private Uri uri;
	private String text;
	private String contentType;
	private String fileName;
	
	public MessageAttachment(int type, Uri uri) {
		setType(type);
		setUri(uri);
	}

	public MessageAttachment(int type, String text) {
		setType(type);
		setText(text);
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public int getType() {
		return type;
	}

	public void setUri(Uri uri) {
		this.uri = uri;
	}

	public Uri getUri() {
		return uri;
	}
	
	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	
}
