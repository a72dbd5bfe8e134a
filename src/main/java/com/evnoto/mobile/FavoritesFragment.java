/*
 * Shows the user's favorite songs as a list for the chosen parent and mood, either fetched from
 * the web API or parsed from a JSON string cached in shared preferences. onCreate reads the login
 * token, the cache and the two uuids from preferences, and onResume decides whether to start a
 * GetPlaylist task. That task loads in the background, then fills the adapter, resets the
 * favorites play-status array held by the application object, restores the scroll position and
 * caches the list. Results go to the host activity as status codes through
 * OnHeadlineSelectedListener. A row click records the selection in application state and then
 * either sends a broadcast or starts MusicService before opening Song.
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

/**
 * Needs a host activity that implements OnHeadlineSelectedListener, checked in onAttach.
 */
public class FavoritesFragment extends ListFragment {

    SongListAdapter adapter;
    GetPlaylist getting;
    ProgressDialog progressDialog;
    String login_token;
    /**
     * Holds the JSON text of the last list shown, or connectFail when none is cached; while it is
     * set, GetPlaylist parses it and makes no network call.
     */
    String currentfavorites;
    String parentuuid;
    String mooduuid;
    JSONArray json;
    SharedPreferences someData;
    SharedPreferences.Editor editor;
    /**
     * Default for every preference lookup, so a field equal to it means that key was absent.
     */
    String connectFail = "connectfail";
    OnHeadlineSelectedListener mCallbackFavs;
    /**
     * Set to true by doInBackground when there is no token, or by playlistSongs on a token
     * mismatch; onPostExecute reads it.
     */
    boolean badlogin = false;
    ListView listView2;
    /**
     * True only from onCreate until the end of the next onResume, so the first resume always loads
     * while later ones load only when nothing is cached.
     */
    boolean oncreatecalled = false;
    Context activityContext;
    /**
     * Lets onResume and onStop register and unregister the receiver exactly once each.
     */
    boolean mRemovePlayBroadCastIsRegistered;

    public static final String BROADCAST_CLICK = "com.evnoto.mobile.broadcast_click";
    /**
     * A single intent is reused by both click-broadcast methods.
     */
    Intent clickIntent;

    /**
     * Redraws the rows when the remove-play broadcast arrives, so the adapter re-reads its data.
     */
    private BroadcastReceiver broadcastRemovePlayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (adapter != null) { adapter.notifyDataSetChanged(); }
        }
    };

    static final String mobile_token_name = "mobile_auth_token";
    /**
     * The parent and mood uuids are appended as two path segments, so "p1" and "m2" give this URL
     * plus "/p1/m2".
     */
    static final String baseplaylistURL = "https://www.evnoto.com/api/favorites.json";


    public static FavoritesFragment newInstance() {
        return new FavoritesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        oncreatecalled = true;
        instantiateStuff();
        // Uses the same preference file that LogoutAsync clears on logout.
        someData = activityContext.getSharedPreferences("categorymoods_file", Context.MODE_PRIVATE);
        editor = someData.edit();
        // Each missing key becomes connectFail, which later checks test for.
        login_token = someData.getString("login_token", connectFail);
        currentfavorites = someData.getString("currentfavorites", connectFail);
        parentuuid = someData.getString("chosenparentuuid", connectFail);
        mooduuid = someData.getString("chosenmooduuid", connectFail);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created with each view; GetPlaylist shows it before loading and dismisses it when done
        // or cancelled.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCanceledOnTouchOutside(false);
        return inflater.inflate(R.layout.favoritesfragment, container, false);
    }

    private void instantiateStuff(){
        clickIntent = new Intent(BROADCAST_CLICK);
        // onAttach runs before onCreate, so getActivity is already set when this is called from
        // onCreate.
        activityContext = getActivity();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails at once if the host does not implement the listener, and the
            // exception is rethrown with a clearer message.
            mCallbackFavs = (OnHeadlineSelectedListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // listView2 is set only after a non-empty list has been shown; the first visible row is
        // saved in the application so the next load can scroll back to it.
        if (listView2 != null) {
            int scrollindex = listView2.getFirstVisiblePosition();
            ((EvnotoMobile)getActivity().getApplication()).setScrollIndexFavs(scrollindex);
        }
        if (mRemovePlayBroadCastIsRegistered) {
            getActivity().unregisterReceiver(broadcastRemovePlayReceiver);
            mRemovePlayBroadCastIsRegistered = false;
        }
        // Cancelling makes the task call onCancelled, which dismisses the dialog, instead of
        // onPostExecute.
        if (getting!=null){
            getting.cancel(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // On the first resume after onCreate, the list is loaded whenever both uuids are known,
        // from the cache if present.
        if(oncreatecalled){
            // Status 2 tells the host there is no connection.
            if(!AppStatus.getInstance(activityContext).isOnline(activityContext)){
                mCallbackFavs.fragmentCallbacks(2);
            }else{
                // Both uuids are needed to build the request URL; if either is missing, the
                // empty-favorites view is shown instead.
                if (!parentuuid.equals(connectFail) & !mooduuid.equals(connectFail)) {
                    getting = new GetPlaylist(activityContext);
                    getting.execute();
                } else {
                    makeNoFavoritesVisible();
                }
            }
        } else {
            // On later resumes the existing rows are refreshed, and a load starts only if no list
            // is cached yet.
            if(adapter!=null) { adapter.notifyDataSetChanged(); }
            if (!AppStatus.getInstance(activityContext).isOnline(activityContext)) { mCallbackFavs.fragmentCallbacks(2); }
            else {
                if (currentfavorites.equals(connectFail)) {
                    if (!parentuuid.equals(connectFail) & !mooduuid.equals(connectFail)) {
                        getting = new GetPlaylist(activityContext);
                        getting.execute();
                    } else {
                        makeNoFavoritesVisible();
                    }
                }
            }
        }
        oncreatecalled = false;

        if(!mRemovePlayBroadCastIsRegistered){
            getActivity().registerReceiver(broadcastRemovePlayReceiver, new IntentFilter("com.evnoto.mobile.broadcastremoveplay"));
            mRemovePlayBroadCastIsRegistered = true;
        }
    }

    /**
     * Hides the list container and shows the no-favorites text, the same swap onPostExecute makes
     * for an empty result.
     */
    private void makeNoFavoritesVisible(){
        ((TextView) getActivity().findViewById(R.id.tvNoFavorites)).setVisibility(View.VISIBLE);
        ((LinearLayout) getActivity().findViewById(R.id.llFavoritesFragment)).setVisibility(View.GONE);
    }

    /**
     * The status values used here are 0 for a bad or missing login, 1 for a failed load and 2 for
     * being offline.
     */
    public interface OnHeadlineSelectedListener {
        void fragmentCallbacks(int status); }

    public static String convertStreamToString(InputStream is) {
        // The "\\A" delimiter matches only the start of input, so the single token is the whole
        // stream; an empty stream gives "".
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * Sends a GET with the stored token as a header and parses the body only on status 200,
     * returning null for any other status; the connection is closed in every case. It throws on an
     * I/O error or a malformed body.
     */
    public JSONArray playlistSongs() throws IOException, JSONException {
        JSONArray songs = null;
        String s = "/" + parentuuid + "/" + mooduuid;
        String stringurl = baseplaylistURL + s;
        URL url = new URL(stringurl);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.addRequestProperty("mobiletoken", login_token);
        try {
            if (con.getResponseCode() == 200) {
                InputStream in = new BufferedInputStream(con.getInputStream());
                String data = convertStreamToString(in);
                songs = new JSONArray(data);

                // The Set-Cookie header is looked up in two casings because different connections
                // may report the name differently.
                String cookies = con.getHeaderField("Set-Cookie");
                if (cookies==null) {
                    cookies = con.getHeaderField("set-cookie");
                }
                // A token in the returned cookie that differs from the stored one marks the login as bad
                if (cookies != null && cookies.contains(mobile_token_name)) {
                    int index = cookies.indexOf(mobile_token_name);
                    // The value starts after the name and its "=" and ends at the next ";", or at
                    // the end of the header. For example, "mobile_auth_token=abc; path=/" gives "abc".
                    int end = cookies.indexOf(";", index);
                    String token = cookies.substring(index + mobile_token_name.length() + 1, end < 0 ? cookies.length() : end);
                    if (!token.equals(login_token)) {
                        badlogin = true;
                    }
                }
            }

        } finally {
            con.disconnect();
        }
        // A null here reaches onPostExecute as status 1.
        return songs;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The previous indexes are read before setSongIndexFavs overwrites them, so the broadcast
        // or reset below can refer to the song that was playing.
        int oldsongindex = ((EvnotoMobile)activityContext.getApplicationContext()).getSongIndex();
        int oldsongindexfavs = ((EvnotoMobile)activityContext.getApplicationContext()).getSongIndexFavs();
        boolean service = ((EvnotoMobile)activityContext.getApplicationContext()).getServiceStatus();
        ((EvnotoMobile)activityContext.getApplicationContext()).setSongIndexFavs(position);
        ((EvnotoMobile)activityContext.getApplicationContext()).setSongSelectedStatus(true);

        // With the service running, a click within favorites broadcasts only when the row changed.
        // Otherwise the playlist is switched to favorites and the old main-list index is sent.
        if (service) {
            if(someData.getString("whichplaylist", connectFail).equals("favorites")){
                if(oldsongindexfavs!=position) { sendClickBroadcast(oldsongindexfavs); }
            } else {
                editor.putString("whichplaylist", "favorites");
                editor.apply();
                sendClickBroadcastSwitchToFavorites(oldsongindex);
            }
        } else if (!service) {
            // With no service running, favorites becomes the current playlist, the previous entry
            // in each play-status array is zeroed, and the service is started.
            editor.putString("whichplaylist", "favorites");
            editor.apply();
            int[] songlistplaystatusfavs = ((EvnotoMobile)activityContext.getApplicationContext()).getSongListPlayStatusFavs();
            songlistplaystatusfavs[oldsongindexfavs] = 0;
            ((EvnotoMobile)activityContext.getApplicationContext()).setSongListPlayStatusFavs(songlistplaystatusfavs);
            int[] songlistplaystatus = ((EvnotoMobile)activityContext.getApplicationContext()).getSongListPlayStatus();
            // The main-list array can have length 0 when that list has not been loaded, so it is
            // updated only when it has entries.
            if(songlistplaystatus.length!=0) {
                songlistplaystatus[oldsongindex] = 0;
                ((EvnotoMobile)activityContext.getApplicationContext()).setSongListPlayStatus(songlistplaystatus);
            }
            Intent serviceintent = new Intent(activityContext, MusicService.class);
            getActivity().startService(serviceintent);
        }

        // Song is opened after every click, whichever branch ran.
        Intent songIntent = new Intent(activityContext, Song.class);
        startActivity(songIntent);
    }

    private void sendClickBroadcast(int songindex) {
        clickIntent.putExtra("songindex", songindex);
        getActivity().sendBroadcast(clickIntent);
    }

    /**
     * Also tells receivers that playback moved to the favorites playlist.
     */
    private void sendClickBroadcastSwitchToFavorites(int songindex) {
        clickIntent.putExtra("switchedplaylist", "favorites");
        clickIntent.putExtra("songindex", songindex);
        getActivity().sendBroadcast(clickIntent);
    }

    /**
     * Needs onCreate to have set login_token, currentfavorites and the uuids, and onCreateView to
     * have built the dialog, before execute is called.
     */
    public class GetPlaylist extends AsyncTask<Void, Void, JSONArray>{
        Context context;
        private GetPlaylist(Context _context) { context = _context; }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected void onCancelled() {
            progressDialog.dismiss();
        }

        @Override
        protected JSONArray doInBackground(Void... params) {
            // Stays null if parsing or the request throws, which onPostExecute reports as status
            // 1.
            JSONArray result = null;

            // With no stored token, no request is made and the load is treated as a bad login.
            if (!login_token.equals(connectFail)) {
                try {
                    if (currentfavorites.equals(connectFail)) {
                        json = playlistSongs();
                    } else {
                        json = new JSONArray(currentfavorites);
                    }
                    result = json;
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }
            } else {
                badlogin = true;
            }

            return result;
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            progressDialog.dismiss();
            // A bad login is checked first, so it is reported even when a list was loaded.
            if (badlogin) {
                mCallbackFavs.fragmentCallbacks(0);
            } else {
                if(result==null) {
                    mCallbackFavs.fragmentCallbacks(1);
                } else {
                    // An empty array shows the no-favorites text and is not cached, so the next
                    // resume tries again.
                    if (result.length() == 0) {
                        ((TextView) getActivity().findViewById(R.id.tvNoFavorites)).setVisibility(View.VISIBLE);
                        ((LinearLayout) getActivity().findViewById(R.id.llFavoritesFragment)).setVisibility(View.GONE);
                    } else {
                        // An entry that is not a JSON object is logged and left out of the list,
                        // while the status array keeps one slot per entry.
                        ArrayList<JSONObject> list = new ArrayList<>();
                        int len = result.length();
                        int[] newsonglistplaystatus = new int[len];
                        for (int i = 0; i < len; i++) {
                            try {
                                newsonglistplaystatus[i] = 0;
                                JSONObject songitem = result.getJSONObject(i);
                                list.add(songitem);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        int[] oldsonglistplaystatus = ((EvnotoMobile) context.getApplicationContext()).getSongListPlayStatusFavs();
                        // The new array is installed only when the application has none yet, or one
                        // of another length from an earlier list. An existing array of this list's
                        // length is kept unchanged.
                        if (oldsonglistplaystatus.length != len) {
                            ((EvnotoMobile) context.getApplicationContext()).setSongListPlayStatusFavs(newsonglistplaystatus);
                        }

                        adapter = new SongListAdapter(context, R.layout.playlist_listview_item, list, false);
                        setListAdapter(adapter);

                        listView2 = getListView();
                        int scrollindex = ((EvnotoMobile) getActivity().getApplicationContext()).getScrollIndexFavs();
                        // The row saved in onStop is put back at the top of the list.
                        listView2.setSelectionFromTop(scrollindex, 0);

                        // Caching the text lets later resumes and loads skip the network until the
                        // preferences are cleared.
                        editor.putString("currentfavorites", result.toString());
                        editor.apply();
                        currentfavorites = result.toString();
                    }
                }
            }
        }
    }
}
