/*
 * Robolectric tests of signing up and logging in through LoginRegister against SongServer. Success
 * is judged by Category opening with a stored token, failure by a dialog with the token still
 * absent. registerThenLogOut is the shared start for tests that need an existing account and the
 * form shown again.
 */
package com.evnoto.mobile;

import static com.evnoto.mobile.Steps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Phone;
import standin.SongServer;

@RunWith(RobolectricTestRunner.class)
public class LoginRegisterTest {

    @Before
    public void setUp() throws Exception {
        Phone.install();
    }

    /**
     * Falls back to the same text as LoginFragment's connectFail, so a missing token and a refusal
     * read alike.
     */
    static String token() {
        return top().getSharedPreferences("categorymoods_file", 0).getString("login_token", "connectfail");
    }

    @Test
    public void registerOpensCategoryWithAToken() throws Exception {
        register();

        top(Category.class);
        assertNotEquals("connectfail", token());
    }

    @Test
    public void aTokenCookieWithNothingAfterItIsReadEverywhere() throws Exception {
        // An empty afterToken leaves the token last in the cookie, the case where sendForm finds
        // no semicolon; the finally puts the usual suffix back because the static field outlives
        // this test.
        SongServer.afterToken = "";
        try {
            register();
            openMood("Focus", "Deep Work");
            tap(PlaylistFragment.class, 0);
            click(R.id.bLike);
            menu(android.R.id.home);
        } finally {
            SongServer.afterToken = "; Path=/";
        }
        // Three songs and one favorite show that the token worked both for loading and for the
        // like.
        assertEquals(3, fragment(PlaylistFragment.class).getListView().getAdapter().getCount());
        assertEquals(1, fragment(FavoritesFragment.class).getListView().getAdapter().getCount());
    }

    /** Registers a new user, logs out and opens LoginRegister from the launcher; returns the name. */
    static String registerThenLogOut() throws Exception {
        String name = register();
        menu(R.id.iExtraInfo);
        click(R.id.bLogout);
        answer(AlertDialog.BUTTON_POSITIVE);
        click(R.id.bLoginRegister);
        return name;
    }

    @Test
    public void loginAfterLogoutOpensCategoryAgain() throws Exception {
        String name = registerThenLogOut();

        LoginFragment form = fragment(LoginFragment.class);
        // The name serves as the password too, matching the account register created.
        fill(form, R.id.etUsername, name);
        fill(form, R.id.etPassword, name);
        click(form.getView().findViewById(R.id.bSend));
        top(Category.class);
        assertNotEquals("connectfail", token());
    }

    @Test
    public void refusedAndEmptyFormsStayOnTheForm() throws Exception {
        String name = registerThenLogOut();

        LoginFragment login = fragment(LoginFragment.class);
        fill(login, R.id.etUsername, name);
        fill(login, R.id.etPassword, "wrong");
        click(login.getView().findViewById(R.id.bSend));
        assertEquals("Wrong username or password.", shadowOf(dialog()).getMessage().toString());

        // An empty password is caught before any request is made.
        fill(login, R.id.etPassword, "");
        click(login.getView().findViewById(R.id.bSend));
        assertEquals("Please fill in every field.", shadowOf(dialog()).getMessage().toString());

        RegisterFragment register = fragment(RegisterFragment.class);
        fill(register, R.id.etUsername, name);
        fill(register, R.id.etEmail, "other@example.com");
        fill(register, R.id.etPassword, "other");
        click(register.getView().findViewById(R.id.bSend));
        assertEquals("That username is already taken.", shadowOf(dialog()).getMessage().toString());

        top(LoginRegister.class);
        // None of the three attempts stored a token.
        assertEquals("connectfail", token());
    }
}
