package com.velralio.smartprint.print;

/**
 * Implemented by jobs that report the smart device's local port.
 */
public interface IControllerEasyJob {

	/**
	 * 
	 * Local port of the smart device.
	 * 
	 * @return the local port
	 */
	int getLocalPort();
}
