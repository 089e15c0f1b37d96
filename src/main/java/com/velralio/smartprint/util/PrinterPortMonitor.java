/*
 * Watches the system netstat output on a background thread every 500 ms until no connection to the
 * given host on port 9100 shows a state other than TIME_WAIT. It then posts timeWait to a Handler
 * created in start, so the callback runs on the thread that called start. cancel interrupts the
 * polling thread, which then returns without calling back.
 */
package com.velralio.smartprint.util;

import android.os.Handler;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrinterPortMonitor {

    public interface StatusHandler {
        void timeWait();
    }

    private static final Logger logger = LoggerFactory.getLogger(PrinterPortMonitor.class);
    /**
     * Milliseconds to sleep between netstat runs.
     */
    private static final int TIME_PERIOD = 500;
    private static final String STATUS_TIMEWAIT = "TIME_WAIT";
    private static final String PRINTER_PORT = "9100";
    private static final String COMMAND_NETSTAT = "netstat";

    private String mHost;
    private ExecutorService mExecutor;

    public PrinterPortMonitor(String host) throws IllegalArgumentException {
        if (TextUtils.isEmpty(host)) {
            throw new IllegalArgumentException("arguments is invalid");
        }
        mHost = host;
    }

    public void start(StatusHandler statusHandler) throws IllegalArgumentException {
        if (statusHandler == null) {
            throw new IllegalArgumentException("arguments is invalid");
        }
        // Created on the calling thread so that timeWait runs there. The no-argument Handler
        // constructor needs that thread to have a Looper.
        final Handler handler = new Handler();
        mExecutor = Executors.newSingleThreadExecutor();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The loop ends only when a check succeeds or the sleep is interrupted. A netstat
                // failure yields an empty list, which counts as success on the next check.
                while (true) {
                    if (isStatusTimeWait()) {
                        break;
                    } else {
                        try {
                            Thread.sleep(TIME_PERIOD);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                }
                postStatus(handler, statusHandler);
            }
        });
        // shutdown lets the queued task run to its end while refusing new tasks, so isTerminated
        // turns true once the loop finishes, which cancel checks.
        mExecutor.shutdown();
    }

    /**
     * Does nothing before start or once the polling has ended. shutdownNow interrupts the polling
     * thread.
     */
    public void cancel() {
        if (mExecutor != null && !mExecutor.isTerminated()) {
            mExecutor.shutdownNow();
        }
    }

    /**
     * True unless some line for this host and port 9100 has a status that is not a prefix of
     * "TIME_WAIT", so "TIME" also counts as waiting. Lines that Property could not parse keep a
     * null host and never match.
     */
    private boolean isStatusTimeWait() {
        ArrayList<String> statusList = getStatusList();
        for (String status : statusList) {
            PrinterPortMonitor.Property property = new PrinterPortMonitor.Property(status);
            if (mHost.equals(property.mHost) && PRINTER_PORT.equals(property.mPort)) {
                if (!STATUS_TIMEWAIT.startsWith(property.mStatus)) {
                    logger.info("MFP status contains " + property.mStatus);
                    return false;
                }
            }
        }
        logger.info("MFP status became " + STATUS_TIMEWAIT);
        return true;
    }

    private ArrayList<String> getStatusList() {
        ArrayList<String> statusList = new ArrayList<>();
        try {
            String commands[] = new String[1];
            commands[0] = COMMAND_NETSTAT;
            // Runs netstat with no arguments and reads its output line by line to the end. The
            // process is destroyed in the finally block even when reading fails.
            Process process = Runtime.getRuntime().exec(commands);
            InputStream is = process.getInputStream();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
                String line;
                while ((line = br.readLine()) != null) {
                    statusList.add(line);
                }
            } finally {
                process.destroy();
            }
        } catch (IOException e) {
            logger.warn("getStatusList warn", e);
        }
        return statusList;
    }

    private void postStatus(Handler handler, final StatusHandler statusHandler) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                statusHandler.timeWait();
            }
        });
    }

    private static class Property {
        private String mHost;
        private String mPort;
        private String mStatus;

        private Property(String lineStatus) {
            parseStatus(lineStatus);
        }

        private void parseStatus(String lineStatus) {
            String lineStrs[] = lineStatus.split(" ");
            int targetIndex = lineStrs.length - 2;
            int statusIndex = lineStrs.length - 1;
            if (targetIndex < 0) {
                return;
            }
            // Splits on ":" and takes the last two parts, so a token without a colon leaves all
            // fields null.
            String targetStrs[] = lineStrs[targetIndex].split(":");
            int portIndex = targetStrs.length - 1;
            int hostIndex = targetStrs.length - 2;
            if (hostIndex < 0) {
                return;
            }
            mHost = targetStrs[hostIndex];
            mPort = targetStrs[portIndex];
            mStatus = lineStrs[statusIndex];
        }

    }
}
