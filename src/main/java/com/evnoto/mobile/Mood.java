/*
 * Lists the moods under the category chosen on an earlier screen, reading everything from the
 * private preferences file "categorymoods_file". onCreate takes the login token, the chosen parent
 * uuid and a stored JSON array of moods. It keeps only the entries whose "parent" matches and
 * inflates one clickable, tagged text view per match. A click saves the choice to the same
 * preferences, clears playlist keys, image caches and playback state, stops the music service and
 * opens the playlist screen. A logout broadcast closes the activity, and missing or malformed data
 * shows a dialog that starts a logout.
 */
package com.evnoto.mobile;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Mood extends AppCompatActivity implements View.OnClickListener {
    /**
     * Default for every preference read here; getting this string back means the key was absent.
     */
    String connectFail = "connectfail";
    /**
     * Rebuilt in onCreate with one map per matching mood, keyed "title", "uuid" and "id", in array
     * order.
     */
    ArrayList<HashMap<String, String>> moods;
    String parentuuid;
    LinearLayout linLayout;
    SharedPreferences someData;
    SharedPreferences.Editor editor;
    /**
     * Lets onResume, which runs on every return to the screen, register the receiver only once,
     * and lets onDestroy unregister only what was registered.
     */
    boolean mLogoutBroadCastIsRegistered;
    String login_token;

    /**
     * Any broadcast with this action closes this screen through the receiver below.
     */
    public static final String BROADCAST_LOGOUT = "com.evnoto.mobile.broadcast_logout";

    private BroadcastReceiver broadcastLogoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mood);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tbMood);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false); //enables needed for toolbar custom title
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setProgressBarIndeterminateVisibility(false);

        // get shared data from Category Mood
        someData = getSharedPreferences("categorymoods_file", Context.MODE_PRIVATE);
        editor = someData.edit();
        login_token = someData.getString("login_token", connectFail);
        // If no category was chosen this stays connectFail, and the else branch at the end of
        // onCreate shows the no-selection message instead of a list.
        parentuuid = someData.getString("chosenparentuuid", connectFail);
        //Set category mood header typeface
        TextView moodtagline = (TextView) findViewById(R.id.tvMoodTagLine);
        Typeface BebasNeue = Typefaces.get(this, "BebasNeue");
        moodtagline.setTypeface(BebasNeue);

        if (!parentuuid.equals(connectFail)) {
            linLayout = (LinearLayout) findViewById(R.id.llMood2);
            // Get moods list from share file
            moods = new ArrayList<HashMap<String, String>>();
            // Each array element must be an object with string keys "parent", "title", "uuid" and
            // "id"; a missing key makes getString throw JSONException, which leads to the failure
            // dialog.
            String strJson = someData.getString("sharedCategoryMood", connectFail);
            if (!strJson.equals(connectFail)) {
                try {
                    JSONArray jsonArray = new JSONArray(strJson);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String parent = jsonObject.getString("parent");
                        // For example, with parentuuid "a" and entries whose parents are "a", "b",
                        // "a", two moods are kept, first and third.
                        if (parent.equals(parentuuid)) {
                            HashMap<String, String> hm = new HashMap<String, String>();
                            String title = jsonObject.getString("title");
                            hm.put("title", title);
                            String uuid = jsonObject.getString("uuid");
                            hm.put("uuid", uuid);
                            String id = jsonObject.getString("id");
                            hm.put("id", id);
                            moods.add(hm);
                        }
                    }
                    // For each mood make a text view and add to linLayout
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    for (HashMap<String, String> map : moods) {
                        // attachToRoot is false so inflate returns the TextView itself, which is
                        // configured and then added explicitly.
                        TextView tvMood = (TextView) inflater.inflate(R.layout.catmood_textview, linLayout, false);
                        tvMood.setText(map.get("title"));

                        // uuid, title and id are stored to prefs when pressing on mood
                        HashMap<String, String> tagmap = new HashMap<String, String>();
                        tagmap.put("uuid", map.get("uuid"));
                        tagmap.put("title", map.get("title"));
                        tagmap.put("id", map.get("id"));

                        tvMood.setTag(tagmap);
                        tvMood.setClickable(true);
                        // listen for a click, do something in onClick.
                        tvMood.setOnClickListener(this);
                        tvMood.setTypeface(BebasNeue);
                        linLayout.addView(tvMood);
                    }
                } catch (JSONException e) {
                    alertPopup();
                }
            } else {
                // Reached when the category was chosen but no mood array was ever stored.
                alertPopup();
            }
        } else {
            TextView nodrug = (TextView) findViewById(R.id.tvNoDrugChosen);
            nodrug.setVisibility(View.VISIBLE);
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mLogoutBroadCastIsRegistered) {
            unregisterReceiver(broadcastLogoutReceiver);
            mLogoutBroadCastIsRegistered = false;
        }
    }

    /**
     * Builds a single-button dialog whose "Restart" action shows the progress indicator and runs
     * LogoutAsync for this activity.
     */
    private void alertPopup() {
        AlertDialog alertDialog = new AlertDialog.Builder(Mood.this).create();
        alertDialog.setTitle("Failure Retrieving Data");
        alertDialog.setMessage("Sorry man, you gotta restart Evnoto!");
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Restart", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setProgressBarIndeterminateVisibility(true);
                String logoutstring;
                // Passes the stored token, or the connectFail string when none was stored.
                if(login_token.equals(connectFail)){
                    logoutstring= connectFail;
                }else{
                    logoutstring=login_token;
                }
                LogoutAsync log_me_out = new LogoutAsync(Mood.this, logoutstring);
                log_me_out.execute();
            }
        });
        alertDialog.show();
    }

    @Override
    public void onClick(View v) {
        // The cast relies on every view using this listener having the map set as its tag in
        // onCreate.
        HashMap<String, String> tagmap = (HashMap) v.getTag();
        String mooduuid = tagmap.get("uuid");
        String moodtitle = tagmap.get("title");
        String moodid = tagmap.get("id");
        editor.putString("chosenmooduuid", mooduuid);
        editor.putString("chosenmoodtitle", moodtitle);
        editor.putString("chosenmoodid", moodid);
        // These playlist keys are removed so none of them remain in the file once a new mood is
        // chosen.
        editor.remove("whichplaylist");
        editor.remove("currentplaylist");
        editor.remove("currentfavorites");
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the playlist screen started below already sees the new values.
        editor.apply();

        // Clear image cache
        ImageLoader imageLoader = ImageLoader.getInstance();
        // Both the memory and disk image caches are cleared before the new mood's playlist opens.
        imageLoader.clearMemoryCache();
        imageLoader.clearDiscCache();

        ((EvnotoMobile) getApplication()).setSelectedTab("playlisttab");
        ((EvnotoMobile) getApplication()).setScrollIndex(0);
        ((EvnotoMobile) getApplication()).setScrollIndexFavs(0);
        ((EvnotoMobile) getApplication()).setSongIndex(0);
        ((EvnotoMobile) getApplication()).setSongIndexFavs(0);
        ((EvnotoMobile) getApplication()).setSongSelectedStatus(false);
        ((EvnotoMobile) getApplication()).setSongListPlayStatus(new int[]{});
        ((EvnotoMobile) getApplication()).setSongListPlayStatusFavs(new int[]{});

        // If service already running stop it.
        Intent serviceintent = new Intent(Mood.this, MusicService.class);
        // Stopping a service that is not running does nothing, so this needs no check first.
        stopService(serviceintent);
        // Open playlist activity
        Intent openPlaylistActivity = new Intent(Mood.this, Playlist.class);
        startActivity(openPlaylistActivity);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_playlist, menu);
        MenuItem refreshMI = menu.findItem(R.id.iRefresh);
        // The menu is shared with the playlist screen; its refresh item is hidden here.
        refreshMI.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent parentActivityIntent = new Intent(this, Category.class);
                // CLEAR_TOP removes any activities above an existing Category instance, and
                // finish() also closes this one, so going up returns to the category list.
                parentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(parentActivityIntent);
                finish();
                return true;
            case R.id.iSongMenu:
                // Open song activity
                Intent openSongActivity = new Intent(Mood.this, Song.class);
                startActivity(openSongActivity);
                return true;
            case R.id.iExtraInfo:
                // Open extra info activity
                Intent openExtraInfoActivity = new Intent(Mood.this, ExtraInfo.class);
                startActivity(openExtraInfoActivity);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
