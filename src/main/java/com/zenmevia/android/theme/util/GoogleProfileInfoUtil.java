/*
 * Fetches the signed-in user's Google+ profile with a bearer access token and reduces it to a
 * display name, the first email and an avatar URL sized to 200. The request is a blocking HTTP GET
 * through Apache HttpClient, so getInfo holds the calling thread until the whole body is read.
 * Every failure returns null instead of throwing, and callers must check for it. This covers a
 * non-200 status, JSON that won't parse, a missing displayName and I/O errors, and each is logged.
 */
package com.zenmevia.android.theme.util;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class GoogleProfileInfoUtil {

    /**
     * Immutable holder for the parsed profile. Email and imageUrl stay null when the profile lacks
     * them.
     */
    public static class ProfileInfo {

        private String displayName;
        private String email;
        private String imageUrl;

        public ProfileInfo(String displayName, String email, String imageUrl) {
            this.displayName = displayName;
            this.email = email;
            this.imageUrl = imageUrl;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getImageUrl() {
            return imageUrl;
        }

    }

    public static ProfileInfo getInfo(String accessToken) {
        BufferedReader r = null;
        try {
            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet("https://www.googleapis.com/plus/v1/people/me");
            get.setHeader("Authorization", "Bearer " + accessToken);
            HttpResponse response = client.execute(get);
            HttpEntity entity = response.getEntity();
            r = new BufferedReader(new InputStreamReader(entity.getContent()));

            // Reads the whole body and re-adds the newline that readLine strips before parsing.
            StringBuilder total = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                total.append(line).append("\n");
            }

            JSONObject profile = new JSONObject(total.toString());

            // The body is parsed before the status check so that an error JSON from the API
            // becomes the exception message. A body that isn't JSON throws JSONException, which is
            // a checked exception and goes to the generic catch instead.
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new RuntimeException(profile.toString());
            }

            String imageUrl = null;
            String email = null;

            if (profile.has("image") && profile.getJSONObject("image").has("url")) {
                Uri imageUri = Uri.parse(profile.getJSONObject("image").getString("url"));
                Uri.Builder imageUriBuilder = imageUri.buildUpon();
                // Drops any existing query and sets sz=200, so for example .../photo.jpg?sz=50
                // becomes .../photo.jpg?sz=200.
                imageUriBuilder.clearQuery().appendQueryParameter("sz", "200");
                imageUrl = imageUriBuilder.build().toString();
            }

            // Only the first entry of the emails array is used.
            if (profile.has("emails") && profile.getJSONArray("emails").length() > 0) {
                email = profile.getJSONArray("emails").getJSONObject(0).getString("value");
            }

            String displayName = profile.getString("displayName");

            return new ProfileInfo(displayName, email, imageUrl);
        } catch (RuntimeException e) {
            Log.d("mysms:Themes", "failed to obtain google profile with json error: " + e.getMessage());
        } catch (Exception e) {
            Log.e("mysms:Themes", "failed to obtain google profile info directly", e);
        } finally {
            // Closes the reader on every path. A close failure is ignored because the result is
            // already decided.
            if (r != null) {
                try {
                    r.close();
                } catch (IOException e) {
                }
            }
        }

        return null;
    }

}
