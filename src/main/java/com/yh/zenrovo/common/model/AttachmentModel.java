/*
 * Holds one attachment's title, format and payload, plus display options. The public constructor
 * fills only title, format and payload, and visibility and custom name come from setters. Size has
 * no setter, so it stays 0.
 */
package com.yh.zenrovo.common.model;

import java.io.IOException;

public class AttachmentModel {

	private String title;

	private String format;

	private int size;

	private boolean visible;

	private String customName;

	/**
	 * Typed as Object, so whatever the caller stored comes back unchanged from getInputStream and
	 * must be cast by the caller.
	 */
	private Object inputStream;

	private AttachmentModel() {
	}

	/**
	 * Declares IOException but performs no I/O, so callers still have to handle it.
	 */
	public AttachmentModel(String title, String format, Object inputStream) throws IOException {
		this.title = title;
		this.format = format;
		this.inputStream = inputStream;
	}
	
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setCustomName(String customName) {
		this.customName = customName;
	}

	public String getTitle() {
		return title;
	}

	public String getFormat() {
		return format;
	}

	public int getSize() {
		return size;
	}

	public boolean isVisible() {
		return visible;
	}

	public String getCustomName() {
		return customName;
	}

	public Object getInputStream() {
		return inputStream;
	}

}
