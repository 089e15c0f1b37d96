/*
 * Holds the values for one print job. Copies, duplex, color, orientation, paper size, layout, job
 * type, page range, staple and PDF mode are plain fields that the caller sets. Tray, paper type,
 * print quality and font size are instead read from a stored settings object. The constructor
 * picks that source once: the preview settings when their preferences file exists, otherwise the
 * home settings. Each delegating getter then asks the chosen object on every call.
 */
package com.velralio.smartprint.setting;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 印刷情報を保持するコントローラ
 */
public class ControllerEasyPrintSetting extends ControllerPrintSetting {
	
	private static final Logger logger = LoggerFactory.getLogger(ControllerEasyPrintSetting.class);
	
	/**
	 * Plain job values with no range checks; each int stays 0 until its setter is called.
	 */
	private int copies;
	private int duplex;
	private int color;
	private int orientation;
	private int paperSize;
	private int layout;
	private int jobType;
	private int fromForPage;
	private int toForPage;
	private int staple;
	
	private boolean isPdf;
	/**
	 * Set only in the constructor, so a preview file created later does not switch this instance
	 * to the preview settings.
	 */
	private boolean hasPreview;
	
	/**
	 * Exactly one of these two is non-null, matching hasPreview; the delegating getters rely on
	 * that pairing.
	 */
	private PrintPreviewSetting previewSetting;
	private HomeSetting homeSetting;
	
	public ControllerEasyPrintSetting() {
		// This PrintPreviewSetting is built only to test for the file; a second one is kept when
		// the file exists.
		if (new PrintPreviewSetting().getPreviewPrefsFile().exists()) {
			hasPreview = true;
			previewSetting = new PrintPreviewSetting();
		} else {
			hasPreview = false;
			homeSetting = new HomeSetting();
		}
	}
	
	public int getStaple() {
		return staple;
	}
	public void setStaple(int staple) {
		this.staple = staple;
	}
	
	public boolean isPdf() {
		return this.isPdf;
	}
	public void setPdf(boolean isPdf) {
		this.isPdf = isPdf;
	}
	
	public int getCopies() {
		return this.copies;
	}
	public void setCopies(int copies) {
		this.copies = copies;
	}
	
	public int getDuplex() {
		return this.duplex;
	}
	public void setDuplex(int duplex) {
		this.duplex = duplex;
	}
	
	public int getPrintColor() {
		return this.color;
	}
	public void setPrintColor(int color) {
		this.color = color;
	}
	
	public int getOrientation() {
		return this.orientation;
	}
	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}
	
	public int getPaperSize() {
		return this.paperSize;
	}
	public void setPaperSize(int paperSize) {
		this.paperSize = paperSize;
	}
	
	public int getLayout() {
		return this.layout;
	}
	public void setLayout(int layout) {
		this.layout = layout;
	}
	
	/**
	 * Returns the tray from whichever settings object the constructor picked; getPaperType,
	 * getPrintQuality and getFontSize follow the same pattern.
	 */
	public int getTray() {
		logger.trace("getTray() - start");
		if (hasPreview) {
			int returnint = previewSetting.getTray();
			logger.trace("getTray() - end");
			return returnint;
		} else {
			int returnint = homeSetting.getTray();
			logger.trace("getTray() - end");
			return returnint;
		}
	}
	
	public int getPaperType() {
		logger.trace("getPaperType() - start");
		if (hasPreview) {
			int returnint = previewSetting.getPaperType();
			logger.trace("getPaperType() - end");
			return returnint;
		} else {
			int returnint = homeSetting.getPaperType();
			logger.trace("getPaperType() - end");
			return returnint;
		}
	}
	
	public int getJobType() {
		return this.jobType;
	}
	public void setJobType(int jobType) {
		this.jobType = jobType;
	}
	
	public int getPrintQuality() {
		logger.trace("getPrintQuality() - start");
		if (hasPreview) {
			int returnint = previewSetting.getPrintQuality();
			logger.trace("getPrintQuality() - end");
			return returnint;
		} else {
			int returnint = homeSetting.getPrintQuality();
			logger.trace("getPrintQuality() - end");
			return returnint;
		}
	}
	
	public int getFontSize() {
		logger.trace("getFontSize() - start");
		if (hasPreview) {
			int returnint = previewSetting.getFontSize();
			logger.trace("getFontSize() - end");
			return returnint;
		} else {
			int returnint = homeSetting.getFontSize();
			logger.trace("getFontSize() - end");
			return returnint;
		}
	}

	/**
	 * The page range is stored as given; nothing here checks that fromForPage is at most
	 * toForPage.
	 */
	public int getFromForPage() {
		return fromForPage;
	}
	public void setFromForPage(int fromForPage) {
		this.fromForPage = fromForPage;
	}

	public int getToForPage() {
		return toForPage;
	}
	public void setToForPage(int toForPage) {
		this.toForPage = toForPage;
	}
	
}
