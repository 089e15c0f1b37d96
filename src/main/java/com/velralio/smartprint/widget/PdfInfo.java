package com.velralio.smartprint.widget;

import java.util.HashMap;
import java.util.Map;

/**
 * Page count, per-page orientation (1-based page; 0 landscape, 1 portrait) and password of a PDF.
 * A page with no orientation set counts as portrait.
 */
public class PdfInfo {
	private int pages;
	private final Map<Integer, Integer> orientations = new HashMap<Integer, Integer>();
	private String password;

	public int getPages() {
		return pages;
	}
	public void setPages(int pages) {
		this.pages = pages;
	}
	public int getOrientation(int page) {
		Integer orientation = orientations.get(page);
		return orientation == null ? 1 : orientation;
	}
	public void setOrientation(int page, int orientation) {
		orientations.put(page, orientation);
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	// A password is only kept for a PDF that asked for one.
	public boolean isNeedPasswordPdf() {
		return password != null;
	}
}
