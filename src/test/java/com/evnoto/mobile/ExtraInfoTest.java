/*
 * Robolectric tests of the ExtraInfo screen, reached through the menu after setUp registers a new
 * user. Each social link must leave the app for a browser. Logout must be confirmed, then end the
 * session on the server, stop the music and close every screen.
 */
package com.evnoto.mobile;

import static com.evnoto.mobile.Steps.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class ExtraInfoTest {

    @Before
    public void setUp() throws Exception {
        Phone.install();
        register();
    }

    @Test
    public void theSocialLinksOpenInABrowser() throws Exception {
        menu(R.id.iExtraInfo);

        click(R.id.ivEvnotoFacebook);
        click(R.id.ivEvnotoTwitter);
        click(R.id.ivEvnotoInstagram);
        // The three intents leave the app in click order, and ExtraInfo stays on top afterwards.
        assertEquals("https://www.facebook.com/example.radio", Phone.otherApps.get(0).getDataString());
        assertEquals("https://twitter.com/example_radio", Phone.otherApps.get(1).getDataString());
        assertEquals("https://instagram.com/exampleradio", Phone.otherApps.get(2).getDataString());
        top(ExtraInfo.class);
    }

    @Test
    public void logoutAsksThenEndsTheSessionAndEveryScreen() throws Exception {
        // Read before logout so the server can be asked about this token afterwards.
        String token = top().getSharedPreferences("categorymoods_file", 0).getString("login_token", null);
        Activity category = top();
        openMood("Focus", "Deep Work");
        Activity playlist = top();
        tap(PlaylistFragment.class, 0);
        Activity song = top();
        menu(R.id.iExtraInfo);

        click(R.id.bLogout);
        // Declining leaves ExtraInfo open and the song playing.
        answer(AlertDialog.BUTTON_NEGATIVE);
        top(ExtraInfo.class);
        assertNotNull(Phone.service(MusicService.class));

        click(R.id.bLogout);
        answer(AlertDialog.BUTTON_POSITIVE);
        // A request carrying the old token still gets 200 but no new cookie, showing the server no
        // longer holds that session.
        HttpURLConnection index = (HttpURLConnection) new URL(Splash.index_url).openConnection();
        index.addRequestProperty("mobiletoken", token);
        assertEquals(200, index.getResponseCode());
        assertNull("the server no longer knows the token", index.getHeaderField("Set-Cookie"));
        assertFalse(top().getSharedPreferences("categorymoods_file", 0).contains("login_token"));
        // Logout closes the Category, Playlist and Song screens opened earlier and stops the music
        // service.
        assertTrue(category.isDestroyed() && playlist.isDestroyed() && song.isDestroyed());
        assertNull(Phone.service(MusicService.class));
        assertFalse(app().getServiceStatus());
        assertEquals(View.VISIBLE, top(Splash.class).findViewById(R.id.bLoginRegister).getVisibility());
    }
}
