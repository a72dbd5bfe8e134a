/*
 * Robolectric tests that drive the browsing screens, Category to Mood to Playlist, through the
 * Steps helpers against SongServer. setUp registers a new user, so every test begins on Category
 * with a fresh token and no favorites. The tests cover what the lists show, how refresh treats
 * each tab, and the dialogs for an expired token, a failed or offline load and a broken cached
 * index. They also cover the menu and up-arrow moves between screens.
 */
package com.evnoto.mobile;

import static com.evnoto.mobile.Steps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.Phone;
import standin.SongServer;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    @Before
    public void setUp() throws Exception {
        Phone.install();
        register();
    }

    /**
     * Declaring text here hides the statically imported Steps.text overloads, which is why the
     * calls below name Steps.text in full.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void categoryMoodAndPlaylistListTheServersEntries() throws Exception {
        // Energy lists two moods; opening the first fills the playlist with three songs, and their
        // rows, cover and cached currentplaylist JSON are checked.
        click(Steps.text(top(Category.class).findViewById(R.id.llCategory2), "Energy"));
        ViewGroup moods = top(Mood.class).findViewById(R.id.llMood2);
        assertEquals(2, moods.getChildCount());
        assertEquals("Party", ((TextView) moods.getChildAt(1)).getText().toString());
        click(moods.getChildAt(0));

        ListView list = fragment(PlaylistFragment.class).getListView();
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Second Wind (DJ Hollow Remix)", text(row, R.id.tvSongtitle));
        assertEquals("Brass Knot", text(row, R.id.tvArtist));
        assertNotNull("the cover came from the server", loaded(row.findViewById(R.id.ivSmallAlbum)));
        assertEquals("Sprint", text(list.getAdapter().getView(2, null, list), R.id.tvSongtitle));
        assertEquals(3, new JSONArray(top().getSharedPreferences("categorymoods_file", 0)
                .getString("currentplaylist", "[]")).length());

        FavoritesFragment favorites = fragment(FavoritesFragment.class);
        assertEquals(View.VISIBLE, favorites.getView().findViewById(R.id.tvNoFavorites).getVisibility());
    }

    @Test
    public void refreshReloadsTheSelectedTabAndStopsItsPlayback() throws Exception {
        openMood("Focus", "Deep Work");
        tap(PlaylistFragment.class, 0);
        menu(android.R.id.home);
        assertNotNull(Phone.service(MusicService.class));
        // Emptying the cached list lets the counts below show whether a refresh fetched the list
        // again.
        top().getSharedPreferences("categorymoods_file", 0).edit().putString("currentplaylist", "[]").apply();

        ((Playlist) top()).tabLayout.getTabAt(1).select();
        // On the favorites tab, refresh leaves the playing song and the selected tab alone.
        menu(R.id.iRefresh);
        assertNotNull("the favorites tab does not hold the playing song", Phone.service(MusicService.class));
        assertEquals(1, ((Playlist) top()).tabLayout.getSelectedTabPosition());

        ((Playlist) top()).tabLayout.getTabAt(0).select();
        // On the playlist tab, refresh stops the service and refetches the three songs.
        menu(R.id.iRefresh);
        assertNull(Phone.service(MusicService.class));
        assertEquals(3, fragment(PlaylistFragment.class).getListView().getAdapter().getCount());
    }

    @Test
    public void leavingWhileThePlaylistLoadsClosesItsProgressDialog() throws Exception {
        List<Runnable> slowNetwork = new ArrayList<>();
        // Queued tasks never run, so the playlist load stays pending and its progress dialog stays
        // up until the screen is left.
        ShadowPausedAsyncTask.overrideExecutor(slowNetwork::add);
        openMood("Calm", "Rainy Day");
        PlaylistFragment playlist = fragment(PlaylistFragment.class);
        assertTrue(playlist.progressDialog.isShowing());

        menu(R.id.iSongMenu);
        assertFalse(playlist.progressDialog.isShowing());
    }

    @Test
    public void anExpiredTokenAsksForLoginAgain() throws Exception {
        // A token the server does not know leads to the expiry dialog, whose Ok returns to Splash
        // with the login button shown.
        top().getSharedPreferences("categorymoods_file", 0).edit().putString("login_token", "stale").apply();
        openMood("Calm", "Rainy Day");

        assertEquals("Login Information Has Expired, Please Login Again.", shadowOf(dialog()).getMessage().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, top(Splash.class).findViewById(R.id.bLoginRegister).getVisibility());
    }

    @Test
    public void failedLoadsLeadToErrorFoundWhoseReloadOpensThePlaylist() throws Exception {
        // serverDown hands back the earlier port setting; the finally restores it so Reload and
        // later tests reach the server.
        String port = serverDown();
        try {
            openMood("Calm", "Rainy Day");
            assertEquals("Evnoto Connection Error", title());
            answer(AlertDialog.BUTTON_POSITIVE);
            top(ErrorFound.class);
        } finally {
            System.setProperty(SongServer.PORT, port);
        }
        click(R.id.bReload);
        // Rainy Day holds two songs, so this count shows that Reload opened that mood's list.
        assertEquals(2, fragment(PlaylistFragment.class).getListView().getAdapter().getCount());

        // Offline, the refresh is refused before any request and leads to ErrorFound again.
        offline();
        menu(R.id.iRefresh);
        assertEquals("Network Not Connected", title());
        answer(AlertDialog.BUTTON_POSITIVE);
        top(ErrorFound.class);
    }

    @Test
    public void aBrokenCachedIndexAsksForARestartThatLogsOut() throws Exception {
        // A cached index that is not valid JSON makes the mood screen fail; the dialog shows again
        // on Category, and its Ok logs out and removes the token.
        top().getSharedPreferences("categorymoods_file", 0).edit().putString("sharedCategoryMood", "{broken").apply();
        click(Steps.text(top(Category.class).findViewById(R.id.llCategory2), "Calm"));
        assertEquals("Failure Retrieving Data", title());

        menu(android.R.id.home);
        top(Category.class);
        assertEquals("Failure Retrieving Data", title());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, top(Splash.class).findViewById(R.id.bLoginRegister).getVisibility());
        assertFalse(top().getSharedPreferences("categorymoods_file", 0).contains("login_token"));
    }

    @Test
    public void moodWithoutAChosenCategoryShowsTheNoChoiceText() {
        // Started directly, with no category chosen, Mood shows its placeholder text.
        Mood mood = Robolectric.buildActivity(Mood.class).setup().get();
        assertEquals(View.VISIBLE, mood.findViewById(R.id.tvNoDrugChosen).getVisibility());
    }

    @Test
    public void menusAndUpArrowsMoveBetweenScreens() throws Exception {
        // With no song picked, the song menu opens Song's placeholder; up from Song leads to
        // Playlist, from Playlist to Mood and from Mood to Category, though none of these were
        // opened on the way.
        menu(R.id.iSongMenu);
        assertEquals(View.VISIBLE, top(Song.class).findViewById(R.id.tvNoSong).getVisibility());
        menu(android.R.id.home);
        top(Playlist.class);
        menu(android.R.id.home);
        top(Mood.class);
        menu(R.id.iExtraInfo);
        top(ExtraInfo.class);
        menu(android.R.id.home);
        top(Mood.class);
        menu(android.R.id.home);
        top(Category.class);
    }
}
