/*
 * Finds printers on the local network by multicast DNS with JmDNS, collects the IPv4 addresses of
 * resolved services and, after a fixed wait, turns each address into device information.
 * discoverer starts the search and a one-shot timer. Resolution callbacks add addresses to infos
 * from their own threads. When the timer fires, it stops the search, reports the end of discovery
 * and runs analyse, which reports the results. isDiscovering and the lock on infos coordinate
 * these threads, so resolutions that finish after the timeout are ignored.
 */
package com.velralio.smartprint.discovery;

import android.text.TextUtils;

import com.velralio.smartprint.print.DeviceInfo;

import java.io.IOException;
import java.net.Inet4Address;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BonjourDiscoverer extends AbstractDiscoverer {

	private static final Logger logger = LoggerFactory.getLogger(BonjourDiscoverer.class);

    /**
     * Search window in milliseconds (15 seconds) before the timer stops discovery and starts
     * analysis.
     */
    private static final int SEARCH_TIMEOUT = 15000;

    /**
     * The one shared listener is registered for each of these four service types and removed from
     * each on timeout.
     */
    private static final String SDP_TYPE_515 = "_printer._tcp.local.";
    private static final String SDP_TYPE_631 = "_ipp._tcp.local.";
    private static final String SDP_TYPE_9100 = "_pdl-datastream._tcp.local.";
    // discoverer all tcp
    private static final String SDP_TYPE_tcp = "_tcp.local.";

    /** device discover service object */
    private JmDNS jmDNS = null;

    /**
     * Kept so the timeout task can unregister the same instance that discoverer registered.
     */
    private SdpServiceListener serviceListener;

    /** device info list */
    private ArrayList<DeviceInfo> infos = null;

	/**
	 * The list is created here and never reassigned, so it can serve as the lock for resolution
	 * threads and analyse.
	 */
	public BonjourDiscoverer(String ip) {
		super(ip);

        infos = new ArrayList<DeviceInfo>();
	}

    /** discovery timeout timer task */
    class SearchTimeoutTask extends TimerTask {

        @Override
        public void run() {
        	logger.trace("run() - start");

        	// The flag makes the timeout work run at most once and tells resolution threads to
        	// stop adding addresses.
        	if (isDiscovering == true) {

        		isDiscovering = false;

        		if (jmDNS != null) {
        			jmDNS.removeServiceListener(SDP_TYPE_515, serviceListener);
        			jmDNS.removeServiceListener(SDP_TYPE_631, serviceListener);
        			jmDNS.removeServiceListener(SDP_TYPE_9100, serviceListener);
        			jmDNS.removeServiceListener(SDP_TYPE_tcp, serviceListener);

                    // close is called in the try and again in finally, so a second attempt runs
                    // even after a failed first one. Each failure is only logged.
                    try {
                    	logger.info("JmDNS.close()");

                    	jmDNS.close();

                    	logger.info("JmDNS.close() success");
                    } catch (IOException e) {
                    	logger.warn("run()", e);
                    	e.printStackTrace();
                    } finally {
                        try {
                        	jmDNS.close();

                        	logger.info("JmDNS.close() finally success");
                        } catch (IOException e) {
                        	logger.warn("run()", e);
                        	e.printStackTrace();
                        }
                    }

                    jmDNS = null;

        		}

        		// notify discovered
        		notifyDiscovered(0);

        		// This runs on the timer's thread, so the listener callbacks from here and from
        		// notifyDiscovered(0) arrive off the main thread.
        		analyse();
        	}

        	logger.trace("run() - end");

        }

    }

    class SdpServiceListener implements ServiceListener {
		@Override
		public void serviceAdded(ServiceEvent event) {
			logger.trace("serviceAdded(ServiceEvent) - start");

			// Added and removed events are only logged. Addresses are collected only in
			// serviceResolved.
			if (isDiscovering == false) {
				logger.trace("serviceAdded(ServiceEvent) - end");
				return;
			}
			String name = event.getName();

			logger.info("name:" + name + "type:" + event.getType());
			logger.info("info:" + event.getInfo());

            logger.info("IP:" + event.getInfo().getInet4Address());

            logger.trace("serviceAdded(ServiceEvent) - end");
		}

		@Override
        public void serviceRemoved(ServiceEvent event) {
			logger.trace("serviceRemoved(ServiceEvent) - start");

			if (isDiscovering == false) {
            	logger.trace("serviceRemoved(ServiceEvent) - end");
				return;
			}

			String name = event.getName();

			logger.info("name:" + name + "type:" + event.getType());

			logger.trace("serviceRemoved(ServiceEvent) - end");
        }

        @Override
        public void serviceResolved(final ServiceEvent event) {
        	logger.trace("serviceResolved(ServiceEvent) - start");

        	// The work moves to a new thread so the JmDNS callback returns at once. The lock on
        	// infos orders it against other resolutions and against analyse.
        	new Thread(new Runnable() {

				@Override
				public void run() {
					logger.trace("$Runnable.run() - start");

	        		// parallel lock
					synchronized (infos) {

						// The flag is checked inside the lock, so once the timeout has cleared it,
						// no later address reaches the list that analyse reads.
						logger.info("synchronized (infos).");

						// already discovery
						if (isDiscovering == false) {

							logger.info("Bonjour search done, need not to resolve service info.");

							logger.trace("$Runnable.run() - end");
							return;
						}

						String name = event.getName();
						logger.info("name:" + name + "type:" + event.getType());

						ServiceInfo service = event.getInfo();

						// services without an IPv4 address are skipped
						Inet4Address address = service.getInet4Address();
						String ip = address != null ? address.getHostAddress() : null;
						if (!TextUtils.isEmpty(ip)) {

							boolean checked = false;
							for (DeviceInfo info : infos) {
								if (info.ip.equals(ip)) {
									checked = true;
									break;
								}
							}

							if (checked == false) {
								DeviceInfo deviceInfo = new DeviceInfo();
								deviceInfo.ip = ip;
								infos.add(deviceInfo);
							}
						}

					}

					logger.trace("$Runnable.run() - end");
				}
        	}).start();

            logger.trace("serviceResolved(ServiceEvent) - end");
        }
    }

	@Override
	public void discoverer() {
		logger.trace("discoverer() - start");

		try {
			// Set before JmDNS starts, so callbacks that arrive during setup are accepted.
			isDiscovering = true;

			// create JmDNS object
			jmDNS = JmDNS.create();
			logger.info("JmDNS.create() success");

            // create serviceListener
            serviceListener = new SdpServiceListener();

            // register serviceListener
			jmDNS.addServiceListener(SDP_TYPE_515, serviceListener);
			jmDNS.addServiceListener(SDP_TYPE_631, serviceListener);
			jmDNS.addServiceListener(SDP_TYPE_9100, serviceListener);
            jmDNS.addServiceListener(SDP_TYPE_tcp, serviceListener);

            // set timeout
            final Timer t = new Timer();
            // The Timer is cancelled after its single task, so its background thread does not stay
            // alive.
            t.schedule(new SearchTimeoutTask() {
                @Override
                public void run() {
                    try {
                        super.run();
                    } finally {
                        t.cancel();
                    }
                }
            }, SEARCH_TIMEOUT);

		} catch (IOException e) {
			logger.warn("discoverer()", e);
			e.printStackTrace();

            // The exception comes before the timer is scheduled, so analyse never runs and status
            // 1 is the only report.
            isDiscovering = false;

            // notify discovered with error
            notifyDiscovered(1);
		}

		logger.trace("discoverer() - end");
	}

	@Override
	public void cancel() {
	}

	@Override
	public void analyse() {
		logger.trace("analyse() - start");

        // Holding the lock for the whole analysis makes resolution threads wait until results are
        // reported.
        synchronized (infos) {

        	ArrayList<DeviceInfo> analysedInfos = new ArrayList<DeviceInfo>();

        	for (DeviceInfo info : infos) {
                // Each collected address goes through a DeviceInfoCreator, and null results are
                // left out of the report.
                DeviceInfoCreator.Builder builder = new DeviceInfoCreator.Builder(info.ip);
                DeviceInfoCreator creator = builder.build();
                DeviceInfo newInfo = creator.create();
                if (newInfo != null) {
                	analysedInfos.add(newInfo);
                }
        	}

            // notify analysed (0: found, 1: not found)
            if (analysedInfos.size() > 0) {
            	logger.info("found " + analysedInfos.size() + " mfp");
                // This discoverer passes an empty queue name in both outcomes.
                notifyAnalysed(0, analysedInfos, "");
            } else {
            	logger.error("not found");
                notifyAnalysed(1, null, "");
            }
        }

        logger.trace("analyse() - end");

	}

}
