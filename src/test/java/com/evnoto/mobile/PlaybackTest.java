/*
 * Robolectric tests of playback: tapping a song starts the music service. As songs are paused,
 * skipped, sought, finished, liked or interrupted, the tests check the Song screen, the
 * notification, the play-status arrays and the shadowed MediaPlayer. setUp collects every
 * ShadowMediaPlayer, registers a user and opens Focus, Deep Work, a playlist of three songs. Timed
 * tests count in Phone.PREPARE_MILLIS for preparing a song and Phone.SONG_MILLIS for its length,
 * advanced with waitFor.
 */
package com.evnoto.mobile;

import static com.evnoto.mobile.Steps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Filled by the create listener in setUp; player() returns the newest, which is the one in use
     * after a song change.
     */
    final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Phone.install();
        // Registered before any song starts so no player is missed.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        register();
        openMood("Focus", "Deep Work");
    }

    ShadowMediaPlayer player() {
        return players.get(players.size() - 1);
    }

    static String shown(int id) {
        return ((TextView) top().findViewById(id)).getText().toString();
    }

    static int background(int id) {
        // The drawable's resource id lets a test tell the play, pause, like and dislike images
        // apart.
        return shadowOf(top().findViewById(id).getBackground()).getCreatedFromResId();
    }

    static String notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Text of the first active notification, or null when none is shown; a paused or stopped
        // player shows none.
        return manager.getActiveNotifications().length == 0 ? null : String.valueOf(manager
                .getActiveNotifications()[0].getNotification().extras.get(Notification.EXTRA_TEXT));
    }

    @Test
    public void aTappedSongPlaysAndSongShowsIt() throws Exception {
        tap(PlaylistFragment.class, 1);

        assertTrue(player().isReallyPlaying());
        // Row 1 streams from its track address, and the notification joins artist, title and
        // remixer.
        assertEquals(DataSource.toDataSource("https://api.soundcloud.com/tracks/710102/stream?client_id=YOUR_SOUNDCLOUD_CLIENT_ID"),
                player().getDataSource());
        assertEquals("Odd Harbor - Paper Lanterns (Mira Vale Remix)", notification());
        // The playlist's status array marks the playing row with 1.
        assertEquals(1, app().getSongListPlayStatus()[1]);
        top(Song.class);
        assertEquals("Paper Lanterns", shown(R.id.tvMainSongTitle));
        assertEquals("Odd Harbor", shown(R.id.tvMainArtist));
        // Song splits the remixer off the title into its own field.
        assertEquals("(Mira Vale Remix)", shown(R.id.tvMainRemixer));
        assertEquals("pause", top().findViewById(R.id.bPlay).getTag());
        assertNotNull("the cover came from the server", loaded(top().findViewById(R.id.ivMainAlbum)));

        menu(android.R.id.home);
        ListView list = fragment(PlaylistFragment.class).getListView();
        View row = list.getAdapter().getView(1, null, list);
        // The playing row's background colour marks it in the list.
        assertEquals(0xa1808080, ((ColorDrawable) row.getBackground()).getColor());

        // Launching the app while a song plays returns to Song.
        Phone.launch();
        top(Song.class);
    }

    @Test
    public void tappingAnotherSongOrTheFavoritesSwitchesTheRunningService() throws Exception {
        tap(PlaylistFragment.class, 1);
        // Liked first so that it appears under favorites.
        click(R.id.bLike);
        menu(android.R.id.home);
        tap(PlaylistFragment.class, 2);
        MusicService service = Phone.service(MusicService.class);
        assertArrayEquals(new int[] {0, 0, 1}, app().getSongListPlayStatus());
        assertEquals("Long Division", shown(R.id.tvMainSongTitle));

        menu(android.R.id.home);
        tap(FavoritesFragment.class, 0);
        // Switching to a favorites song reuses the running service instead of starting another;
        // the playlist array is cleared and the favorites array marks row 0.
        assertSame(service, Phone.service(MusicService.class));
        assertArrayEquals(new int[] {0, 0, 0}, app().getSongListPlayStatus());
        assertArrayEquals(new int[] {1}, app().getSongListPlayStatusFavs());
        assertEquals("Paper Lanterns", shown(R.id.tvMainSongTitle));
        assertTrue(player().isReallyPlaying());
        assertEquals("Odd Harbor - Paper Lanterns (Mira Vale Remix)", notification());
    }

    @Test
    public void playPausesAndResumes() throws Exception {
        tap(PlaylistFragment.class, 0);
        MusicService service = Phone.service(MusicService.class);

        // A pause hides the notification and starts the service's timer thread; resuming ends that
        // thread within a second.
        click(R.id.bPlay);
        assertFalse(player().isReallyPlaying());
        assertEquals("play", top().findViewById(R.id.bPlay).getTag());
        assertEquals(R.drawable.button_play, background(R.id.bPlay));
        assertNull(notification());
        assertTrue("a paused service stops itself later", service.timer.isAlive());

        click(R.id.bPlay);
        assertTrue(player().isReallyPlaying());
        assertEquals(R.drawable.button_pause, background(R.id.bPlay));
        service.timer.join(1000);
        assertFalse(service.timer.isAlive());
    }

    @Test
    public void nextAndPrevMoveOneSong() throws Exception {
        tap(PlaylistFragment.class, 0);

        click(R.id.bNext);
        // prepare finishes the new player's preparation, after which it plays; the status array
        // follows the index from 0 to 1 and back.
        prepare();
        assertEquals("Paper Lanterns", shown(R.id.tvMainSongTitle));
        assertTrue(player().isReallyPlaying());
        assertEquals(1, app().getSongIndex());
        assertArrayEquals(new int[] {0, 1, 0}, app().getSongListPlayStatus());

        click(R.id.bPrev);
        prepare();
        assertEquals("Quiet Engine", shown(R.id.tvMainSongTitle));
        // Quiet Engine has no remixer, so its field is hidden.
        assertEquals(View.GONE, top().findViewById(R.id.tvMainRemixer).getVisibility());
        assertArrayEquals(new int[] {1, 0, 0}, app().getSongListPlayStatus());

        // Prev on the first song stays at index 0 instead of wrapping.
        click(R.id.bPrev);
        assertEquals(0, app().getSongIndex());
    }

    @Test
    public void theSeekBarFollowsAndSeeks() throws Exception {
        // Clicked without waiting for preparation, so the seek below happens while the song is
        // still preparing and must not start it.
        shadowOf(fragment(PlaylistFragment.class).getListView()).performItemClick(0);
        Phone.settle();
        Song song = (Song) top();
        SeekBar bar = song.findViewById(R.id.sbMusicPlayer);
        song.onStartTrackingTouch(bar);
        song.onStopTrackingTouch(bar);
        Phone.settle();
        assertFalse("a song still preparing does not start", app().getPlayStatus());

        // After preparing plus three seconds, the bar spans the whole song and shows at least two
        // seconds played.
        waitFor(Phone.PREPARE_MILLIS + 3000);
        assertEquals(Phone.SONG_MILLIS, bar.getMax());
        assertTrue(bar.getProgress() >= 2000);

        // Touching the bar pauses; releasing it at 90 seconds seeks there and resumes, within half
        // a second.
        song.onStartTrackingTouch(bar);
        Phone.settle();
        assertFalse(player().isReallyPlaying());
        bar.setProgress(90000);
        song.onStopTrackingTouch(bar);
        Phone.settle();
        assertTrue(player().isReallyPlaying());
        assertEquals(90000, player().getCurrentPositionRaw(), 500);
    }

    @Test
    public void theNextSongFollowsOnCompletionUntilTheLast() throws Exception {
        tap(PlaylistFragment.class, 1);

        // One song's length plus a preparation moves from row 1 to the last row; when that one
        // ends nothing follows, so playback stops and the button shows play.
        waitFor(Phone.SONG_MILLIS + Phone.PREPARE_MILLIS);
        assertEquals(2, app().getSongIndex());
        assertEquals("Long Division", shown(R.id.tvMainSongTitle));
        assertTrue(player().isReallyPlaying());

        waitFor(Phone.SONG_MILLIS);
        assertFalse(app().getPlayStatus());
        assertNull(notification());
        assertEquals("play", top().findViewById(R.id.bPlay).getTag());
    }

    @Test
    public void headphonesAndAudioFocusPauseOrDuck() throws Exception {
        tap(PlaylistFragment.class, 0);
        MusicService service = Phone.service(MusicService.class);

        // Ducking lowers the volume to 0.1, a transient loss pauses, and regaining focus resumes
        // at full volume.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, player().getLeftVolume(), 0.001);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player().isReallyPlaying());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player().isReallyPlaying());
        assertEquals(1.0f, player().getLeftVolume(), 0.001);

        // Unplugged headphones pause as if the user had, so regained focus does not resume.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Phone.settle();
        assertFalse(player().isReallyPlaying());
        assertEquals("play", top().findViewById(R.id.bPlay).getTag());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse("a pause by the user stays", player().isReallyPlaying());
        Song song = (Song) top();
        // A seek resumes; after a song and two preparations, index 1 is playing, so completion
        // still moves on after a seek.
        song.onStartTrackingTouch(song.findViewById(R.id.sbMusicPlayer));
        song.onStopTrackingTouch(song.findViewById(R.id.sbMusicPlayer));
        waitFor(Phone.SONG_MILLIS + 2 * Phone.PREPARE_MILLIS);
        assertEquals(1, app().getSongIndex());
        assertTrue("after a seek the next song starts on its own", player().isReallyPlaying());

        // A permanent focus loss stops the service and clears the app's service flag.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        Phone.settle();
        assertNull(Phone.service(MusicService.class));
        assertFalse(app().getServiceStatus());
    }

    @Test
    public void aServiceWithoutAStoredListStopsRatherThanCrashOnNext() throws Exception {
        // Selects the playlist while no list is stored, starts the service directly and sends next
        // as a broadcast.
        top().getSharedPreferences("categorymoods_file", 0).edit().putString("whichplaylist", "playlist")
                .remove("currentplaylist").apply();
        top().startService(new Intent(top(), MusicService.class));
        Phone.settle();
        top().sendBroadcast(new Intent("com.evnoto.mobile.broadcast_play").putExtra("type", "next"));
        Phone.settle();
        // The service stops itself and clears the flag instead of failing.
        assertNull(Phone.service(MusicService.class));
        assertFalse(app().getServiceStatus());
    }

    @Test
    public void likeAndDislikeGoToTheServer() throws Exception {
        tap(PlaylistFragment.class, 0);

        View like = top().findViewById(R.id.bLike);
        int[] at = new int[2];
        like.getLocationOnScreen(at);
        // Checks that the Like button fits inside the window width.
        assertTrue("Like is whole on the screen", like.getWidth() > 0
                && at[0] + like.getWidth() <= top().getWindow().getDecorView().getWidth());
        // Liking writes like_score 1 into the cached playlist entry, and the song then appears in
        // favorites.
        click(like);
        assertEquals(R.drawable.button_like_highlighted, background(R.id.bLike));
        assertEquals(1, new JSONArray(top().getSharedPreferences("categorymoods_file", 0)
                .getString("currentplaylist", null)).getJSONObject(0).getInt("like_score"));
        menu(android.R.id.home);
        ListView favorites = fragment(FavoritesFragment.class).getListView();
        assertEquals(1, favorites.getAdapter().getCount());
        assertEquals(1, fragment(FavoritesFragment.class).adapter.getItem(0).getInt("like_score"));
        assertEquals("Quiet Engine", fragment(FavoritesFragment.class).adapter.getItem(0).getString("songtitle"));

        menu(R.id.iSongMenu);
        // A second like clears it; a dislike highlights itself and clears like.
        click(R.id.bLike);
        assertEquals(R.drawable.button_like, background(R.id.bLike));
        click(R.id.bDislike);
        assertEquals(R.drawable.button_dislike_highlighted, background(R.id.bDislike));
        assertEquals(R.drawable.button_like, background(R.id.bLike));

        menu(android.R.id.home);
        ((Playlist) top()).tabLayout.getTabAt(1).select();
        // Refreshing favorites shows the placeholder since the song is now disliked; refreshing
        // the playlist with its cache removed shows -1 from the server.
        menu(R.id.iRefresh);
        assertEquals(View.VISIBLE, fragment(FavoritesFragment.class).getView()
                .findViewById(R.id.tvNoFavorites).getVisibility());
        top().getSharedPreferences("categorymoods_file", 0).edit().remove("currentplaylist").apply();
        menu(R.id.iRefresh);
        assertEquals(-1, fragment(PlaylistFragment.class).adapter.getItem(0).getInt("like_score"));
    }

    @Test
    public void choosingAMoodStopsPlaybackAndResetsItsState() throws Exception {
        tap(PlaylistFragment.class, 1);
        menu(android.R.id.home);
        menu(android.R.id.home);

        // Choosing Study stops the service, clears the selection, resets the index, sizes the
        // status array to the new two-song list and stores the mood's id.
        click(Steps.text(top(Mood.class).findViewById(R.id.llMood2), "Study"));
        assertNull(Phone.service(MusicService.class));
        assertFalse(app().getSongSelectedStatus());
        assertEquals(0, app().getSongIndex());
        assertArrayEquals(new int[] {0, 0}, app().getSongListPlayStatus());
        assertEquals("m12-study", top().getSharedPreferences("categorymoods_file", 0).getString("chosenmooduuid", null));
        assertEquals("Margins", fragment(PlaylistFragment.class).adapter.getItem(0).getString("songtitle"));
    }

    @Test
    public void theLinkIconOpensTheSongsPage() throws Exception {
        tap(PlaylistFragment.class, 2);

        // The link icon sends a view intent to a browser with the song's page.
        click(R.id.ivSoundcloud);
        Intent browser = Phone.otherApps.get(0);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.songstream.example/songs/long-division", browser.getDataString());
    }
}
