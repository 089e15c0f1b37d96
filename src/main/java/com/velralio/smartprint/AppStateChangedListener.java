package com.velralio.smartprint;

/**
 * Receives transitions between the two AppState values, old and new.
 */
public interface AppStateChangedListener {
    /**
     * アプリケーションの状態が変更されたときに呼び出されます。
     * 
     * @param oldState
     * @param newState
     */
    void onStateChanged(AppState oldState, AppState newState);
}
