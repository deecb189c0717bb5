/*
 * Pairs an underlying exception, kept as the cause, with the HttpResponse that getResponse
 * returns.
 */
package com.evtaria.http;

public final class ResponseException extends Exception {

    private HttpResponse response;
    
    public ResponseException(Exception e, HttpResponse response) {
        super(e);
        this.response = response;
    }
    
    public final HttpResponse getResponse() {
        return response;
    }
}
