package com.evnoto.mobile;

import static com.evnoto.mobile.Steps.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Phone;
import standin.SongServer;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test: it starts the song server once per JVM, sends the app's hosts to
        // it, and clears screens and services left over from the previous test.
        Phone.install();
    }

    @Test
    public void offlineLaunchShowsTheDialogThenReconnect() throws Exception {
        // With no active network info, the app sees no connection before it ever makes a request.
        offline();
        Splash splash = (Splash) Phone.launch();

        assertEquals("Network Not Connected", title());
        assertEquals(View.GONE, splash.findViewById(R.id.bReconnect).getVisibility());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.bReconnect).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.bLoginRegister).getVisibility());
    }

    @Test
    public void withoutTokenTheIndexIsCachedAndLoginOffered() throws Exception {
        Splash splash = (Splash) Phone.launch();

        assertEquals(View.VISIBLE, splash.findViewById(R.id.bLoginRegister).getVisibility());
        // The index from /api/index.json is cached as a JSON array in the order the server builds
        // it: each category with a null parent, then its moods with the category's uuid as parent.
        // Entry 1 is therefore Focus's first mood.
        JSONArray index = new JSONArray(splash.getSharedPreferences("categorymoods_file", 0)
                .getString("sharedCategoryMood", null));
        assertEquals("Focus", index.getJSONObject(0).getString("title"));
        assertTrue(index.getJSONObject(0).isNull("parent"));
        assertEquals("c1a0-focus", index.getJSONObject(1).getString("parent"));
        click(R.id.bLoginRegister);
        // Tapping login finishes Splash, and settle destroys it, so LoginRegister is left on top.
        assertTrue(splash.isDestroyed());
        top(LoginRegister.class);
    }

    @Test
    public void aTokenTheServerKnowsSkipsLogin() throws Exception {
        // Registering leaves the app holding a token the server issued. The next launch therefore
        // goes straight to Category.
        register();
        Phone.launch();

        Category category = top(Category.class);
        ViewGroup list = category.findViewById(R.id.llCategory2);
        assertEquals(3, list.getChildCount());
        assertEquals("Energy", ((TextView) list.getChildAt(1)).getText().toString());
    }

    @Test
    public void aStoredTokenTheServerDoesNotKnowAsksForLogin() throws Exception {
        // The server never issued "stale", so the index reply carries no token cookie and login is
        // offered.
        RuntimeEnvironment.getApplication().getSharedPreferences("categorymoods_file", 0).edit()
                .putString("login_token", "stale").apply();
        Splash splash = (Splash) Phone.launch();

        assertEquals(View.VISIBLE, splash.findViewById(R.id.bLoginRegister).getVisibility());
    }

    @Test
    public void serverErrorShowsTheDialogAndReconnectTriesAgain() throws Exception {
        // The port property now names a port that was just closed, so requests fail. The finally
        // block restores the server's port even when an assertion fails; without it, later tests
        // would also reach a dead port.
        String port = serverDown();
        try {
            Splash splash = (Splash) Phone.launch();
            assertEquals("Evnoto Connection Error", title());
            answer(AlertDialog.BUTTON_POSITIVE);
            assertEquals(View.VISIBLE, splash.findViewById(R.id.bReconnect).getVisibility());
        } finally {
            System.setProperty(SongServer.PORT, port);
        }
        // With the port restored, reconnect tries again and reaches the running server. There is
        // no token, so login shows and reconnect hides.
        click(R.id.bReconnect);
        assertEquals(View.VISIBLE, top().findViewById(R.id.bLoginRegister).getVisibility());
        assertEquals(View.GONE, top().findViewById(R.id.bReconnect).getVisibility());
    }
}
