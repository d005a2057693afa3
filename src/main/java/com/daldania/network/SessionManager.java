/*
 * Keeps the login session in a private SharedPreferences file. It stores the auth token, the user
 * object as a JSON string, and a Base64 avatar string for each username. Every getter re-reads and
 * re-parses the stored JSON, so it reflects the last saveSession or updateUser call. A missing or
 * unparseable record makes the getters return fixed defaults. Avatar calls need a stored user, and
 * clear removes only the token and the user, not the avatars.
 */
package com.daldania.network;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

public class SessionManager {

    private static final String PREF_NAME = "daldania_app_session";
    private static final String KEY_TOKEN = "auth_token";
    private static final String KEY_USER_JSON = "user_json";
    private static final String KEY_AVATAR_B64_PREFIX = "avatar_b64_";

    private final SharedPreferences prefs;

    public SessionManager(Context context) {
        this.prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A null token or user is stored as an empty string, which isLoggedIn then treats as logged
     * out.
     */
    public void saveSession(String token, JSONObject user) {
        prefs.edit()
                .putString(KEY_TOKEN, token == null ? "" : token)
                .putString(KEY_USER_JSON, user != null ? user.toString() : "")
                .apply();
    }

    /**
     * A null user is ignored, so the previous record and the token both stay as they are.
     */
    public void updateUser(JSONObject user) {
        if (user != null) {
            prefs.edit().putString(KEY_USER_JSON, user.toString()).apply();
        }
    }

    public void saveAvatarBase64(String base64Data) {
        JSONObject user = getUser();
        if (user == null) return;
        String username = user.optString("username", "");
        if (username.isEmpty() || base64Data == null) return;
        // The username is lowercased, so "Admin" and "admin" share one avatar entry. That entry
        // outlives clear().
        prefs.edit().putString(KEY_AVATAR_B64_PREFIX + username.toLowerCase(), base64Data).apply();
    }

    public String getAvatarBase64() {
        JSONObject user = getUser();
        if (user == null) return "";
        String username = user.optString("username", "");
        if (username.isEmpty()) return "";
        return prefs.getString(KEY_AVATAR_B64_PREFIX + username.toLowerCase(), "");
    }

    public String getToken() {
        return prefs.getString(KEY_TOKEN, "");
    }

    public JSONObject getUser() {
        String userJson = prefs.getString(KEY_USER_JSON, "");
        // An empty value means no user is stored, and a JSON parse failure also yields null
        // instead of throwing.
        if (userJson == null || userJson.isEmpty()) return null;
        try {
            return new JSONObject(userJson);
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isLoggedIn() {
        // Both parts are required: a token paired with corrupt user JSON counts as logged out.
        return !getToken().isEmpty() && getUser() != null;
    }

    public int getUserId() {
        JSONObject user = getUser();
        return user != null ? user.optInt("id", 0) : 0;
    }

    public String getRole() {
        JSONObject user = getUser();
        return user != null ? user.optString("role", "customer") : "customer";
    }

    public String getFullName() {
        JSONObject user = getUser();
        if (user == null) return "User";
        String fullName = user.optString("full_name", "");
        if (!fullName.isEmpty()) return fullName;
        // The fallback order is full_name, then username, then "User". An empty full_name is
        // skipped just like a missing one.
        return user.optString("username", "User");
    }

    public String getUsername() {
        JSONObject user = getUser();
        return user != null ? user.optString("username", "") : "";
    }

    public String getDesignation() {
        JSONObject user = getUser();
        return user != null ? user.optString("designation", "Network Specialist") : "Network Specialist";
    }

    public String getProfilePicUrl() {
        JSONObject user = getUser();
        return user != null ? user.optString("profile_pic_url", "") : "";
    }

    public double getAvgRating() {
        JSONObject user = getUser();
        // 4.9 is returned both when no user is stored and when the field is absent.
        return user != null ? user.optDouble("avg_rating", 4.9) : 4.9;
    }

    public String getDistrictsCsv() {
        JSONObject user = getUser();
        if (user == null) return "";
        JSONArray dists = user.optJSONArray("service_districts");
        if (dists == null || dists.length() == 0) {
            // An absent or empty district list falls back to primary_location. Otherwise
            // ["North","East"] becomes "North, East".
            return user.optString("primary_location", "");
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < dists.length(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(dists.optString(i, ""));
        }
        return sb.toString();
    }

    public void clear() {
        // Per-user avatar keys are not removed, so they are still there on the next login under
        // the same username.
        prefs.edit().remove(KEY_TOKEN).remove(KEY_USER_JSON).apply();
    }
}
