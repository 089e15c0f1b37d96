package com.velralio.smartprint.print;

import android.graphics.Bitmap;

import com.velralio.smartprint.image.BmpUtil;
import com.velralio.smartprint.util.FileType;
import com.velralio.smartprint.util.FileUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gloria print job.
 * 
 */
public abstract class GloriaPrintJob extends PrintJob {

	private static final Logger logger = LoggerFactory
			.getLogger(GloriaPrintJob.class);

	/**
	 * Shared by all jobs and incremented once per construction. Ids cycle through 0–999, so the
	 * 1000th job gets 0.
	 */
	protected static int jobId = 1;

	protected GloriaInfo gloriaInfo = new GloriaInfo();

	public GloriaPrintJob(JobMonitor monitor, String[] files,
			DeviceInfo deviceInfo) {
		super(monitor, files, deviceInfo);
		gloriaInfo.setIp(deviceInfo.ip);
		gloriaInfo.setId(jobId % 1000);
		gloriaInfo.setHostName(decideHostName());
		gloriaInfo.setQueueName(deviceInfo.queueName);
		// Domain and credentials are copied only for protocol 1.
		if (DeviceInfo.SMB == deviceInfo.printProtocol) {
			gloriaInfo.setDomainName(deviceInfo.domainName);
			gloriaInfo.setUserName(deviceInfo.userName);
			gloriaInfo.setUserPassword(deviceInfo.userPassword);
		}
		gloriaInfo.setPrintProtocol(deviceInfo.printProtocol);
		gloriaInfo.setPdfDirect(deviceInfo.getPdl(true));
		jobId++;
	}

	protected final static String IPADDRESS = "((?:(?:25[0-5]|2[0-4]\\d|[01]?\\d?\\d)\\.){3}"
			+ "(?:25[0-5]|2[0-4]\\d|[01]?\\d?\\d))";

	/**
	 * Acquire IP Address from an IP Address or host name.
	 * 
	 * @param strIpAdd
	 *            String
	 * @return IP Address, or an empty string if the host is unknown
	 */
	protected String getAddressIp(String strIpAdd) {
		logger.trace("getAddressIp(String) - start");
		String ipAddr = strIpAdd;

		Pattern p = Pattern.compile(IPADDRESS);

		// IPAddressMatch
		Matcher matcher = p.matcher(strIpAdd);

		// Return match result.
		if (matcher.matches()) {
			logger.trace("getAddressIp(String) - end");
			return ipAddr;
		}

		// Resolve the host name.
		try {
			Inet4Address address = null;
			for (InetAddress a : InetAddress.getAllByName(strIpAdd)) {
				if (a instanceof Inet4Address) {
					address = (Inet4Address) a;
					break;
				}
			}
			if (address == null) {
				throw new UnknownHostException(strIpAdd);
			}
			String s = address.getHostAddress();
			logger.trace("getAddressIp(String) - end");
			return s;
		} catch (UnknownHostException e) {
			logger.warn("getAddressIp(String)", e);
			logger.trace("getAddressIp(String) - end");
			return "";
		}
	}

	/**
	 * PDL converted and send.
	 * 
	 */
	protected void startConvertAndLprSend(int pdl, String[] files,
			String prnDirPath, String uuid, String privateDirPath,
			String workingDirPath, PdlInfo pdlInfo, GloriaInfo gloriaInfo) {

		String destId = prnDirPath + uuid;
		// finish conversion
		boolean isEndPage = false;

		for (int i = 0; i < files.length; i++) {
			boolean isStartPage = false;
			if (i == 0) {
				isStartPage = true;
			} else {
				isStartPage = false;
			}

			if (i == (files.length - 1)) {
				isEndPage = true;
			} else {
				isEndPage = false;
			}

			// Once isJobCancelDone is set, the remaining files are skipped, but endCancel still
			// runs at the last index.
			if (!isJobCancelDone) {
				if (FileUtil.getFileType(files[i]) == FileType.JPEG) {
					// jpg
					PdlConverter.convertAndLprSendForJpg(pdl, files[i],
							destId, privateDirPath, workingDirPath,
							pdlInfo, gloriaInfo, i, isStartPage, isEndPage);
				} else {
					Bitmap bmp = BmpUtil.decodeFileARGB8888(files[i]);
					// Files that cannot be decoded as a bitmap are skipped. The first and the last
					// file carry the start and the end of the job, so without one the job stops.
					if (bmp != null) {
						PdlConverter.convertAndLprSendForBmp(pdl, bmp,
								destId, privateDirPath, workingDirPath,
								pdlInfo, gloriaInfo, i, isStartPage, isEndPage);
					} else if (isStartPage || isEndPage) {
						stop(1);
						isJobCancelDone = true;
					}
				}
			}
			
			if (isEndPage) {
				endCancel();
			}
		}
	}
}
