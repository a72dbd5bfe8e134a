/*
 * Hosts two swipeable tabs, a playlist list and a favorites list, each a list fragment supplied by
 * the nested pager adapter, and opens on the tab passed in the "selectedTab" extra. The fragments
 * report failures through fragmentCallbacks, which turns a numeric code into one of three dialogs.
 * The refresh menu item clears the cached list and shared playback state for the visible tab, then
 * finishes and relaunches the activity with the same intent so the fragment reloads from the
 * network. A logout broadcast closes the screen; its receiver is registered while the activity
 * lives.
 */
package com.evnoto.mobile;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

public class Playlist extends AppCompatActivity implements PlaylistFragment.OnHeadlineSelectedListener, FavoritesFragment.OnHeadlineSelectedListener {

    /**
     * Default returned by preference lookups when a key is absent; comparing against it is how
     * missing values are detected here. It is also handed to LogoutAsync.
     */
    String connectFail = "connectfail";
    boolean mBufferBroadCastIsRegistered;
    /**
     * Keeps the logout receiver to a single registration even though onResume runs on every return
     * to the screen, and allows unregistering only what was registered.
     */
    boolean mLogoutBroadCastIsRegistered;
    public static final String BROADCAST_LOGOUT = "com.evnoto.mobile.broadcast_logout";
    TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playlist);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tbPlaylist);
        setSupportActionBar(toolbar);
        // Shows the up arrow; its press arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        ViewPager viewPager = (ViewPager) findViewById(R.id.vpPlaylist);
        viewPager.setAdapter(new PlaylistFragmentPagerAdapter(getSupportFragmentManager()));

        tabLayout  = (TabLayout) findViewById(R.id.tlPlaylist);
        // Links the tabs to the pager, so tab labels come from getPageTitle and tapping a tab
        // switches pages.
        tabLayout.setupWithViewPager(viewPager);

        // Defaults to 0, the playlist tab; refreshTabs sets this extra so the relaunched screen
        // reopens the tab that was refreshed.
        int selectedTab = getIntent().getIntExtra("selectedTab", 0);
        viewPager.setCurrentItem(selectedTab);
    }

    /**
     * Builds pages by position: 0 is the playlist fragment and 1 the favorites fragment, with
     * titles taken from the same index of tabTitles.
     */
    public static class PlaylistFragmentPagerAdapter extends FragmentPagerAdapter {
        private String tabTitles[] = new String[] {"Playlist", "Favorites"};
        public PlaylistFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Must agree with tabTitles and with the switch in getItem; the pager only asks for
            // positions below this count, so getItem never falls through to null.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {

            ListFragment listfragment = null;

            // Return a fragment
            switch (position) {
                case 0: listfragment = PlaylistFragment.newInstance();
                    break;
                case 1: listfragment = FavoritesFragment.newInstance();
                    break;
            }

            return listfragment;
        }
        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }

    /**
     * Resets one tab's data and relaunches the screen on that tab, with whichtab 0 for the
     * playlist and 1 for favorites. "whichplaylist" names the source the music service plays from,
     * so the service is stopped only when the refreshed tab is that source. For example,
     * refreshing favorites while "whichplaylist" is "playlist" leaves playback running.
     */
    private void refreshTabs(int whichtab) {

        SharedPreferences someData = getSharedPreferences("categorymoods_file", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = someData.edit();
        String whichplaylist = someData.getString("whichplaylist", connectFail);

        ((EvnotoMobile)getApplication()).setResetScrollIndex(false);//needed to make sure new playlist is loaded and scrollindex is back to 0

        switch (whichtab) {
            case 0: if (whichplaylist.equals("playlist")) {
                        Intent serviceintent = new Intent(this, MusicService.class);
                        stopService(serviceintent);
                        ((EvnotoMobile)getApplication()).setSongSelectedStatus(false);
                    }

                    // Removing the cached JSON makes the new fragment's currentplaylist fall back
                    // to connectFail, so its loader downloads the list instead of reparsing the
                    // cache; the empty status array lets the loader install a fresh one sized to
                    // the new list.
                    editor.remove("currentplaylist");
                    editor.apply();
                    ((EvnotoMobile)getApplication()).setScrollIndex(0);
                    ((EvnotoMobile)getApplication()).setSongIndex(0);
                    ((EvnotoMobile)getApplication()).setSongListPlayStatus(new int[0]);
                    break;
            case 1: if (whichplaylist.equals("favorites")) {
                        Intent serviceintent = new Intent(this, MusicService.class);
                        stopService(serviceintent);
                        ((EvnotoMobile)getApplication()).setSongSelectedStatus(false);
                    }

                    // Same steps for favorites, using the favorites cache key and the favorites
                    // index and status setters.
                    editor.remove("currentfavorites");
                    editor.apply();
                    ((EvnotoMobile)getApplication()).setScrollIndexFavs(0);
                    ((EvnotoMobile)getApplication()).setSongIndexFavs(0);
                    ((EvnotoMobile)getApplication()).setSongListPlayStatusFavs(new int[0]);
                    break;
        }

        // When the old fragment stops it sees the reset flag false, so it does not overwrite the
        // zeroed scroll index with its current position, and then sets the flag back to true.
        finish();

        // Reuses the intent that launched this activity, so any other extras it carried are kept
        // and only selectedTab is overwritten.
        Intent myIntent = getIntent();
        myIntent.putExtra("selectedTab", whichtab);
        startActivity(myIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Registration happens in onResume and lasts while the activity is paused or stopped; the
        // flag avoids unregistering a receiver that was never registered.
        if (mLogoutBroadCastIsRegistered) {
            unregisterReceiver(broadcastLogoutReceiver);
            mLogoutBroadCastIsRegistered = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!mLogoutBroadCastIsRegistered) {
            registerReceiver(broadcastLogoutReceiver, new IntentFilter(BROADCAST_LOGOUT));
            mLogoutBroadCastIsRegistered = true;
        }
    }

    /**
     * Any broadcast with the logout action closes this screen.
     */
    private BroadcastReceiver broadcastLogoutReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
            finish();
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_playlist, menu);
        // The extra info item in the shared menu layout has no use on this screen, so it is
        // hidden.
        menu.findItem(R.id.iExtraInfo).setVisible(false);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnboolean;
        // Handle presses on the action bar menu items
        switch (item.getItemId()) {
            // Up navigation: CLEAR_TOP removes activities above an existing Mood instance in the
            // task, and this screen finishes as well.
            case android.R.id.home:
                Intent parentActivityIntent = new Intent(this, Mood.class);
                parentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(parentActivityIntent);
                finish();
                returnboolean = true;
                break;
            // Refreshes whichever tab is shown when the item is pressed, 0 for playlist or 1 for
            // favorites.
            case R.id.iRefresh:
                refreshTabs(tabLayout.getSelectedTabPosition());
                returnboolean = true;
                break;
            case R.id.iSongMenu:
                Intent openSongActivity = new Intent(this, Song.class);
                startActivity(openSongActivity);
                returnboolean = true;
                break;
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                returnboolean = super.onOptionsItemSelected(item);
                break;
        }

        return returnboolean;
    }

    /**
     * Called by both fragments through their listener interfaces. Code 0 means the login is
     * missing or expired, 1 means loading produced no list, and 2 means the device is offline; any
     * other value does nothing.
     */
    public void fragmentCallbacks(int whichfunction) {

        switch (whichfunction) {
            case 0: reLoginPopup();
                break;
            case 1: connectionErrorPopup();
                break;
            case 2: alertPopupConnection();
                break;
        }
    }

    /**
     * The dialog has only an Ok button; confirming shows the title-bar spinner and starts the
     * logout task with this activity as its context.
     */
    private void reLoginPopup() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage("Login Information Has Expired, Please Login Again.");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setProgressBarIndeterminateVisibility(true);
                LogoutAsync log_me_out = new LogoutAsync(Playlist.this, connectFail);
                log_me_out.execute();
            }
        });
        alertDialog.show();
    }

    /**
     * Confirming opens ErrorFound and closes this screen, so the user is not left on an empty
     * list.
     */
    private void connectionErrorPopup() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Evnoto Connection Error");
        alertDialog.setMessage("Either our servers are down or your internet is acting funky! Reload and try again.");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent openErrorFoundActivity = new Intent(Playlist.this, ErrorFound.class);
                startActivity(openErrorFoundActivity);
                finish();
            }
        });
        alertDialog.show();
    }

    /**
     * Shown when the fragment finds no network connection before loading; confirming leads to the
     * same error screen as a connection failure.
     */
    private void alertPopupConnection() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Network Not Connected");
        alertDialog.setMessage("Evnoto needs the internet to work, and you're totally not connected!");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent openErrorFoundActivity = new Intent(Playlist.this, ErrorFound.class);
                startActivity(openErrorFoundActivity);
                finish();
            }
        });
        alertDialog.show();
    }
}
