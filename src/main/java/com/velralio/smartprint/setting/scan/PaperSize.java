/*
 * Immutable paper size whose isReadableSize() accepts a sheet when both of its sides fit.
 */
package com.velralio.smartprint.setting.scan;

/**
 * 用紙サイズ（幅 x 高さ、µm）を保持するクラスです。
 */
public class PaperSize {
	private final int mWidth;
	private final int mHeight;

	public PaperSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	/**
	 * 幅 x 高さの用紙がこのサイズに収まるかを調べます（境界を含む）。
	 */
	public boolean isReadableSize(int width, int height) {
		// No rotation is tried: 300 x 200 does not fit 200 x 300, though turned it would.
		return width <= mWidth && height <= mHeight;
	}
}
