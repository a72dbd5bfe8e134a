/*
 * Shows the songs of the chosen parent and mood as a list, and starts or steers playback when a
 * row is tapped. On create it reads the login token, cached playlist JSON and chosen ids from
 * shared preferences; onResume then launches GetPlaylist, which either parses the cached JSON or
 * downloads it with playlistSongs. On success the task builds a SongListAdapter, restores the
 * saved scroll position and writes the JSON back to the cache. Failures go to the host activity as
 * numeric codes through OnHeadlineSelectedListener, and playback state such as the song index,
 * play status array and scroll index lives in the application object, shared with the favorites
 * list and the music service.
 */
package com.evnoto.mobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistFragment extends ListFragment {

    /**
     * Cookie name searched for in the Set-Cookie header of a playlist response.
     */
    static final String mobile_token_name = "mobile_auth_token";
    static final String baseplaylistURL = "https://www.songstream.example/api/playlist.json";
    ProgressDialog progressDialog;
    /**
     * Last parsed list, written by the background task.
     */
    JSONArray json;
    String parentuuid, mooduuid;
    String connectFail = "connectfail";
    OnHeadlineSelectedListener mCallback;
    SharedPreferences someData;
    String login_token, currentplaylist;
    SharedPreferences.Editor editor;
    /**
     * Set when there is no stored token or the server returns a different token; onPostExecute
     * checks it before any other result.
     */
    boolean badlogin = false;
    Context activityContext;
    ListView listView1;
    SongListAdapter adapter;
    public static final String BROADCAST_CLICK = "com.evnoto.mobile.broadcast_click";
    Intent clickIntent;
    /**
     * True only between onCreate and the first onResume, so onResume can tell a fresh fragment
     * from one returning to the foreground.
     */
    boolean oncreatecalled = false;
    GetPlaylist getting;
    boolean mRemovePlayBroadCastIsRegistered;

    public static PlaylistFragment newInstance() {

        return new PlaylistFragment();

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        oncreatecalled = true;
        // onAttach has already run, so getActivity() here returns the host activity, which is kept
        // as activityContext.
        instantiateStuff();

        someData = activityContext.getSharedPreferences("categorymoods_file", Context.MODE_PRIVATE);
        editor = someData.edit();
        login_token = someData.getString("login_token", connectFail);
        currentplaylist = someData.getString("currentplaylist", connectFail);
        parentuuid = someData.getString("chosenparentuuid", connectFail);
        mooduuid = someData.getString("chosenmooduuid", connectFail);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Created here and shown and dismissed by GetPlaylist; tapping outside it does not close
        // it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCanceledOnTouchOutside(false);

        return inflater.inflate(R.layout.playlistfragment, container, false);
    }

    private void instantiateStuff() {
        clickIntent = new Intent(BROADCAST_CLICK);
        activityContext = getActivity();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement the callback interface; otherwise attaching fails with a
            // message naming the activity.
            mCallback = (OnHeadlineSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    // Container Activity must implement this interface
    public interface OnHeadlineSelectedListener {
        void fragmentCallbacks(int whichfunction);
    }

    public void onStop() {
        super.onStop();
        // False only right after the host's refresh, which zeroed the scroll index; skipping the
        // save keeps that zero.
        boolean resetallowed = ((EvnotoMobile)getActivity().getApplication()).getResetScrollIndex();

        if (listView1 != null && resetallowed) {
            int scrollindex = listView1.getFirstVisiblePosition();
            ((EvnotoMobile)getActivity().getApplication()).setScrollIndex(scrollindex);
        }
        if (mRemovePlayBroadCastIsRegistered) {
            getActivity().unregisterReceiver(broadcastRemovePlayReceiver);
            mRemovePlayBroadCastIsRegistered = false;
        }
        if (getting != null) {
            // cancel(true) interrupts the loading thread. A cancelled task skips onPostExecute, so
            // no views are touched after the stop; its onCancelled closes the progress dialog.
            getting.cancel(true);
        }
        // Restores the default so later stops save the scroll position again.
        if (!resetallowed) {
            ((EvnotoMobile)getActivity().getApplication()).setResetScrollIndex(true);
        }
    }

    public void onResume() {
        super.onResume();

        // A fresh fragment always loads, from the cache if one exists. A returning fragment only
        // repaints rows, since play status may have changed while it was away, and loads only if
        // nothing was cached. In both cases being offline raises code 2, and if either chosen id
        // is missing the empty state is shown instead of loading.
        if (oncreatecalled) {
            if (!AppStatus.getInstance(activityContext).isOnline(activityContext)) {
                mCallback.fragmentCallbacks(2);
            } else if (!parentuuid.equals(connectFail) & !mooduuid.equals(connectFail)) {
                getting = new GetPlaylist(activityContext);
                getting.execute();
            } else {
                makeNoPlaylistVisible();
            }
        } else {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            if (!AppStatus.getInstance(activityContext).isOnline(activityContext)) {
                mCallback.fragmentCallbacks(2);
            } else if (currentplaylist.equals(connectFail)) {
                if (!parentuuid.equals(connectFail) & !mooduuid.equals(connectFail)) {
                    getting = new GetPlaylist(activityContext);
                    getting.execute();
                } else {
                    makeNoPlaylistVisible();
                }
            }
        }

        oncreatecalled = false;

        // Registered again on each resume because onStop unregisters it, so the receiver is active
        // only while the fragment is started.
        if (!mRemovePlayBroadCastIsRegistered) {
            getActivity().registerReceiver(broadcastRemovePlayReceiver, new IntentFilter("com.evnoto.mobile.broadcastremoveplay"));
            mRemovePlayBroadCastIsRegistered = true;
        }
    }

    /**
     * Repaints visible rows when a play-status change is broadcast, so the highlighted row follows
     * the shared status array.
     */
    private BroadcastReceiver broadcastRemovePlayReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Used when no parent or mood has been chosen: shows the no-playlist message and hides the
     * list container.
     */
    private void makeNoPlaylistVisible() {
        ((TextView) getActivity().findViewById(R.id.tvNoPlaylist)).setVisibility(View.VISIBLE);
        ((LinearLayout) getActivity().findViewById(R.id.llPlaylistFragment)).setVisibility(View.GONE);
    }

    public static String convertStreamToString(InputStream is) {
        // The \A delimiter matches only at the start of input, so next() returns the whole stream
        // as one token; an empty stream has no token and yields "".
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * Requests the list for the chosen ids, sending the login token in the mobiletoken header;
     * parent "p1" and mood "m2" give the base URL followed by "/p1/m2". Only a 200 response is
     * parsed, any other code returns null, which the caller reports as a connection error. The
     * connection is closed in finally, also when reading or parsing throws.
     */
    public JSONArray playlistSongs() throws IOException, JSONException {

        JSONArray jsonparent = null;
        String stringurl;

        String s = "/" + parentuuid + "/" + mooduuid;
        stringurl = baseplaylistURL + s;

        URL url = new URL(stringurl);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.addRequestProperty("mobiletoken", login_token);

        try {
            int rescode = con.getResponseCode();
            if (rescode == 200) {
                InputStream in = new BufferedInputStream(con.getInputStream());
                String data = convertStreamToString(in);
                jsonparent = new JSONArray(data);

                // Check the auth token returned in the cookies
                String cookies = con.getHeaderField("Set-Cookie");
                // Falls back to the lower-case header name when the first lookup finds nothing.
                if (cookies==null) {
                    cookies = con.getHeaderField("set-cookie");
                }
                if (cookies != null && cookies.contains(mobile_token_name)) {
                    int index = cookies.indexOf(mobile_token_name);
                    // The value starts after the name and its "=" (hence the +1) and runs to the
                    // next ";", or to the end of the header. For example, "mobile_auth_token=abc;
                    // Path=/" gives "abc".
                    int end = cookies.indexOf(";", index);
                    String token = cookies.substring(index + mobile_token_name.length()+1, end < 0 ? cookies.length() : end);
                    // A token in the response that differs from the stored one marks the login as
                    // bad, which leads to the re-login dialog.
                    if (!token.equals(login_token)) {
                        badlogin = true;
                    }
                }
            }
        } finally {
            con.disconnect();
        }
        return jsonparent;
    }

    /**
     * Records the tapped position as the playlist song index and marks a song selected. If the
     * service runs and plays from the playlist, a click broadcast with the previous index goes out
     * only when the position changed; if it plays from favorites, the source switches to playlist
     * and the broadcast carries the previous favorites index plus the switch extra. If the service
     * is not running, the source is set, old highlight entries are cleared and the service is
     * started. In every case the song screen opens.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        int oldsongindex = ((EvnotoMobile) activityContext.getApplicationContext()).getSongIndex();
        int oldsongindexfavs = ((EvnotoMobile) activityContext.getApplicationContext()).getSongIndexFavs();
        boolean service = ((EvnotoMobile) activityContext.getApplicationContext()).getServiceStatus();
        ((EvnotoMobile) activityContext.getApplicationContext()).setSongIndex(position);
        ((EvnotoMobile) activityContext.getApplicationContext()).setSongSelectedStatus(true);

        if (service) {
            String whichplaylist = someData.getString("whichplaylist", connectFail);
            if (whichplaylist.equals("playlist")) {
                //only send broadcast if the clicked on song is different from the previous
                //this prevents calling playsong() multiple times on same song
                if (oldsongindex != position) {
                    sendClickBroadcast(oldsongindex);
                }
            } else {
                editor.putString("whichplaylist", "playlist");
                editor.apply();
                sendClickBroadcastSwitchToPlaylist(oldsongindexfavs);
            }
        } else if (!service) {
            editor.putString("whichplaylist", "playlist");
            editor.apply();

            int[] songlistplaystatus = ((EvnotoMobile) activityContext.getApplicationContext()).getSongListPlayStatus();
            // Clears the row previously marked in the shared playlist status array so only the new
            // song can be highlighted.
            songlistplaystatus[oldsongindex] = 0;
            ((EvnotoMobile) activityContext.getApplicationContext()).setSongListPlayStatus(songlistplaystatus);

            int[] songlistplaystatusfavs = ((EvnotoMobile) activityContext.getApplicationContext()).getSongListPlayStatusFavs();
            // The favorites array stays empty until favorites are loaded, so it is only written
            // when it has entries.
            if (songlistplaystatusfavs.length != 0) {
                songlistplaystatusfavs[oldsongindexfavs] = 0;
                ((EvnotoMobile) activityContext.getApplicationContext()).setSongListPlayStatusFavs(songlistplaystatusfavs);
            }

            Intent serviceintent = new Intent(activityContext, MusicService.class);
            getActivity().startService(serviceintent);
        }

        Intent songIntent = new Intent(activityContext, Song.class);
        startActivity(songIntent);
    }

    private void sendClickBroadcast(int songindex) {
        clickIntent.putExtra("songindex", songindex);
        getActivity().sendBroadcast(clickIntent);
    }

    private void sendClickBroadcastSwitchToPlaylist(int songindex) {
        clickIntent.putExtra("switchedplaylist", "playlist");
        clickIntent.putExtra("songindex", songindex);
        getActivity().sendBroadcast(clickIntent);
    }

    /**
     * Loads off the main thread and applies the result on it; the progress dialog is shown before
     * and dismissed after, including when onStop cancels the task.
     */
    public class GetPlaylist extends AsyncTask<Void, Void, JSONArray> {
        Context context;
        private GetPlaylist(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }
        @Override
        protected void onCancelled() {
            progressDialog.dismiss();
        }
        @Override
        protected JSONArray doInBackground(Void... args) {
            JSONArray jsoninfoall = null;
            // Without a stored token no request is made, and badlogin makes onPostExecute show the
            // re-login dialog.
            if (!login_token.equals(connectFail)) {
                try {
                    // A cached JSON string is parsed instead of downloading; refresh removes the
                    // cache to force a download.
                    if (currentplaylist.equals(connectFail)) {
                        json = playlistSongs();
                    } else {
                        json = new JSONArray(currentplaylist);
                    }
                    jsoninfoall = json;

                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }
            } else {
                badlogin=true;
            }

            return jsoninfoall;
        }
        @Override
        protected void onPostExecute(JSONArray jsoninfoall) {
            progressDialog.dismiss();
            if (badlogin) {
                mCallback.fragmentCallbacks(0);
            } else if (jsoninfoall==null) {
                mCallback.fragmentCallbacks(1);
            } else {
                // Builds the list rows and a status array of the same length, all zeros meaning
                // nothing highlighted; an entry that is not a JSON object is left out of the rows
                // while its zero stays in the array.
                ArrayList<JSONObject> forlistview = new ArrayList<>();
                JSONObject songitem;
                int len = jsoninfoall.length();
                int[] newsonglistplaystatus = new int[len];

                for (int i = 0; i < len; i++) {
                    try {
                        newsonglistplaystatus[i] = 0;
                        songitem = jsoninfoall.getJSONObject(i);
                        forlistview.add(songitem);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                int[] oldsonglistplaystatus = ((EvnotoMobile)context.getApplicationContext()).getSongListPlayStatus();
                // An existing status array is kept so the playing row stays highlighted when the
                // list is rebuilt from the cache; only an empty one, as after refresh, is
                // replaced.
                if (oldsonglistplaystatus.length == 0) {
                    ((EvnotoMobile)context.getApplicationContext()).setSongListPlayStatus(newsonglistplaystatus);
                }

                adapter = new SongListAdapter(getActivity(), R.layout.playlist_listview_item, forlistview, true);
                setListAdapter(adapter);
                listView1 = getListView();
                int scrollindex = ((EvnotoMobile)getActivity().getApplicationContext()).getScrollIndex();
                // Restores the position saved by onStop, or 0 after a refresh.
                listView1.setSelection(scrollindex);

                // Caches the list so later loads skip the network; currentplaylist is updated as
                // well so this instance's onResume treats the list as cached.
                editor.putString("currentplaylist", jsoninfoall.toString());
                editor.apply();
                currentplaylist = jsoninfoall.toString();
            }
        }
    }
}
