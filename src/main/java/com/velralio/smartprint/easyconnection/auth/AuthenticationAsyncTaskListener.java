package com.velralio.smartprint.easyconnection.auth;

public interface AuthenticationAsyncTaskListener {

    /**
     * invoked when the async authentication task finished
     * @param result if the result is true, the user is authenticated and vice-versa
     */
    void onAuthenticationResult(boolean result, String ipAddress);

}
