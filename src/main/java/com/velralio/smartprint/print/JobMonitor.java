/*
 * Callbacks that receive job lifecycle events, each keyed by the job's id.
 */
package com.velralio.smartprint.print;

public interface JobMonitor {

    void jobStarted(long jobId);

    void jobProgress(long jobId, int page);

    void jobStopped(long jobId, int reason);

    void jobFinished(long jobId);
    
    void jobCancelEnd(long jobId);
}
