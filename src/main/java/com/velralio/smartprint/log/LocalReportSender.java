/*
 * Saves each ACRA crash report as UTF-8 text in a file named after the report ID under the
 * configured directory, then passes that file to the media scanner; write failures are logged and
 * rethrown as ReportSenderException.
 */
package com.velralio.smartprint.log;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * クラッシュレポートをローカル保存するクラス
 *
 */
public class LocalReportSender implements ReportSender {

	private static final Logger logger = LoggerFactory.getLogger(LocalReportSender.class);

	private Context mContext;
	private String mReportPath;

	public LocalReportSender(Context aContext, String aReportPath) {
		mContext = aContext;
		mReportPath = aReportPath;
	}

	/**
	 * クラッシュレポートをファイル保存する。
	 *
	 */
	@Override
	public void send(CrashReportData errorContent) throws ReportSenderException {
		logger.trace("send(CrashReportData) - start");

		try {
			// The directory path is joined directly to the ID, so it must end with a separator, as
			// the path built in LogManager does.
			String filePath = mReportPath + errorContent.get(ReportField.REPORT_ID) + ".crash";

			File file = new File(filePath);
			file.getParentFile().mkdir();

			// Opened in append mode, so a second report with the same ID is added to the end of
			// the existing file.
			FileOutputStream out = new FileOutputStream(file, true);
			try {
				OutputStreamWriter osw = new OutputStreamWriter(out, "UTF-8");
				BufferedWriter bw = new BufferedWriter(osw);
				bw.write(errorContent.toString());
				bw.flush();
				bw.close();
			} finally {
				out.close();
			}

			MediaScannerConnection.scanFile(mContext, new String[]{ filePath }, null, null);

		} catch(IOException e) {
			logger.warn("send(CrashReportData)", e);
			throw new ReportSenderException("Failed to save crash report", e);
		}
		logger.trace("send(CrashReportData) - end");
	}

}
