package com.evtaria.api;

import com.evtaria.http.RestClient;

import org.json.JSONObject;

final class RegistrationCallback extends RestClient.JsonCallback {

	private String username;
	private String password;
    private String apiKey;
	RegistrationCallback(String appId, String username, String password) {
		this.username = username;
		this.password = password;
        this.apiKey=appId;
	}
	
	@Override
	public final void onSuccess(JSONObject json) {
		RestClient.JsonCallback tc = new TokenSaveCallback();
		RestClient.loginAsync(apiKey, username,
                password, tc);
	}

}
