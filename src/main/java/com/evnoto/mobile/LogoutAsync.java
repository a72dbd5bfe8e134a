/*
 * Logs the user out. In the background it sends the token to the logout endpoint, then on the UI
 * thread clears the preference file, sends BROADCAST_LOGOUT, stops MusicService and restarts the
 * app's launch activity. The local cleanup runs whether the request succeeded, failed or was
 * skipped.
 */
package com.evnoto.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;

public class LogoutAsync extends AsyncTask<Void, Void, String>{
    Context context;
    SharedPreferences someData;
    SharedPreferences.Editor editor;
    String login_token;
    String connectFail = "connectfail";
    Intent logoutIntent;

    public static final String BROADCAST_LOGOUT = "com.evnoto.mobile.broadcast_logout";

    static final String logout_url = "https://www.evnoto.com/api/token_logout";

    public LogoutAsync(Context _context, String _login_token) {
        context = _context;
        login_token = _login_token;
    }

    @Override
    protected void onPreExecute() {
        // The preferences and intent are prepared on the UI thread before the background step;
        // onPostExecute uses them.
        someData = context.getSharedPreferences("categorymoods_file", Context.MODE_PRIVATE);
        editor = someData.edit();
        logoutIntent = new Intent(BROADCAST_LOGOUT);
    }

    @Override
    protected String doInBackground(Void... params) {
        // With no stored token the request is skipped, but onPostExecute still clears everything.
        if (!login_token.equals(connectFail)) {
            try {
                logout();
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    @Override
    protected void onPostExecute(String result) {
        // clear removes every key in the file, including the token and the cached favorites.
        editor.clear();
        editor.apply();
        context.sendBroadcast(logoutIntent);
        Intent serviceintent = new Intent(context, MusicService.class);
        context.stopService(serviceintent);
        // The launch intent of this app's own package takes the user back to its entry screen.
        Intent openSplashActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        context.startActivity(openSplashActivity);
    }

    private void logout() throws IOException, JSONException {
        URL url = new URL(logout_url);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.addRequestProperty("mobiletoken", login_token);
        try {
            // Opening the input stream sends the request, and the body is not read; an error
            // status makes getInputStream throw, and doInBackground logs it.
            new BufferedInputStream(con.getInputStream());
        } finally {
            con.disconnect();
        }
    }
}
