/*
 * Whether the application is in the foreground or the background.
 */
package com.velralio.smartprint;

public enum AppState {
    FORE_GROUND, BACK_GROUND;
}
