/*
 * Shared base for printer discoverers. A static factory picks the concrete class by a numeric
 * policy, and subclasses report progress through the notify methods, which forward to a
 * DeviceManager.DiscoveryListener when one is set. Subclasses keep isDiscovering current and can
 * turn a host name into an IPv4 address with getAddressIp. Only the five-argument constructor
 * fills the queue, domain and credential fields.
 */
package com.velralio.smartprint.discovery;

import com.velralio.smartprint.print.DeviceInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDiscoverer implements Discoverer {

	private static final Logger logger = LoggerFactory.getLogger(AbstractDiscoverer.class);

	/* discovery listener */
	protected DeviceManager.DiscoveryListener mListener;

	/* device ip */
	protected String ip = null;

	/* queue */
	protected String queueName = null;
	/**
	 * These stay null when the one-argument constructor is used.
	 */
	protected String domainName = null;
	protected String userName = null;
	protected String userPassword = null;

    /** device discoverer state */
    protected boolean isDiscovering = false;

    private static final String IPADDRESS =
            "((?:(?:25[0-5]|2[0-4]\\d|[01]?\\d?\\d)\\.){3}"
            + "(?:25[0-5]|2[0-4]\\d|[01]?\\d?\\d))";

	public AbstractDiscoverer(String ip) {
		this.ip = ip;
	}

	public AbstractDiscoverer(String ip, String queueName, String domainName, String userName, String userPassword){
		this.ip = ip;
		this.queueName = queueName;
		this.domainName = domainName;
		this.userName = userName;
		this.userPassword = userPassword;
	}

	/** discoverer object factory (1: direct, 2: Bonjour, 3: direct server) */
	public static Discoverer createDiscoverer(int policy, String ip) {
		logger.trace("createDiscoverer(int, String) - start");

		Discoverer ret = null;
		// Any policy other than 1, 2 or 3 gives null, so callers must check the result.
		if (policy == 2) {
			ret = new BonjourDiscoverer(ip);
		} else if (policy == 1) {
			ret = new DirectDiscoverer(ip);
		} else if (policy == 3){
		    ret = new DirectServerDiscoverer(ip);
		}
		logger.trace("createDiscoverer(int, String) - end");

		return ret;
	}

	/**
	 * Same choice as above, but only the direct server discoverer receives the queue and
	 * credential values; the others get only the address.
	 */
	public static Discoverer createDiscoverer(int policy, String ip, String queueName, String domainName, String userName, String userPassword) {
		logger.trace("createDiscoverer(int, String) - start");

		Discoverer ret = null;
		if (policy == 2) {
			ret = new BonjourDiscoverer(ip);
		} else if (policy == 1) {
			ret = new DirectDiscoverer(ip);
		} else if (policy == 3){
            ret = new DirectServerDiscoverer(ip, queueName, domainName, userName, userPassword);
        }

		logger.trace("createDiscoverer(int, String) - end");
		return ret;
	}

    /**
     * Returns a literal IPv4 address unchanged. Otherwise it resolves the name and returns the
     * first IPv4 result as text, or null if the lookup fails or finds only non-IPv4 addresses.
     */
    protected String getAddressIp(String hostname) {
        logger.trace("getAddressIp(String) - start");

        Pattern p = Pattern.compile(IPADDRESS);
        Matcher m = p.matcher(hostname);
        if (m.matches()) {
        	// got an IP address

            logger.trace("getAddressIp(String) - end");
        } else {
        	// got an Hostname
            try {
                Inet4Address inet4Address = null;
                for (InetAddress address : InetAddress.getAllByName(hostname)) {
                    if (address instanceof Inet4Address) {
                        inet4Address = (Inet4Address) address;
                        break;
                    }
                }
                // Throwing here sends the no-IPv4 case to the same warning and null return as a
                // failed lookup.
                if (inet4Address == null) {
                    throw new UnknownHostException(hostname);
                }
                String returnString = inet4Address.getHostAddress();

                logger.trace("getAddressIp(String) - end");

                return returnString;
            } catch (UnknownHostException e) {
                logger.warn("getAddressIp(String)", e);
            }

            logger.trace("getAddressIp(String) - end");
            return null;
        }
        return hostname;
    }

    @Override
    public boolean isDiscovering() {
        return this.isDiscovering;
    }

    @Override
    public void setDiscoveryListener(DeviceManager.DiscoveryListener listener){
    	mListener = listener;
    }

    /**
     * Without a listener, these notifications are dropped silently.
     */
    public void notifyDiscovered(int status) {
    	logger.trace("notifyDiscovered(int) - start");

        if (mListener != null) {
        	mListener.onDiscovered(status);
        }

        logger.trace("notifyDiscovered(int) - end");
    }

    /**
     * BonjourDiscoverer passes status 0 with a non-empty list, or status 1 with null.
     */
    public void notifyAnalysed(int status, ArrayList<DeviceInfo> deviceInfos, String queuename) {
    	logger.trace("notifyAnalysed(int, ArrayList<DeviceInfo>, String) - start");

    	if (mListener != null) {
        	mListener.onAnalysed(status, deviceInfos, queuename);
        }

    	logger.trace("notifyAnalysed(int, ArrayList<DeviceInfo>, String) - end");
    }

    public void notifyCancelled() {
    	logger.trace("notifyCancelled() - start");

        if (mListener != null) {
        	mListener.onCancelled();
        }

        logger.trace("notifyCancelled() - end");
    }

}
