/*
 * The signed-in user and their token, kept in the private "session" preferences so a restart
 * stays signed in. Every change is handed to ApiClient.setToken.
 */
package com.alnetro.errorbook;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

final class Session {
    private final SharedPreferences preferences;
    private final ApiClient api;
    private JSONObject user;

    Session(MainActivity app, ApiClient api) {
        this.api = api;
        preferences = app.getSharedPreferences("session", Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        String saved = preferences.getString("user", null);
        // A stored user without its token, or one that no longer parses, counts as signed out.
        try { if (token != null && saved != null) user = new JSONObject(saved); }
        catch (JSONException ignored) { user = null; }
        api.setToken(user == null ? null : token);
    }

    /** Null while signed out. */
    JSONObject user() { return user; }

    /** Takes the result of ApiClient.login: its "token" and its "user". */
    void login(JSONObject result) throws JSONException {
        String token = result.getString("token");
        JSONObject signedIn = result.getJSONObject("user");
        preferences.edit().putString("token", token).putString("user", signedIn.toString()).apply();
        user = signedIn;
        api.setToken(token);
    }

    void update(JSONObject fresh) {
        preferences.edit().putString("user", fresh.toString()).apply();
        user = fresh;
    }

    void clear() {
        preferences.edit().clear().apply();
        user = null;
        api.setToken(null);
    }
}
