package com.evtaria.http;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.evtaria.api.PGAgent;
import com.evtaria.api.PGEventListener;
import com.evtaria.api.PGException;
import com.evtaria.sensor.service.SensorPrefs;
import com.evtaria.util.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.NoHttpResponseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static entry point for the server calls. Both clients get an empty base URL, so every URL from
 * SensorPrefs.buildUrl is sent as built.
 */
public final class RestClient {

    /**
     * Each client is created on first use and then reused by every later call.
     */
    private static RetryClient asyncClient;
    private static RetryClient syncClient;

    /**
     * Both stay null until setPaIdentity runs. RequestParams then leaves pa_id and pa_type out,
     * and optOut puts "null" into its path.
     */
    private static String paId;
    private static String paType;

    private RestClient() {
    }

    /**
     * Add personal agent identification parameters. The parameter definitions are as follows:
     * <dl>
     * <dt>pa_id</dt>
     * <dd>Identifier of the personal agent making the call</dd>
     * <dt>pa_type</dt>
     * <dd>Type of the device making the call</dd>
     * </dl>
     * 
     * @param paId
     *            - identifies the device
     * @param paType
     *            - identifies the device type
     */
    public static void setPaIdentity(String paId, String paType) {
        System.out.println("Devic ID: " + paId);
        RestClient.paType = paType;
        RestClient.paId = paId;
    }

    /**
     * Takes the device ID and the server address that every request's URL is built from.
     *
     * @param deviceId
     *            - identifies the device
     * @param serverUrl
     *            - the server address, for example http://host:port
     */
    public static void configure(String deviceId, String serverUrl) {
        setPaIdentity(deviceId, "android");
        // Must run before any call that reads paId or paType.
        SensorPrefs.serverUrl = serverUrl;
    }

    private static RetryClient getAsyncClient() {
        if (asyncClient == null) {
            asyncClient = new RetryClient("");
            asyncClient.resetAttempts();
        }
        return asyncClient;
    }

    private static RetryClient getSyncClient() throws PGException {
        if (syncClient == null) {
            syncClient = new RetryClient("");
            syncClient.setConnectTimeout(2000);
        }
        return syncClient;
    }

    /**
     * Turns a response into JSON. A null response raises NoHttpResponseException, which is an
     * IOException. A status of 400 or above always throws: PGException when the body has an error
     * field, IOException otherwise. A success body that is empty, or that is neither an object nor
     * an array, gives an empty object.
     */
    private static JSONObject parseResponse(HttpResponse httpResponse) throws PGException, IOException {

        try {
            if (httpResponse == null)
                throw new NoHttpResponseException("No response from server");

            String response = httpResponse.getBodyText();

            // Error checking
            if (httpResponse.getStatusCode() >= 400) {
                if (response == null)
                    throw new IOException("Server Error");
                else {
                    // A non-JSON error body throws JSONException, which is turned into IOException
                    // below.
                    JSONObject json = new JSONObject(response);
                    if (json.has("error") && json.has("code")) {
                        Logger.INSTANCE.debug("BOO", json.toString());
                        // A non-numeric code throws NumberFormatException, which is not caught in
                        // this method.
                        Integer error = Integer.parseInt(json.optString("code"));
                        // reRegister runs before the PGException is thrown, so it happens even if
                        // the caller ignores the error.
                        if (error == 1402) {
                            Logger.INSTANCE.warn("RESTClient", "Invalid access token...");
                            PGAgent.reRegister();
                        }
                        throw new PGException(json.optString("error"), error);
                    } else if (json.has("error")) {
                        Logger.INSTANCE.debug("BOO", json.toString());
                        Integer error = Integer.parseInt(json.optString("error"));
                        if (error == 1402) {
                            Logger.INSTANCE.warn("RESTClient", "Invalid access token...");
                            PGAgent.reRegister();
                        }
                        throw new PGException(json.optString("error_description"), error);
                    } else {
                        throw new IOException("Server Error");
                    }
                }
            }

            if (response == null || response.length() == 0)
                return new JSONObject();

            if (response.trim().startsWith("{"))
                return new JSONObject(response);
            else if (response.trim().startsWith("[")) {
                // A top-level array is wrapped under the key "array". For example "[1,2]" becomes
                // {"array":[1,2]}. org.json accepts the unquoted key.
                return new JSONObject("{array: " + response + "}");
            }

            return new JSONObject();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /* AUTHENTICATION WORKFLOWS */

    /**
     * Sends a request to register a new device with the personalization server.
     * 
     * @param basicAuth
     *            - the credentials in the form client_id:client_secret
     * @param username
     *            - the username
     * @param password
     *            - the password
     * @param listener
     *            - the callback listener
     */
    public static void registerUserAsync(String basicAuth, String username, String password,
                                         JsonCallback listener) {

        // Split basicAuth into client_id:client_secret
        //
        Pair<String, String> credentials = parseCredentials(basicAuth);

        // Unlike the login calls, no grant_type is sent.
        RequestParams params = new RequestParams().add("client_id", credentials.first)
                .add("client_secret", credentials.second).add("pa_id", paId).add("pa_type", paType)
                .add("username", username).add("password", password);

        String url = SensorPrefs.buildUrl("/personalagent");
        getAsyncClient().post(url, params, listener);
    }

    /**
     * Sends a login request to the personalization server and returns the access token to be used for subsequent api
     * calls.
     * 
     * @param basicAuth
     *            - the credentials in the form client_id:client_secret
     * @param username
     *            - the username
     * @param password
     *            - the password
     * @throws IOException
     *             - For any http error
     * @throws PGException
     *             - For any api error
     */
    public static String login(String basicAuth, String username, String password) throws PGException,
            IOException {

        // Split auth into client_id:client_secret
        //
        Pair<String, String> credentials = parseCredentials(basicAuth);

        RequestParams params = new RequestParams().add("client_id", credentials.first)
                .add("client_secret", credentials.second).add("pa_id", paId).add("pa_type", paType)
                .add("username", username).add("password", password).add("grant_type", "password");

        String url = SensorPrefs.buildUrl("/userlogin");
        // Blocks the calling thread, so on Android it must not run on the main thread. optString
        // gives "" when the body has no access_token.
        JSONObject response = parseResponse(getSyncClient().sendRequest(url, params));
        return response.optString("access_token");
    }

    /**
     * Sends a login request to the personalization server and returns the unparsed response.
     * 
     * @param auth
     *            - the credentials in the form client_id:client_secret
     * @return - HttpResponse
     * @param username
     *            - the username
     * @param password
     *            - the password
     * @throws IOException
     *             - For any http error
     * @throws PGException
     *             - For any api error
     */
    public static HttpResponse loginRaw(String auth, String username, String password) throws PGException,
            IOException {

        // Split auth into client_id:client_secret
        //
        Pair<String, String> credentials = parseCredentials(auth);

        RequestParams params = new RequestParams().add("client_id", credentials.first)
                .add("client_secret", credentials.second).add("pa_id", paId).add("pa_type", paType)
                .add("username", username).add("password", password).add("grant_type", "password");

        String url = SensorPrefs.buildUrl("/userlogin");
        // The status is not checked. The result can be null, because dispatch catches errors
        // instead of throwing.
        return getSyncClient().sendRequest(url, params);
    }

    /**
     * Sends a request to register a new device with the personalization server.
     * 
     * @param basicAuth
     *            - the credentials in the form client_id:client_secret
     * @param username
     *            - the username
     * @param password
     *            - the password
     */
    public static void registerUser(String basicAuth, String username, String password) {

        // Split basicAuth into client_id:client_secret
        //
        Pair<String, String> credentials = parseCredentials(basicAuth);

        RequestParams params = new RequestParams().add("client_id", credentials.first)
                .add("client_secret", credentials.second).add("pa_id", paId).add("pa_type", paType)
                .add("username", username).add("password", password);

        String url = SensorPrefs.buildUrl("/personalagent");
        // The response is neither returned nor checked.
        getSyncClient().sendRequest(url, params);
    }

    /**
     * Sends an asynchronous login request to the personalization server.
     * 
     * @param basicAuth
     *            - the credentials in the form client_id:client_secret
     * @param username
     *            - the username
     * @param password
     *            - the password
     */
    public static void loginAsync(String basicAuth, String username, String password, JsonCallback listener) {

        // Split basicAuth into client_id:client_secret
        //
        Pair<String, String> credentials = parseCredentials(basicAuth);

        RequestParams params = new RequestParams().add("client_id", credentials.first)
                .add("client_secret", credentials.second).add("pa_id", paId).add("pa_type", paType)
                .add("username", username).add("password", password).add("grant_type", "password");

        String url = SensorPrefs.buildUrl("/userlogin");
        getAsyncClient().post(url, params, listener);
    }

    /* EVENT WORKFLOWS */

    /**
     * Sends a request to submit a list of events to the personalization server associated with the probided access
     * token.
     * 
     * @param accessToken
     *            - The user access token
     * @param jsonArray
     *            - The events
     * @param listener
     *            - The callback listener
     */
    public static void sendEvents(String accessToken, JSONArray jsonArray, JsonCallback listener) {

        // A null array sends an empty body, not "[]".
        byte[] data = jsonArray == null ? new byte[0] : jsonArray.toString().getBytes();
        // The token is appended without URL encoding, so it must not contain characters reserved
        // in a query.
        String url = SensorPrefs.buildUrl("/events?access_token=" + accessToken);
        getAsyncClient().postRaw(url, "application/json", data, listener);
    }

    /**
     * Sends a request to submit a list of events to the personalization server associated with the probided access
     * token
     * 
     * @param accessToken
     *            - The user access token
     * @param events
     *            - The events as a json array string
     * @throws IOException
     *             - For any http error
     * @throws PGException
     *             - For any api error
     */
    public static void sendEventsBlocking(String accessToken, String events) throws PGException, IOException {

        // A null events string sends an empty body.
        byte[] data = events == null ? new byte[0] : events.getBytes();
        String url = SensorPrefs.buildUrl("/events?access_token=" + accessToken);

        HttpRequest request = new DefaultHttpRequest(url, "application/json", data);
        // Throws for a null response or a status of 400 or above. The parsed body itself is
        // discarded.
        parseResponse(getSyncClient().dispatch(request));
    }

    /* OPTOUT WORKFLOWS */

    /**
     * Sends a request to opt out a device from the personalization server so that it is no longer a collection present.
     * 
     * @param listener
     *            - The response handler
     */
    public static void optOut(ResponseCallback listener) {

        // paId goes into the path unencoded.
        String url = SensorPrefs.buildUrl("/optout/" + paId);

        getAsyncClient().get(url, null, listener);
    }

    /* FACEBOOK WORKFLOWS */

    /**
     * Sends a request to the personalization server to turn on the facebook sensor.
     * 
     * @param accessToken
     *            - the access token
     * @param mContext
     *            - the application Context
     * @param state
     *            - the requested state
     * @param listener
     *            - the event listener
     */
    public static void syncFacebookSensor(String accessToken, final Context mContext, boolean state,
                                          final PGEventListener listener) {

        JSONArray settings = new JSONArray();

        // Check support for the sensor on the platform before attempting to
        // include in post
        //

        if (SensorPrefs.isFbConnectAvailable(mContext)) {
            try {
                JSONObject setting = new JSONObject();
                setting.put("name", "facebook_sensor");
                setting.put("value", "on");
                settings.put(setting);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // When the platform lacks Facebook support, nothing is sent and the listener is never
        // called.
        if (settings.length() > 0) {
            try {
                JSONObject postParams = new JSONObject();
                postParams.put("operation", "save");
                postParams.put("data", settings);

                JSONArray params = new JSONArray();
                params.put(postParams);

                byte[] data = params.toString().getBytes();
                String path = "/settings?access_token=" + accessToken;

                String url = SensorPrefs.buildUrl(path);
                getAsyncClient().postRaw(url, "application/json", data,
                                         new SettingsCallback(listener, mContext, accessToken));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a request to the personalization server to return the current settings of the associated user.
     * 
     * @param accessToken
     *            - The user access token
     * @param listener
     *            - The callback listener
     */
    public static void fetchSettings(String accessToken, JsonCallback listener) {
        // Here the token goes through RequestParams, so it is URL-encoded, unlike in the POST
        // paths.
        RequestParams params = new RequestParams().add("access_token", accessToken);
        getAsyncClient().get(SensorPrefs.buildUrl("/settings"), params, listener);
    }

    /**
     * Sends a request to the personalization server to update the status of all the available sensors.
     * 
     * @param accessToken
     *            - The user access token
     * @param mContext
     *            - The application Context
     */
    public static void syncSensorSettings(final String accessToken, final Context mContext) {

        // With a null or empty token nothing is sent.
        if (TextUtils.isEmpty(accessToken))
            return;

        JSONArray settings = new JSONArray();

        // Check support for the sensor on the platform before attempting to
        // include in post
        //
        if (SensorPrefs.isLocationTrackingAvailable(mContext)) {
            try {
                JSONObject setting = new JSONObject();
                setting.put("name", "location_sensor");
                setting.put("value", SensorPrefs.isLocationTracking(mContext) ? "on" : "off");
                settings.put(setting);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (SensorPrefs.isAppScanningAvailable(mContext)) {
            try {
                JSONObject setting = new JSONObject();
                setting.put("name", "application_sensor");
                setting.put("value", SensorPrefs.isAppScanning(mContext) ? "on" : "off");
                settings.put(setting);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (SensorPrefs.isFbConnectAvailable(mContext)) {
            try {
                JSONObject setting = new JSONObject();
                setting.put("name", "facebook_sensor");
                setting.put("value", SensorPrefs.isFbEnabled(mContext) ? "on" : "off");
                settings.put(setting);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // With no supported sensor there is no request at all.
        if (settings.length() > 0) {
            try {
                JSONObject postParams = new JSONObject();
                postParams.put("operation", "save");
                postParams.put("data", settings);

                // The body is a one-element array, for example
                // [{"operation":"save","data":[{"name":"location_sensor","value":"on"}]}].
                JSONArray params = new JSONArray();
                params.put(postParams);

                byte[] data = params.toString().getBytes();
                String path = "/settings?access_token=" + accessToken;

                String url = SensorPrefs.buildUrl(path);
                // A plain JsonCallback only logs the outcome.
                getAsyncClient().postRaw(url, "application/json", data, new JsonCallback());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // DEVICE
    public static void sendDeviceInfo(final String accessToken, final String deviceInfo,
                                      final StringCallback listener) {

        Logger.INSTANCE.debug("RESTClient", "sending device info");
        String path = "/device?access_token=" + accessToken;

        String url = SensorPrefs.buildUrl(path);
        // deviceInfo must not be null. It is sent as the raw JSON body.
        getAsyncClient().postRaw(url, "application/json", deviceInfo.getBytes(), listener);

    }

    /**
     * Hands the body text to onSuccess without parsing it. Only error bodies are parsed as JSON.
     */
    public static class StringCallback extends ResponseCallback {

        @Override
        public void onResponse(HttpResponse response) {

            try {
                // A null response throws here, and the catch below hands that to onFailure.
                String httpResponse = response.getBodyText();

                if (response.getStatusCode() >= 400) {
                    if (httpResponse == null) {
                        throw new IOException("Server Error");
                    } else {
                        JSONObject jo = new JSONObject(httpResponse);
                        if (jo.has("error")) {
                            // Only the error and error_description form is read. Unlike
                            // parseResponse, a code field is not checked.
                            Integer error = Integer.parseInt(jo.optString("error"));
                            if (error == 1402) {
                                Logger.INSTANCE.warn("RESTClient", "Invalid access token...");
                                PGAgent.reRegister();
                            }
                            throw new PGException(jo.optString("error_description"), error);
                        } else {
                            throw new IOException("Server Error");
                        }
                    }
                } else {
                    // Any status below 400, 3xx included, counts as success.
                    onSuccess(httpResponse);
                }

            } catch (Exception e) {
                onFailure(e);
            }
        }

        @Override
        public final void onError(Exception e) {
            onFailure(e);
            Logger.INSTANCE.debug("RESTClient", "Error: " + e.getMessage());
        }

        public void onSuccess(String responseString) {
            Logger.INSTANCE.debug("RESTClient", "Success: " + responseString);
        }

        public void onFailure(Exception e) {
            Logger.INSTANCE.debug("RESTClient", "Fail: " + e.getMessage());
        }
    }

    /**
     * Facebook sign-in: on success the Facebook sensor is on and the listener, if any, is told.
     */
    public static class SettingsCallback extends JsonCallback {

        private final PGEventListener listener;
        private final Context context;

        SettingsCallback(PGEventListener listener, Context context, String accessToken) {
            this.listener = listener;
            this.context = context;
        }

        @Override
        public void onSuccess(JSONObject json) {
            // The preference is set before the listener is told, so the listener already sees the
            // sensor as on.
            SensorPrefs.setFbEnabled(context, true);
            if (listener != null) {
                listener.onFacebookAuthenticationSuccess();
            }
        }

        @Override
        public void onFailure(Exception e) {
            if (listener != null) {
                // Errors that are not PGException are wrapped in a new PGException built from
                // their message.
                listener.onFacebookAuthenticationFailure(
                        e instanceof PGException ? (PGException) e : new PGException(e.getMessage()));
            }
        }
    }

    /**
     * Uses parseResponse, so a status of 400 or above and unparsable bodies reach onFailure
     * instead of onSuccess. Subclasses override onSuccess and onFailure. onError is final.
     */
    public static class JsonCallback extends ResponseCallback {

        @Override
        public void onResponse(HttpResponse response) {
            try {
                onSuccess(parseResponse(response));
            } catch (Exception e) {
                onFailure(e);
            }
        }

        @Override
        public final void onError(Exception e) {
            onFailure(e);
            Logger.INSTANCE.debug("RESTClient", "Error: " + e.getMessage());
        }

        public void onSuccess(JSONObject json) {
            Logger.INSTANCE.debug("RESTClient", "Success: " + json.toString());
        }

        public void onFailure(Exception e) {
            Logger.INSTANCE.debug("RESTClient", "Fail: " + e.getMessage());
        }
    }

    /**
     * Splits at the first colon, so the secret may contain colons: "id:se:cret" gives ("id",
     * "se:cret"). With no colon the secret is "". basicAuth must not be null.
     */
    private static Pair<String, String> parseCredentials(String basicAuth) {

        // Split basicAuth into client_id:client_secret

        int separator = basicAuth.indexOf(':');

        return (separator >= 0)
                ? Pair.create(basicAuth.substring(0, separator), basicAuth.substring(separator + 1))
                : Pair.create(basicAuth, "");
    }

    public static void registerPartnerUser(String clientKey, String accessToken, String userIdPartner,
                                           String aaid, JsonCallback listener) {

        // The body looks like {"app_key":"k","data":{"partner_user_id":"u","advertiser_id":"a"}}.
        // JSONObject.put with a null value removes the key, so null ids are left out.
        JSONObject jsonParamObj = new JSONObject();
        JSONObject userData = new JSONObject();

        try {
            jsonParamObj.put("app_key", clientKey);
            userData.put("partner_user_id", userIdPartner);
            userData.put("advertiser_id", aaid);
            jsonParamObj.put("data", userData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = SensorPrefs.buildUrl("/user/1.0?access_token=" + accessToken);
        getAsyncClient().postRaw(url, "application/json", jsonParamObj.toString().getBytes(), listener);
    }

    public static void sendExternalUserId(String accessToken, String userIdPartner, StringCallback listener) {

        Logger.INSTANCE.debug("RESTClient", "sending external user id");

        try {
            // Only the partner id is encoded. The token is appended as it is.
            String path = "/personalagent/partner/" + URLEncoder.encode(userIdPartner, "utf-8")
                    + "?access_token=" + accessToken;

            String url = SensorPrefs.buildUrl(path);
            getAsyncClient().getRaw(url, "application/string", listener);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    public static void registerPartnerUserSized(String clientKey, String accessToken, String userIdPartner,
                                                String aaid, JsonCallback listener) {

        JSONObject jsonParamObj = new JSONObject();
        JSONObject userData = new JSONObject();

        try {
            jsonParamObj.put("app_key", clientKey);
            userData.put("partner_user_id", userIdPartner);
            userData.put("advertiser_id", aaid);
            jsonParamObj.put("data", userData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Same body as registerPartnerUser. The only difference is the size=0 query parameter.
        String url = SensorPrefs.buildUrl("/user/1.0?access_token=" + accessToken + "&size=0");
        getAsyncClient().postRaw(url, "application/json", jsonParamObj.toString().getBytes(), listener);
    }
}
