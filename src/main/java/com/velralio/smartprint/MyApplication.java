package com.velralio.smartprint;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.velralio.mobilesdk.DeviceInfo;
import com.velralio.smartprint.log.LogManager;
import com.velralio.smartprint.service.BackgroundService;

import java.util.ArrayList;
import java.util.List;

import org.acra.annotation.ReportsCrashes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application: sets up logging and crash reports, keeps the foreground/background state and
 * the device info handed between the easy-connection screens.
 */
@ReportsCrashes(formKey = "")
public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks {
    private static final Logger logger = LoggerFactory.getLogger(MyApplication.class);

    private static MyApplication instance;

    private final List<AppStateChangedListener> listeners = new ArrayList<AppStateChangedListener>();
    private AppState appState = AppState.BACK_GROUND;
    private DeviceInfo deviceInfo;

    public MyApplication() {
        instance = this;
    }

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogManager.configure(this);
        registerActivityLifecycleCallbacks(this);
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public synchronized void addAppStateChangedListener(AppStateChangedListener listener) {
        listeners.add(listener);
    }

    /**
     * Keeps the new state; on a change tells every listener. activity is the screen that caused
     * it, null when none did.
     */
    public void setAppState(AppState newState, Activity activity) {
        AppState oldState;
        List<AppStateChangedListener> targets;
        synchronized (this) {
            oldState = appState;
            if (oldState == newState) {
                return;
            }
            appState = newState;
            targets = new ArrayList<AppStateChangedListener>(listeners);
        }
        logger.info("setAppState() " + oldState + " -> " + newState + " by " + activity);
        for (AppStateChangedListener l : targets) {
            l.onStateChanged(oldState, newState);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The service marks the app as in the background on screen-off and then stops, so it is
        // started again each time the app comes back to the front.
        if (appState != AppState.FORE_GROUND) {
            setAppState(AppState.FORE_GROUND, activity);
            startService(new Intent(this, BackgroundService.class));
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
