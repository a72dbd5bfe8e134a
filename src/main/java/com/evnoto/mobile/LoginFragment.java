/*
 * Sends a login form to the server off the UI thread and turns the reply into a stored session
 * token. onCreateView inflates the layout that formLayout picks and wires bSend to onClick.
 * onClick gathers formFields, stops at the first empty value and otherwise starts SendForm.
 * SendForm runs sendForm in the background and sorts the result in onPostExecute: null means the
 * request failed, connectFail means no token came back, and any other string is saved before
 * Category opens. RegisterFragment overrides formLayout, formUrl, refusedMessage and formFields to
 * reuse this path.
 */
package com.evnoto.mobile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The login tab of LoginRegister. The form goes to the login URL off the UI thread. The token in
 * the reply's cookie is stored as "login_token" and Category opens; without one the user stays.
 */
public class LoginFragment extends Fragment implements View.OnClickListener {

    /**
     * Sentinel compared with equals in onPostExecute; a token that happened to equal this string
     * would be shown as a refusal.
     */
    String connectFail = "connectfail";
    ProgressDialog progressDialog;
    View form;

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCanceledOnTouchOutside(false);

        form = inflater.inflate(formLayout(), container, false);
        form.findViewById(R.id.bSend).setOnClickListener(this);
        return form;
    }

    int formLayout() {
        return R.layout.login;
    }

    String formUrl() {
        return Splash.login_url;
    }

    String refusedMessage() {
        return "Wrong username or password.";
    }

    /**
     * Builds a new list on every call, username then password, so an override can append to it
     * without touching another call's list.
     */
    List<NameValuePair> formFields() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(field("username", R.id.etUsername));
        params.add(field("password", R.id.etPassword));
        return params;
    }

    /**
     * Reads the field's text at call time; an id missing from the current layout makes
     * findViewById return null and this line throws.
     */
    NameValuePair field(String name, int id) {
        return new BasicNameValuePair(name, ((EditText) form.findViewById(id)).getText().toString());
    }

    @Override
    public void onClick(View v) {
        List<NameValuePair> params = formFields();
        for (NameValuePair pair : params) {
            // isEmpty checks only for zero length, so a field holding just spaces passes and is
            // sent.
            if (pair.getValue().isEmpty()) {
                showMessage(null, "Please fill in every field.");
                return;
            }
        }
        new SendForm(params).execute();
    }

    private void showMessage(String title, String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Nothing to do, the user stays on the form
            }
        });
        alertDialog.show();
    }

    /**
     * Posts the form and returns the token from the reply's cookie, or connectFail when the reply
     * carries none.
     */
    String sendForm(List<NameValuePair> params) throws IOException {
        // Starts as the sentinel so every reply without a usable token returns connectFail; null
        // stays reserved for a thrown IOException.
        String token = connectFail;
        URL url = new URL(formUrl());
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        try {
            OutputStream os = con.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(Splash.getQuery(params));
            writer.close();
            os.close();

            // Reading headers after the body is written completes the request; getHeaderField
            // returns only the last Set-Cookie value when several are sent.
            String cookies = con.getHeaderField("Set-Cookie");
            // A non-200 reply counts as a refusal even if it carries the cookie.
            if (con.getResponseCode() == 200 && cookies != null && cookies.contains(Splash.mobile_token_name)) {
                int index = cookies.indexOf(Splash.mobile_token_name);
                int end = cookies.indexOf(";", index);
                // Skips the name and the '=' after it. With name N and header "N=abc; Path=/",
                // index points at N, end at the semicolon, and the token is abc; with no
                // semicolon, end is -1 and the token runs to the end of the header.
                token = cookies.substring(index + Splash.mobile_token_name.length() + 1, end < 0 ? cookies.length() : end);
            }
        } finally {
            con.disconnect();
        }
        return token;
    }

    public class SendForm extends AsyncTask<Void, Void, String> {
        List<NameValuePair> params;

        private SendForm(List<NameValuePair> params) {
            this.params = params;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... v) {
            try {
                return sendForm(params);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A failed connection arrives in onPostExecute as null.
            return null;
        }

        @Override
        protected void onPostExecute(String token) {
            // Dismissed before any branch so the dialog never covers the message or the next
            // screen.
            progressDialog.dismiss();
            if (token == null) {
                showMessage("Evnoto Connection Error", "Either our servers are down or your internet is acting funky! Reload and try again.");
            } else if (token.equals(connectFail)) {
                showMessage(null, refusedMessage());
            } else {
                SharedPreferences.Editor editor = getActivity()
                        .getSharedPreferences("categorymoods_file", Context.MODE_PRIVATE).edit();
                // Same preferences file the other screens read; apply writes to disk later, but
                // the value is readable in this process at once.
                editor.putString("login_token", token);
                editor.apply();

                Intent openCategoryActivity = new Intent(getActivity(), Category.class);
                startActivity(openCategoryActivity);
                // Finishing the host activity keeps Back on Category from returning to the form.
                getActivity().finish();
            }
        }
    }
}
