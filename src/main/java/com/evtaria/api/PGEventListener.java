package com.evtaria.api;

/**
 * Callbacks for the Facebook sign-in flow and for sign-out.
 */
public interface PGEventListener {
    /**
     * An event that is fired when facebook authentication is successful
     */
    void onFacebookAuthenticationSuccess();

    /**
     * An event that is fired when facebook authentication is failed with an
     * exception
     *
     * @param pgException
     *            exception information regarding authentication failure
     */
    void onFacebookAuthenticationFailure(PGException pgException);

    /**
     * An event which is fired when facebook authentication is canceled
     */
    void onFacebookAuthenticationCancel();

    /**
     * An event which is fired when facebook is signed out
     */
    void onFacebookSignOut();
}
