/*
 * Shows the launch screen, which either resumes the song screen or fetches the category list in
 * the background and then picks the next screen. A GetCategories task calls categoriesMoods on a
 * worker thread; that method sends any saved login token, parses the JSON reply and compares the
 * token in the reply cookie with the saved one. On success the JSON is cached in shared
 * preferences, and a matching token opens the category screen directly; otherwise the
 * login/register button appears. Failures show a dialog and the reconnect button, which restarts
 * the same path, and a broadcast can close this screen from elsewhere.
 */
package com.evnoto.mobile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Scanner;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;

public class Splash extends AppCompatActivity implements View.OnClickListener {

    ProgressDialog progressDialog;

    GetCategories getting;

    Button reconnect, loginRegister;

    /**
     * Written on the worker thread inside categoriesMoods and read in onPostExecute, which runs
     * only after the background work has returned.
     */
    boolean skiplogin = false;

    String loading;

    /**
     * Sentinel for "no saved token"; categoriesMoods compares against it to decide whether to send
     * the token header.
     */
    String connectFail = "connectfail";

    String login_token;

    SharedPreferences.Editor editor;

    SharedPreferences someData;

    TextView splashtitle;

    boolean mCloseSplashBroadCastIsRegistered;

    public static final String BROADCAST_CLOSE_SPLASH  = "com.evnoto.mobile.broadcast_close_splash";

    JSONArray json;

    //Authentication Variables
    static final String index_url = "https://www.evnoto.com/api/index.json";
    static final String register_url = "https://www.evnoto.com/api/register/auth_user";
    static final String login_url = "https://www.evnoto.com/api/token_login";
    static final String mobile_token_name = "mobile_auth_token";

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash);

        reconnect = (Button)findViewById(R.id.bReconnect);

        loginRegister = (Button)findViewById(R.id.bLoginRegister);

        splashtitle = (TextView)findViewById(R.id.tvTitle);

        someData = getSharedPreferences("categorymoods_file", Context.MODE_PRIVATE);

        editor = someData.edit();

        // Falls back to the sentinel when no token has ever been saved.
        login_token = someData.getString("login_token", connectFail);

        loading = getResources().getString(R.string.loading);

        progressDialog = new ProgressDialog(this);

        progressDialog.setMessage(loading);

        progressDialog.setCanceledOnTouchOutside(false);

        reconnect.setOnClickListener(this);

        loginRegister.setOnClickListener(this);

        Typeface CodeLight = Typefaces.get(this, "code_light");

        splashtitle.setTypeface(CodeLight);

        //Check if Service + Play is Started Already
        boolean service = ((EvnotoMobile)this.getApplication())
                .getServiceStatus();

        boolean playstatus = ((EvnotoMobile)getApplicationContext())
                .getPlayStatus();

        // Only when the service is running and playing does the splash skip the network and return
        // to the song screen.
        if (service & playstatus){

            Intent notificationIntent = new Intent(this, Song.class);

            // SINGLE_TOP reuses the song activity if it is already on top instead of stacking a
            // second copy.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            startActivity (notificationIntent);

            finish();

        } else {

            initialConnect();

        }

    }

    private void initialConnect(){

        if(!AppStatus.getInstance(this).isOnline(this)){

            final AlertDialog alertDialog = new AlertDialog.Builder(Splash.this).create();

            alertDialog.setTitle("Network Not Connected");

            alertDialog.setMessage("Evnoto needs the internet to work, and you're totally not connected!");

            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // Revealing the reconnect button lets the user retry through onClick
                            // once the network is back.
                            reconnect.setVisibility(View.VISIBLE);
                        }
                    });

            alertDialog.show();

        } else {

            getting = new GetCategories(this);

            getting.execute();

        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag stops onResume from registering the receiver twice; it stays registered through
        // pauses and is removed only in onDestroy.
        if (!mCloseSplashBroadCastIsRegistered) {

            registerReceiver(broadcastCloseSplashReceiver,
                    new IntentFilter(BROADCAST_CLOSE_SPLASH));

            mCloseSplashBroadCastIsRegistered = true;

        }
    }

    private BroadcastReceiver broadcastCloseSplashReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            finish();
        }

    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCloseSplashBroadCastIsRegistered) {
            unregisterReceiver(broadcastCloseSplashReceiver);
            mCloseSplashBroadCastIsRegistered = false;
        }

        // cancel(true) interrupts a request still in flight so onPostExecute never touches this
        // finished activity.
        if (getting != null) {

            getting.cancel(true);

        }

        // Dismissing here keeps the dialog from outliving the activity window.
        progressDialog.dismiss();

    }

    public class GetCategories extends AsyncTask<Void, Void, JSONArray> {

        private GetCategories(Context context) {

            this.context = context;

        }

        Context context;

        @Override
        protected void onPreExecute(){

            progressDialog.show();
        }

        @Override
        protected JSONArray doInBackground(Void... v){

            try {

                json = categoriesMoods();

                return json;

            } catch (ClientProtocolException e) {

                e.printStackTrace();

            } catch (IOException e) {

                e.printStackTrace();

            } catch (JSONException e) {

                e.printStackTrace();
            }

            // Any caught exception, and also a non-200 reply, reaches onPostExecute as null and
            // shows the connection error dialog.
            return null;
        }

        @Override
        protected void onPostExecute(final JSONArray result){

            progressDialog.dismiss();

            if(result == null) {

                AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                alertDialog.setTitle("Evnoto Connection Error");

                alertDialog.setMessage("Either our servers are down or your internet is acting funky! Reload and try again.");

                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                reconnect.setVisibility(View.VISIBLE);
                            }
                        });

                alertDialog.show();

            } else {


                // The raw JSON text is cached so later screens can read the category list without
                // fetching it again.
                editor.putString("sharedCategoryMood", result.toString());

                editor.apply();

                if (skiplogin) {

                    startCategoryActivity();

                } else {

                    reconnect.setVisibility(View.GONE);

                    loginRegister.setVisibility(View.VISIBLE);

                }

            }
        }
    }

    public static String convertStreamToString(InputStream is) {

        // The \A delimiter matches only the start of input, so next() returns the whole stream as
        // one token; an empty stream gives "".
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }


    public JSONArray categoriesMoods() throws ClientProtocolException, IOException,
            JSONException {
        JSONArray categories = null;
        URL url = new URL(index_url);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        // optional default is GET
        if(!login_token.equals(connectFail)) {
            // The header is sent only when a real token was saved, not the sentinel.
            con.addRequestProperty("mobiletoken", login_token);
        }
        try {
            // Any status other than 200 leaves categories null.
            if(con.getResponseCode() == 200) {
                InputStream in = new BufferedInputStream(con.getInputStream());
                String data = convertStreamToString(in);
                categories = new JSONArray(data);
                String cookies = con.getHeaderField("Set-Cookie");
                if (cookies == null){
                    cookies = con.getHeaderField("set-cookie");
                }
                // Example: a header "mobile_auth_token=abc; Path=/" gives index 0, end 21, and
                // substring(18, 21) yields "abc"; the +1 skips the "=" sign.
                if(cookies != null && cookies.contains(mobile_token_name)){
                    int index = cookies.indexOf(mobile_token_name);
                    int end = cookies.indexOf(";", index);
                    // With no following semicolon the token runs to the end of the header.
                    if (end < 0) {
                        end = cookies.length();
                    }
                    String token = cookies.substring(index+mobile_token_name.length()+1, end);
                    if(token.equals(login_token)){
                        skiplogin = true;
                    }
                }
            }
        } finally {
            // Runs even when reading or parsing throws, so the connection is always released.
            con.disconnect();
        }
        return categories;
    }

    /**
     * Joins pairs as URL-encoded name=value text separated by "&"; for example the pairs (a, "x
     * y") and (b, "1") give "a=x+y&b=1", and an empty list gives "".
     */
    static String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (NameValuePair pair : params)
        {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    @Override
    public void onClick(View v) {

        Intent openLoginRegisterActivity;

        switch (v.getId()) {

            case R.id.bReconnect:

                initialConnect();

                break;

            case R.id.bLoginRegister:

                openLoginRegisterActivity = new Intent(this, LoginRegister.class);

                startActivity(openLoginRegisterActivity);

                // Finishing the splash means the back button from the next screen does not return
                // here.
                finish();

                break;

        }

    }

    /**
     * Finishing after the start removes the splash from the back stack.
     */
    private void startCategoryActivity() {

        Intent openMainActivity = new Intent(this, Category.class);
        startActivity(openMainActivity);

        finish();

    }

}
