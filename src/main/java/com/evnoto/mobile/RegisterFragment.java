package com.evnoto.mobile;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * The register tab of LoginRegister: the login form with an email field, sent to the register URL.
 */
public class RegisterFragment extends LoginFragment {

    public static RegisterFragment newInstance() {
        return new RegisterFragment();
    }

    @Override
    int formLayout() {
        return R.layout.register;
    }

    @Override
    String formUrl() {
        return Splash.register_url;
    }

    @Override
    String refusedMessage() {
        return "That username is already taken.";
    }

    @Override
    List<NameValuePair> formFields() {
        List<NameValuePair> params = super.formFields();
        params.add(field("email", R.id.etEmail));
        return params;
    }
}
