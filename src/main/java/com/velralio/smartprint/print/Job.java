/*
 * Lifecycle contract of a print job, from start to its ending calls.
 */
package com.velralio.smartprint.print;

public interface Job {

	void start();

	void stop(int reason);
    
    void progress(int page);
    
    void cancel();
    
    void finish();
    
    void endCancel();

}
