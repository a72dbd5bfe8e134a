/*
 * Shows the now-playing screen for the current song and sends playback commands to a music service
 * as broadcasts, while shared playback state (song index, play and loading flags, progress,
 * duration, buffer percent) is read from the application object. The song list JSON comes from
 * shared preferences in instantiateStuff, picked as either the playlist or the favorites by the
 * stored "whichplaylist" value, and setSongInfo draws the entry at the current index. A like or
 * dislike press computes a new score and posts it from a background LikeAsync task; on success the
 * score is written back into the JSON and into preferences. Receivers registered in onResume and
 * removed in onPause keep the play button, seek bar and loading dialog in step with the service,
 * and the logout receiver stays registered from onResume until onDestroy.
 */
package com.evnoto.mobile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the five control buttons and as its own seek bar listener, so
 * both callbacks read the same list choice and song index.
 */
public class Song extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	
	/**
	 * Action of the play broadcast; its "type" extra is set to "play", "prev" or "next" by
	 * sendPlayBroadcast.
	 */
	public static final String BROADCAST_PLAY = "com.evnoto.mobile.broadcast_play";
	/**
	 * Action of the seek broadcast: "seektype" is 1 when a drag starts, and 0 together with
	 * "currentposition" when it ends.
	 */
	public static final String BROADCAST_SEEKTO = "com.evnoto.mobile.broadcast_seekto";
	/**
	 * Receiving this action finishes the activity.
	 */
	public static final String BROADCAST_LOGOUT = "com.evnoto.mobile.broadcast_logout";
	Button play, next, prev, like, dislike;
	SeekBar seekBar;
	TextView MainSongTitle, MainArtist, MainRemixer, nosong;
	ImageView MainAlbum, ivSoundcloud;
	
	String currentplaylist, currentfavorites;
    /**
     * Default for every preference read, so comparing a value against it is how the code tells a
     * missing key from real data.
     */
    String connectFail = "connectfail";
    ImageLoader imageLoader = ImageLoader.getInstance();
    
    ProgressDialog progressDialog;
    AlertDialog loadingFailedDialog;
    
	/**
	 * Song list parsed from the selected preferences string; it stays null if that string was
	 * missing or failed to parse, and onResume then shows the no-song view.
	 */
	JSONArray json;
	Intent playIntent, seekToIntent;

	/**
	 * The four registered flags stop a receiver from being registered twice or unregistered while
	 * not registered, which would throw IllegalArgumentException.
	 */
	boolean playlistplaying, mLogoutBroadCastIsRegistered, mBufferBroadCastIsRegistered, 
	mPlayingButtonBroadCastIsRegistered, mPrimaryProgressBroadcastIsRegistered;
	/**
	 * Keeps the latest like task so that onPause can cancel it.
	 */
	LikeAsync songliking;
	LinearLayout llSong;
	SharedPreferences someData;
	SharedPreferences.Editor editor;
	String cat_uuid, cat_id, login_token;
	/**
	 * Set by the like task when there is no stored token or the returned token differs; nothing in
	 * this class sets it back to false.
	 */
	boolean badlogin = false;

	static final String like_url = "https://www.evnoto.com/api/like/likes";
	static final String mobile_token_name = "mobile_auth_token";
	
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
		// Read before the layout is built; if the application reports no selected song, the
		// no-song view is shown once the views exist.
		boolean songselectedstatus = ((EvnotoMobile)getApplication()).getSongSelectedStatus();
        setContentView(R.layout.song);
		// Must follow setContentView because it looks views up by id; it also loads json and the
		// playlist choice that later callbacks use.
		instantiateStuff();
		
		if (songselectedstatus == false){noSongSelected();}
    }
    
    @Override
    public void onDestroy(){
        super.onDestroy();
        if (mLogoutBroadCastIsRegistered){
        	unregisterReceiver(broadcastLogoutReceiver);
        	mLogoutBroadCastIsRegistered = false;
        	}
		// The dialog is created in instantiateStuff, so it exists here; dismissing it keeps it
		// from outliving the activity window.
		progressDialog.dismiss();
    }
    
    @Override
    protected void onPause(){
    	super.onPause();
        // These three receivers only update on-screen widgets, so they listen only while the
        // activity is in the foreground.
        if (mPlayingButtonBroadCastIsRegistered){
        	unregisterReceiver(broadcastPlayButtonReceiver);
        	mPlayingButtonBroadCastIsRegistered = false;
        	}
        if (mBufferBroadCastIsRegistered){
        	unregisterReceiver(broadcastBufferReceiver);
        	mBufferBroadCastIsRegistered = false;
        	}
        if (mPrimaryProgressBroadcastIsRegistered){
           	unregisterReceiver(broadcastPrimaryProgressReceiver);
           	mPrimaryProgressBroadcastIsRegistered = false;
           	}
        
        // With cancel(true) the background thread is interrupted and onPostExecute does not run,
        // so no result dialog appears after the screen is left.
        if (songliking != null){
        	songliking.cancel(true);
        	}
    }
   
    
	@Override
    protected void onResume(){
        super.onResume();
        boolean songloading = ((EvnotoMobile)getApplication()).getSongLoadingStatus();
      		

		// Redraws the seek bar from the stored values, because progress broadcasts sent while
		// paused were not received.
		setProgressAndDuration();

		// Loading may have started or ended while the screen was away, so the dialog is shown or
		// hidden to match the current flag.
		if (songloading == true){
			progressDialog.show();
		} else {
			progressDialog.dismiss();
		}
		
        if (mLogoutBroadCastIsRegistered == false){
            registerReceiver(broadcastLogoutReceiver, new IntentFilter(BROADCAST_LOGOUT));
            mLogoutBroadCastIsRegistered = true;
            }

        if (mBufferBroadCastIsRegistered == false){
            registerReceiver(broadcastBufferReceiver, new IntentFilter("com.evnoto.mobile.broadcastbuffer"));
            mBufferBroadCastIsRegistered = true;
            }
        
        if (mPlayingButtonBroadCastIsRegistered == false){
            registerReceiver(broadcastPlayButtonReceiver, new IntentFilter("com.evnoto.mobile.broadcastplaybutton"));
            mPlayingButtonBroadCastIsRegistered = true;
            }
        
        if (mPrimaryProgressBroadcastIsRegistered == false){
        	registerReceiver(broadcastPrimaryProgressReceiver, new IntentFilter("com.evnoto.mobile.broadcastprimaryprogress"));
            mPrimaryProgressBroadcastIsRegistered = true;
        }

          
        // The play button's tag mirrors its drawable: "pause" while playing, "play" otherwise.
        boolean playstatus = ((EvnotoMobile)getApplicationContext()).getPlayStatus();
    	if (playstatus == true){
    		play.setBackgroundResource(R.drawable.button_pause);
    		play.setTag("pause");
    	} else if (playstatus == false){
    		play.setBackgroundResource(R.drawable.button_play);
    		play.setTag("play");
    	}
    	
        // A missing list, or an index or field that fails to read from it, falls back to the
        // no-song view.
        if (json != null){
    		try {
    			setSongInfo();
    		} catch (JSONException e) {
    			e.printStackTrace();
    			noSongSelected();
    		}
    	} else {
			noSongSelected();
    	}
    }
  
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Reuses the playlist screen's menu but hides its now-playing and refresh items.
		getMenuInflater().inflate(R.menu.menu_playlist, menu);
		
        MenuItem nowplaying = menu.findItem(R.id.iSongMenu);
        nowplaying.setVisible(false);
        
        MenuItem refresh = menu.findItem(R.id.iRefresh);
        refresh.setVisible(false);
		return true;
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		switch(item.getItemId())
		{	
		// Up returns to Playlist; CLEAR_TOP closes the activities above an existing Playlist
		// instance, and this activity finishes as well.
		case android.R.id.home:
			Intent parentActivityIntent = new Intent(this, Playlist.class);
			parentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(parentActivityIntent);
			finish();
			break;
		case R.id.iExtraInfo:
			Intent openExtraInfoActivity = new Intent(this, ExtraInfo.class);
			startActivity(openExtraInfoActivity);
			break;
		default:
			// Unhandled items go to the superclass, whose result is returned.
			handled = super.onOptionsItemSelected(item);
			break;
		}
		
		return handled;
	}
  
    
    @Override
    public void onClick(View v){

    	// Picks the stored JSON string of the active list; when it was missing (equal to
    	// connectFail), every button press is ignored.
    	String selectedplaylist;
    	if (playlistplaying == true){
        	selectedplaylist = currentplaylist;
    	} else {
        	selectedplaylist = currentfavorites;
    	}
           		
    	if (selectedplaylist.equals(connectFail) == false){
    	
    	boolean songloading = ((EvnotoMobile)getApplication()).getSongLoadingStatus();
        boolean service = ((EvnotoMobile)getApplication()).getServiceStatus();
        int oldsongindex;
		// Current index in the active list, kept by the application; the prev and next bounds are
		// checked against it.
		if (playlistplaying == true){
			oldsongindex = ((EvnotoMobile)getApplicationContext()).getSongIndex();
		} else {
			oldsongindex = ((EvnotoMobile)getApplicationContext()).getSongIndexFavs();
		}
        
        switch (v.getId()){
        // Like and dislike toggle against the stored score in changeLikeScore; for example,
        // pressing like on a liked song (1) sends 0.
        case R.id.bLike:
			try {
				changeLikeScore(oldsongindex, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
        case R.id.bDislike:
        	try {
				changeLikeScore(oldsongindex, false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
        		break;
        case R.id.bPlay:
    		// Play is ignored while a song is loading; with the service running it is sent the
    		// "play" broadcast, otherwise the service is started for the current index.
    		if (songloading == false){
        		if (service == true){
        			sendPlayBroadcast("play");
        		} else {
        			startMusicService(oldsongindex);
        		}
    		}
    		break;
        case R.id.bPrev:
        	// Only moves when a previous song exists; at index 0 nothing happens and no dialog
        	// appears.
        	if (oldsongindex > 0){
        		progressDialog.show();
        		// A running service handles the move itself; without one, the index is lowered
        		// here first, so for index 3 the stored index becomes 2, while startMusicService
        		// resets the play-status entry at 3.
        		if (service == true){
        			sendPlayBroadcast("prev");
        		} else {
        			if (playlistplaying == true){
                    	((EvnotoMobile)getApplication()).setSongIndex(oldsongindex - 1);
        			} else {
                    	((EvnotoMobile)getApplication()).setSongIndexFavs(oldsongindex - 1);
        			}
                	startMusicService(oldsongindex);
        		}
        	}
        		break;
        case R.id.bNext:
        	// Upper bound comes from json.length(): with 10 songs, next works up to index 8,
        	// moving to 9.
        	if (oldsongindex < json.length() - 1){
        		progressDialog.show();
        		if (service == true){
        			sendPlayBroadcast("next");
        		} else {
        			if (playlistplaying == true){
                    	((EvnotoMobile)getApplication()).setSongIndex(oldsongindex + 1);
        			} else {
                    	((EvnotoMobile)getApplication()).setSongIndexFavs(oldsongindex + 1);
        			}
                	startMusicService(oldsongindex);
        		}
        	}
        		break;
        	}
        }
    }

    
    /**
     * Hides the song panel and any loading dialog, leaving only the no-song message.
     */
    private void noSongSelected(){
    	llSong.setVisibility(View.GONE);
    	progressDialog.dismiss();
    	nosong.setVisibility(View.VISIBLE);
    }

    
	/**
	 * Clears the play-status entry at the given index in the active list's array, stores the array
	 * back, then starts MusicService; callers that change songs set the new index before this
	 * call.
	 */
	private void startMusicService(int oldsongindex){
		if (playlistplaying == true){
			int[] songlistplaystatus = ((EvnotoMobile)getApplication()).getSongListPlayStatus();
			// The index must lie inside the array the application returns, or this throws
			// ArrayIndexOutOfBoundsException.
			songlistplaystatus[oldsongindex] = 0;
			((EvnotoMobile)getApplication()).setSongListPlayStatus(songlistplaystatus);
		} else {
			int[] songlistplaystatusfavs = ((EvnotoMobile)getApplication()).getSongListPlayStatusFavs();
			songlistplaystatusfavs[oldsongindex] = 0;
			((EvnotoMobile)getApplication()).setSongListPlayStatusFavs(songlistplaystatusfavs);

		}
		
		Intent serviceintent = new Intent(this, MusicService.class);
		startService(serviceintent);
	}
    
    
    private void instantiateStuff() {
    	// Both intents are built once and reused; extras stay on them between sends, so each send
    	// overwrites only the keys it needs.
    	playIntent = new Intent(BROADCAST_PLAY);
    	seekToIntent = new Intent(BROADCAST_SEEKTO);
    	

    	Toolbar toolbar = (Toolbar) findViewById(R.id.tbSong);
    	setSupportActionBar(toolbar);
    
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	getSupportActionBar().setDisplayShowTitleEnabled(false);
    	
		play = (Button) findViewById(R.id.bPlay);
	    next = (Button) findViewById(R.id.bNext);
	    prev = (Button) findViewById(R.id.bPrev);
	    like = (Button) findViewById(R.id.bLike);
	    dislike = (Button) findViewById(R.id.bDislike);
	    
	    llSong = (LinearLayout) findViewById(R.id.llSong);
	    nosong = (TextView) findViewById(R.id.tvNoSong);
	    
        seekBar = (SeekBar) findViewById(R.id.sbMusicPlayer);
        seekBar.setOnSeekBarChangeListener(this);
        
        ivSoundcloud = (ImageView) findViewById(R.id.ivSoundcloud);
        // The image's tag holds the song's link, set in setSongInfo; tapping it opens that link in
        // any app that handles browsable VIEW intents.
        ivSoundcloud.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v){
                String url = (String) v.getTag();

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(url));
                startActivity(intent);
        	}
        });
        
        play.setOnClickListener(this);
        next.setOnClickListener(this);
		prev.setOnClickListener(this);
		like.setOnClickListener(this);
		dislike.setOnClickListener(this);
	    
		MainAlbum = (ImageView) findViewById(R.id.ivMainAlbum);
	    MainSongTitle = (TextView) findViewById(R.id.tvMainSongTitle);
	    MainArtist = (TextView) findViewById(R.id.tvMainArtist);
	    MainRemixer = (TextView) findViewById(R.id.tvMainRemixer);
	    	    
	    // One dialog serves both song loading and like requests; touches outside it do not close
	    // it.
	    progressDialog = new ProgressDialog(this);
	    progressDialog.setMessage(getResources().getString(R.string.loading)); // Setting Message
	    progressDialog.setCanceledOnTouchOutside(false);
	    
	    // Shown when the service reports a load failure; setCancelable(true) below overrides the
	    // builder's false, so back presses and outside taps close it.
	    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	    alertDialogBuilder.setMessage(getResources().getString(R.string.loadingfailed)).setCancelable(false);

	    loadingFailedDialog = alertDialogBuilder.create();
	    loadingFailedDialog.setCanceledOnTouchOutside(true);
		loadingFailedDialog.setCancelable(true);
		
		// Preferences hold the list choice, login token, chosen category ids and both list JSON
		// strings; a missing key reads as connectFail.
		someData = getSharedPreferences("categorymoods_file", Context.MODE_PRIVATE);
      	editor = someData.edit();
      	
      	// Any value other than "playlist", including a missing key, selects favorites.
      	String whichplaylist = someData.getString("whichplaylist", connectFail);
      	if (whichplaylist.equals("playlist")){
      		playlistplaying = true;
      	} else {
      		playlistplaying = false;
      	}
      	login_token = someData.getString("login_token",connectFail);
		cat_uuid = someData.getString("chosenmooduuid",connectFail);
  		cat_id = someData.getString("chosenmoodid",connectFail);
  		
  		// Only the active list's string is read; the other list field stays null.
  		String selectedplaylist;
      	if (playlistplaying == true){
      		currentplaylist = someData.getString("currentplaylist", connectFail);
          	selectedplaylist = currentplaylist;

        } else {
      		currentfavorites = someData.getString("currentfavorites",connectFail);
          	selectedplaylist = currentfavorites;

      	}
  	
        if (selectedplaylist.equals(connectFail) == false){
        	// A string that fails to parse leaves json null.
        	try {
				json = new JSONArray(selectedplaylist);
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
		
    }

    
    /**
     * Posts the new score as a URL-encoded form, with the login token in a "mobiletoken" header.
     * Returns the response body on HTTP 200 when a token cookie comes back; on any other status,
     * or with no such cookie, it returns null. Network failures throw IOException to the caller.
     */
    public String likeASong (int song_score, int song_id, String song_uuid) throws IOException, JSONException{
    	String success_or_fail = null;
    	URL url = new URL(like_url);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("POST");
        con.setDoInput(true);
        con.setDoOutput(true);
        con.addRequestProperty("mobiletoken", login_token);

        try {
            // HashMap keeps no insertion order, so the form fields may be sent in any order.
            Map<String,String> map = new HashMap<>();
            map.put("song_score", song_score + "");
            map.put("song_id", song_id + "");
            map.put("song_uuid", song_uuid);
            map.put("cat_uuid", cat_uuid);
            map.put("cat_id", cat_id);
            
            // Closing the writer flushes the form body before the response code is requested.
            OutputStream os = con.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(getQuery(map));
            writer.close();
            os.close();   
            
            if(con.getResponseCode() != 200) {
                return success_or_fail;
            }
            
            InputStream in = new BufferedInputStream(con.getInputStream());
            success_or_fail = convertStreamToString(in);

            
            String cookies = con.getHeaderField("Set-Cookie");
            if (cookies == null){
            	cookies = con.getHeaderField("set-cookie");
            }
            
            // the server echoes the login token back as a cookie; a different token means the login expired
            boolean login_cookie = cookies != null && cookies.contains(mobile_token_name);
            if (login_cookie){
	            int index = cookies.indexOf(mobile_token_name);
	            // Takes the text between "mobile_auth_token=" (the +1 skips the '=') and the next
	            // ';' after it, or the end of the header. For example, "mobile_auth_token=abc;
	            // Path=/" yields "abc".
	            int end = cookies.indexOf(";", index);
	            String token = cookies.substring(index + mobile_token_name.length() + 1, end < 0 ? cookies.length() : end);
	            
	            // A mismatch does not change the return value; the body is still returned, and
	            // badlogin makes onPostExecute show the re-login popup instead.
	            if (token.equals(login_token) == false){
	            	badlogin = true;
	            }
            } else {
            	return null;
            }
            
        } finally {
             con.disconnect(); 
        }

		return success_or_fail;

    }
        
    
    /**
     * The \A delimiter matches only at the start of input, so next() returns the whole stream as
     * one token; an empty stream gives "".
     */
    public static String convertStreamToString(InputStream is) {
    	// converts the stream to a java readable string
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    
    /**
     * Pressing Ok shows the loading dialog and starts LogoutAsync with connectFail.
     */
    private void reLoginPopup(){
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setMessage("Login Information Has Expired, Please Login Again.");
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok",
		        new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	progressDialog.show();
		            	LogoutAsync log_me_out = new LogoutAsync(Song.this, connectFail);
		            	log_me_out.execute();	            
		            }
		        });
		alertDialog.show();

    }
    
    
	/**
	 * Reads the score at the given index and starts LikeAsync with the toggled score; the JSON
	 * stays unchanged until the server accepts the change. A stored score outside -1, 0 and 1
	 * matches no case, so 0 is sent.
	 */
	private void changeLikeScore(int songindex, boolean liking) throws JSONException{
		
		//get current song
		JSONObject songitem = json.getJSONObject(songindex);
		int old_like_score = songitem.getInt("like_score");
		int new_like_score = 0;
		
		if (liking == true){
			switch(old_like_score){
			case -1: // disliked or neutral becomes liked
			case 0:
				new_like_score = 1;
				break;
			case 1: // liking again clears the like
				new_like_score = 0;
				break;
			}
		} else {
			switch(old_like_score){
			case -1: // disliking again clears the dislike
				new_like_score = 0;
				break;
			case 0:  // neutral or liked becomes disliked
			case 1:
				new_like_score = -1;
				break;
			}
		}
		
		int song_id = songitem.getInt("id");
		String song_uuid = songitem.getString("uuid");
	
	    // The new task replaces songliking, so onPause can cancel only the latest one.
	    songliking = new LikeAsync(this, new_like_score, song_id, song_uuid, old_like_score, songindex, playlistplaying);
		songliking.execute();
	}

	
	/**
	 * Highlights at most one of the two buttons; a score outside -1 to 1 leaves both drawables as
	 * they were.
	 */
	private void updateLikeButton(int like_score){
		
		switch(like_score){
		case -1:
			like.setBackgroundResource(R.drawable.button_like);
			dislike.setBackgroundResource(R.drawable.button_dislike_highlighted);
			break;
		case 0:
			like.setBackgroundResource(R.drawable.button_like);
			dislike.setBackgroundResource(R.drawable.button_dislike);
			break;
		case 1:
			like.setBackgroundResource(R.drawable.button_like_highlighted);
			dislike.setBackgroundResource(R.drawable.button_dislike);
			break;
		}
	}
	

	/**
	 * Inner task so it can use the activity's token, json, editor and dialog; the network call
	 * runs off the main thread and the result is applied back on it.
	 */
	public class LikeAsync extends AsyncTask<Void,Void,String>{
		
		Context context;
		int song_score, song_id, old_song_score, songindex;
		String song_uuid;
		boolean playlistorfav;
		
		private LikeAsync(Context context, int song_score, int song_id, String song_uuid, int old_song_score, int songindex, boolean playlistorfav){
			this.context = context;
			this.song_score = song_score;
			this.song_id = song_id;
			this.song_uuid = song_uuid;
			this.old_song_score = old_song_score;	
			this.songindex = songindex;
			this.playlistorfav = playlistorfav;
		}
		
		@Override
		protected void onPreExecute(){
			progressDialog.show();		
		}
		
		@Override
		protected String doInBackground(Void... params) {
			String s = null;
			
			// With no stored token, no request is made and badlogin alone triggers the re-login
			// popup.
			if (!login_token.equals(connectFail)) {
				try {
					s = likeASong(song_score, song_id, song_uuid);
				} catch (IOException | JSONException e) {
					e.printStackTrace();
				}
			} else {
				badlogin = true;
			}
			
			return s;
		}
		
		
	    @Override
	    protected void onPostExecute(String result) {
	    	// Leaves the dialog up while a song is still loading, so it is not hidden during a
	    	// load the buffer receiver reports on.
	    	boolean songloading = ((EvnotoMobile)context.getApplicationContext()).getSongLoadingStatus();
      		if (songloading == false){
      			progressDialog.dismiss();
      		}
      		
      		// badlogin is checked first, so an expired login takes precedence over a null result.
      		if (badlogin){ 
                reLoginPopup();
            } else if (result == null) {
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Evnoto Connection Error");
                alertDialog.setMessage("Either our servers are down or your internet is acting funky!");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok",
            		new DialogInterface.OnClickListener() {
            			public void onClick(DialogInterface dialog, int which) {
            				// do nothing
                }
            });
			
            alertDialog.show();
		
            } else {
		    
		
			//store the new score in the current song
            try {
		        // Writes the accepted score into the cached JSON, saves the whole list string back
		        // to preferences under the active list's key, then updates the buttons.
		        JSONObject songitem = json.getJSONObject(songindex);
				songitem.put("like_score", song_score);
				json.put(songindex, songitem);
				
				if (playlistplaying == true){
					currentplaylist = json.toString();
					editor.putString("currentplaylist", currentplaylist);
				} else {
					currentfavorites = json.toString();
					editor.putString("currentfavorites", currentfavorites);
				}
				editor.apply();
				

				updateLikeButton(song_score);
			} catch (JSONException e) {
				e.printStackTrace();
			}
            }
	    }
	}
	
	
	/**
	 * Draws the entry at the application's current index for the active list; an out-of-range
	 * index or a missing field throws JSONException, which onResume turns into the no-song view
	 * and the buffer receiver only logs.
	 */
	private void setSongInfo() throws JSONException{
    	
        int songindex;
		if (playlistplaying == true){
			songindex = ((EvnotoMobile)getApplicationContext()).getSongIndex();
		} else {
			songindex = ((EvnotoMobile)getApplicationContext()).getSongIndexFavs();
		}
		
        JSONObject songitem = json.getJSONObject(songindex);
        int like_score = songitem.getInt("like_score"); 

        updateLikeButton(like_score);

        // A null img_link falls back to the bundled cover; otherwise the value becomes a file name
        // with .jpg under the album covers path.
        if (songitem.isNull("img_link") == false){
      	   String img_src = "https://www.evnoto.com/Evnoto/static/album_covers/" + songitem.getString("img_link") + ".jpg";
      	   imageLoader.displayImage(img_src, MainAlbum);
        } else {
      	   MainAlbum.setImageResource(R.drawable.default_album);
        }
        
        // A remixer "X" is shown as "(X Remix)"; with none, that line is removed from the layout.
        if (songitem.isNull("remixer") == false){
      	   MainRemixer.setText("(" + songitem.getString("remixer") + " Remix)");
      	   MainRemixer.setVisibility(View.VISIBLE);
        } else {
      	   MainRemixer.setVisibility(View.GONE);
        }

        MainSongTitle.setText(songitem.getString("songtitle"));
        MainArtist.setText(songitem.getString("artist"));
        ivSoundcloud.setTag(songitem.getString("soundurl"));
	}
	
	
	/**
	 * Joins the pairs as key=value with & between them, encoding both sides as UTF-8 form data in
	 * map order, e.g. {a=1, b=x y} gives "a=1&b=x+y".
	 */
	private String getQuery(Map<String,String> params) throws UnsupportedEncodingException {        
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String,String> entry : params.entrySet()){
            if (first) {
                first = false;
            } else {
                result.append("&");
            }
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }
    

    /**
     * Overwrites the type extra on the shared intent before each send.
     */
    private void sendPlayBroadcast(String type){
    	playIntent.putExtra("type", type);
    	sendBroadcast(playIntent);
	}


	/**
	 * Progress is drawn from the service's broadcasts, so drags are acted on only when they start
	 * and stop.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// seektype 1 marks the start of a drag; no position is sent yet.
		seekToIntent.putExtra("seektype", 1);
		sendBroadcast(seekToIntent);
	}


	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// On release, a running service gets the bar's position with seektype 0; with no service,
		// the dropped position is discarded and the current song is started instead.
		boolean service = ((EvnotoMobile)getApplication()).getServiceStatus();
		if (service == true){
			int currentposition = seekBar.getProgress();
			seekToIntent.putExtra("currentposition", currentposition);
			seekToIntent.putExtra("seektype", 0);
			sendBroadcast(seekToIntent);
		} else {
	        int oldsongindex;
			if (playlistplaying == true){
				oldsongindex = ((EvnotoMobile)getApplicationContext()).getSongIndex();
			} else {
				oldsongindex = ((EvnotoMobile)getApplicationContext()).getSongIndexFavs();
			}
			startMusicService(oldsongindex);
		}
	}
	
	
    /**
     * Re-reads the play state from the application rather than from intent extras and sets the
     * button to match.
     */
    private BroadcastReceiver broadcastPlayButtonReceiver  = new BroadcastReceiver(){
   	 
        @Override
        public void onReceive(Context context, Intent intent) {
        	boolean playstatus = ((EvnotoMobile)getApplicationContext()).getPlayStatus();
        	if (playstatus == true){
        		play.setBackgroundResource(R.drawable.button_pause);
        		play.setTag("pause");
        	} else if (playstatus == false){
        		play.setBackgroundResource(R.drawable.button_play);
        		play.setTag("play");
        	}
       }
 };
    
    
    private BroadcastReceiver broadcastBufferReceiver  = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent bufferIntent) {
        	boolean songloading = ((EvnotoMobile)context.getApplicationContext()).getSongLoadingStatus();
        	
        	// newsong defaults to 1 when absent, so a bare broadcast redraws the song info; a
        	// value of 2 skips the redraw and shows the failure dialog.
        	int newsong = bufferIntent.getIntExtra("newsong",1);
        	if (newsong == 1){
	           	try {
        			setSongInfo();
        		} catch (JSONException e) {
        			e.printStackTrace();
        		}
        
        	}

      		if (songloading == true){
      			progressDialog.show();
      		} else {
      			progressDialog.dismiss();
      		}
      		
      		
      		// newsong == 2 signals that the song failed to load
  			if (newsong == 2){
  				loadingFailedDialog.show();
           	}

   }
    };
    
    
    /**
     * Registered from onResume until onDestroy, so a logout also closes this screen while it is in
     * the background.
     */
    private BroadcastReceiver broadcastLogoutReceiver  = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
        	finish();
   		}
    };
    
    
    private BroadcastReceiver broadcastPrimaryProgressReceiver  = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
	            setProgressAndDuration();
   		}
    };
    
    
	/**
	 * Secondary progress scales duration by the buffer percent with integer division, e.g.
	 * duration 999 at 50 gives 999*50/100 = 499. The max is set before the progress so the
	 * progress is not clamped to an older, smaller max.
	 */
	private void setProgressAndDuration(){
	    int primaryProgress = ((EvnotoMobile)getApplicationContext()).getPrimaryProgress();
	    int duration = ((EvnotoMobile)getApplicationContext()).getDuration();
	    int bufferTotal = ((EvnotoMobile)getApplicationContext()).getBufferTotal();    
	    
        seekBar.setMax(duration);
        seekBar.setSecondaryProgress(duration * bufferTotal/100);
	    seekBar.setProgress(primaryProgress);
	}

}
