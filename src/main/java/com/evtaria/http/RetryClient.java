package com.evtaria.http;

public class RetryClient extends HttpClient {

    private static int[] sFibonacci = new int[20];

    static {
        for (int i = 0; i < sFibonacci.length; i++) {
            sFibonacci[i] = (i < 2 ? i : sFibonacci[i - 2] + sFibonacci[i - 1]);
        }
    }

    private int mAttempts = 3;

    public RetryClient(String baseUrl) {
        this(baseUrl, new StreamReader((byte) 0) {});
    }

    private RetryClient(String baseUrl, StreamReader reader) {
        super(baseUrl, reader);
    }

    public final void get(String url, RequestParams params, ResponseCallback callback) {

        GetRequest request = new GetRequest(url, params);
        execute(request, callback);
    }

    public final void post(String url, RequestParams params, ResponseCallback callback) {
        HttpRequest request = new DefaultHttpRequest(url, params);
        execute(request, callback);
    }

    public final void postRaw(String url, String contentType, byte[] data, ResponseCallback callback) {
        HttpRequest request = new DefaultHttpRequest(url, contentType, data);
        execute(request, callback);
    }

    public final void getRaw(String url, String contentType, ResponseCallback callback) {
        GetRequest request = new GetRequest(url, contentType);
        execute(request, callback);
    }

    private void execute(HttpRequest request, ResponseCallback callback) {
        HttpRequestSubmitter submitter = new HttpRequestTask(this, callback);
        submitter.submit(request);
    }

    public final HttpResponse send(HttpRequest request) throws ResponseException {

        long startTime = System.currentTimeMillis();

        for (int i = 0; i < mAttempts; i++) {

            try {
                // Connect timeout grows along the Fibonacci sequence with each attempt
                setConnectTimeout(1000 * sFibonacci[i + 2]);

                startTime = System.currentTimeMillis();
                HttpResponse response = doRequest(request.getUrl(),
                                                  request.getMethod(),
                                                  request.getContentType(),
                                                  request.getBody());

                if (response == null) {
                    continue;
                }

                return response;

            } catch (ResponseException e) {

                // Check if timeout has occured
                if (isTimedOut(startTime) && i < mAttempts - 1) {
                    continue;
                }

                HttpResponse response = e.getResponse();
                boolean hasStatus = (response != null && response.getStatusCode() > 0);
                if (hasStatus && i < mAttempts - 1) {
                    try {
                        Thread.sleep(connectTimeout);
                    } catch (InterruptedException e1) {
                        throw e;
                    }
                    continue;
                }

                throw e;

            }
        }

        return null;
    }

    public final void resetAttempts() {
        mAttempts = 3;
    }
    
    
    
}
