/*
 * Plain holder for where and how a job is sent to a print server, with one getter and one setter
 * per field and no checks, so any value set is returned unchanged.
 */
package com.velralio.smartprint.print;

/**
 * Print server (Gloria) destination of a job: address, LPR job id and queue, SMB share and
 * credentials, protocol (0 LPR, 1 SMB) and the PDL from DeviceInfo.getPdl(true) (2 = PDF direct).
 */
public class GloriaInfo {
	/**
	 * Server address kept as the string it was set to; nothing here checks its format.
	 */
	private String ip;
	private int id;
	private String hostName;
	private String queueName;
	private String domainName;
	private String userName;
	private String userPassword;
	/**
	 * Read as the int code the class comment lists; a value outside those codes is stored without
	 * complaint.
	 */
	private int printProtocol;
	private int pdfDirect;

	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getHostName() {
		return hostName;
	}
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	public String getQueueName() {
		return queueName;
	}
	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}
	public String getDomainName() {
		return domainName;
	}
	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getUserPassword() {
		return userPassword;
	}
	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}
	public int getPrintProtocol() {
		return printProtocol;
	}
	public void setPrintProtocol(int printProtocol) {
		this.printProtocol = printProtocol;
	}
	public int getPdfDirect() {
		return pdfDirect;
	}
	public void setPdfDirect(int pdfDirect) {
		this.pdfDirect = pdfDirect;
	}
}
