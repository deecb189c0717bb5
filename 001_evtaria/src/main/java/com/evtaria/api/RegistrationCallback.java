package com.evtaria.api;

import com.evtaria.net.ApiClient;

import org.json.JSONObject;

final class RegistrationCallback extends ApiClient.ResponseCallback {

	private String username;
	private String password;
    private String apiKey;
	RegistrationCallback(String appId, String username, String password) {
		this.username = username;
		this.password = password;
        this.apiKey=appId;
	}
	
	@Override
	public final void onResponse(JSONObject json) {
		ApiClient.ResponseCallback tc = new TokenSaveCallback();
		ApiClient.authenticateAsync(apiKey, username,
                password, tc);
	}

}
