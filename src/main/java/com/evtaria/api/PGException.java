/*
 * Runtime exception carrying an EvtaRia error code and a message, where getMessage replaces the
 * stored text with a fixed description for each recognized code. The code defaults to 0, which
 * matches no case, so the one-argument constructor's message is returned as given.
 */
package com.evtaria.api;

public class PGException extends RuntimeException {
    /**
     * Holds the constructor's text until getMessage overwrites it for a recognized code; super()
     * is called without a message, so this field, not Throwable's own detail message, backs
     * getMessage.
     */
    private String message = "";
    private int errorCode = 0;

    /**
     * Exception for the EvtaRia errors.
     *
     * @param message
     *            message specifying the exception
     */
    public PGException(final String message) {
        super();
        this.message = message;
        this.errorCode = 0;
    }

    /**
     * Exception for the EvtaRia errors.
     *
     * @param message
     *            string message specifying the exception
     * @param errorCode
     *            integer value specifying the specific error.
     */
    public PGException(final String message, final int errorCode) {
        super();
        this.message = message;
        this.errorCode = errorCode;
    }

    /**
     * Returns the error code.
     *
     * @return integer value specifying the exception.
     */
    public int getErrorCode() {
        return errorCode;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Throwable#getMessage()
     */
    @Override
    public String getMessage() {
        // Each call writes the mapped text into the message field and returns it, so for a known
        // code the constructor's message is lost; for example, new PGException("x",
        // 1403).getMessage() returns "Invalid username or password", while code 1500 or 0 falls to
        // default and returns "x".
        switch (this.errorCode) {
            case 1400:
                this.message = "Invalid Data";
                break;
            case 1404:
                this.message = "Invalid API Token (1404)";
                break;
            case 1440:
                this.message = "Invalid inference";
                break;
            case 1420:
                this.message = "Invalid email";
                break;
            case 1416:
                this.message = "You have not verified your Email address. Please check your Inbox or Spam folder and follow instructions";
                break;
            case 1311:
                this.message = "User already exists";
                break;
            case 1415:
                this.message = "Username not found.";
                break;
            case 1402:
                this.message = "Invalid Access Token";
                break;
            case 1405:
                this.message = "Invalid API token (1405)";
                break;
            case 1407:
                this.message = "Client Disabled";
                break;
            case 1310:
                this.message = "Invalid User and Application Mapping";
                break;
            case 1430:
                this.message = "Invalid event type";
                break;
            case 1435:
                this.message = "Invalid event data";
                break;
            case 1406:
                this.message = "Token Already validated";
                break;
            case 1403:
                this.message = "Invalid username or password";
                break;
            case 1312:
                this.message = "Unable to send Email Confirmation.";
                break;
            case 1413:
                this.message = "Invalid Old Password";
                break;
            // Unrecognized codes leave the field untouched, including a null message passed to
            // either constructor.
            default:
                break;
        }
        return this.message;
    }
}
