package com.evtaria.http;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    /**
     * A URL without a scheme must surface as ResponseException, with the IllegalArgumentException
     * kept as its cause.
     */
    @Test
    public void aMalformedUrlFailsWithItsOwnError() {
        ResponseException e = assertThrows(ResponseException.class,
                () -> new RetryClient("").send(new DefaultHttpRequest("no-scheme/personalagent", new RequestParams())));
        assertTrue(e.getCause() instanceof IllegalArgumentException);
    }
}
