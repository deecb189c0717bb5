package com.evtaria.api;

import com.evtaria.http.RestClient;

import org.json.JSONObject;

final class RegistrationCallback extends RestClient.JsonCallback {

	private String username;
	private String password;
    private String apiKey;
	RegistrationCallback(String apiKey, String username, String password) {
		this.username = username;
		this.password = password;
        this.apiKey=apiKey;
	}
	
	/**
	 * A successful registration logs in with the same API key and credentials, and
	 * TokenSaveCallback handles the login reply.
	 */
	@Override
	public final void onSuccess(JSONObject json) {
		RestClient.loginAsync(apiKey, username,
                password, new TokenSaveCallback());
	}

}
