package com.evtaria.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class RequestParamsTest {

    /**
     * "a b&c" encodes as a+b%26c and "p=1+" as p%3D1%2B. The null pa_id is dropped together with
     * its separator. The body of a DefaultHttpRequest must be the same text.
     */
    @Test
    public void formEncodesInOrderAndLeavesOutNull() {
        RequestParams params = new RequestParams().add("username", "a b&c").add("pa_id", null).add("password", "p=1+");

        assertEquals("username=a+b%26c&password=p%3D1%2B", params.encode());
        assertEquals("username=a+b%26c&password=p%3D1%2B", new String(new DefaultHttpRequest("http://h/x", params).getBody()));
    }

    /**
     * The space becomes + in the query, and a GET request has no body.
     */
    @Test
    public void getRequestCarriesTheParamsInItsQuery() {
        GetRequest request = new GetRequest("http://h/settings", new RequestParams().add("access_token", "t 1"));

        assertEquals("http://h/settings?access_token=t+1", request.getUrl());
        assertEquals(HttpMethod.GET, request.getMethod());
        assertNull(request.getBody());
    }
}
