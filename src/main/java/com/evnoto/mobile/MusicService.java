/*
 * Streams songs from a stored JSON list through one MediaPlayer, keeping the shared EvnotoMobile
 * application object updated with play, loading, progress and per-song play-status values, and
 * announcing changes by broadcasts. onCreate takes audio focus, registers four receivers and, if
 * focus is granted, builds the player, which reads the active list from SharedPreferences and
 * prepares the song at the stored index. A track change runs from nextSong, prevSong or the click
 * receiver through indexChanger and preSetSong to prepareAsync, then onPrepared and playMedia.
 * Pausing or finishing starts a one-minute thread that stops the service unless playback resumes
 * first. The flags waitprepare and waitpreparenoisy decide whether a freshly prepared song starts.
 */
package com.evnoto.mobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicService extends Service
implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
MediaPlayer.OnInfoListener, AudioManager.OnAudioFocusChangeListener,
MediaPlayer.OnBufferingUpdateListener {
	
	/**
	 * preSetSong builds each stream URL as sc_baseurl, then the song's "stream_id", then
	 * sc_clientid; for stream_id "123" the id sits between the two constants.
	 */
	private static final String sc_baseurl = "https://api.soundcloud.com/tracks/";
	private static final String sc_clientid = "/stream?client_id=YOUR_SOUNDCLOUD_CLIENT_ID";
	/**
	 * notify, startForeground and cancel all use this one id, so each new song replaces the
	 * previous notification instead of adding one.
	 */
	private static final int NOTIFICATION_ID = 1;
	private MediaPlayer mediaplayer;
	/**
	 * Listeners of these actions read state from the application object; only the buffer intent
	 * carries an extra, "newsong".
	 */
	public static final String BROADCAST_BUFFER = "com.evnoto.mobile.broadcastbuffer";
	public static final String BROADCAST_PLAYBUTTON = "com.evnoto.mobile.broadcastplaybutton";
	public static final String BROADCAST_REMOVEPLAY = "com.evnoto.mobile.broadcastremoveplay";
	public static final String BROADCAST_PRIMARY_PROGRESS = "com.evnoto.mobile.broadcastprimaryprogress";
	/**
	 * Built once in onCreate and reused for every send; bufferIntent's "newsong" extra is
	 * overwritten on each send.
	 */
	Intent bufferIntent;
	Intent playButtonIntent;
	Intent removePlayIntent;
	Intent primaryProgressIntent;
	SharedPreferences someData;
	/**
	 * The active song list; the indices from getSongIndex or getSongIndexFavs point into it.
	 */
	JSONArray json;
	WifiManager.WifiLock wifiLock;
	String currentplaylist;
	String currentfavorites;
	AudioManager audioManager;
	Thread timer;
	/**
	 * Selects which index and play-status array apply: true uses getSongIndex and
	 * SongListPlayStatus, false uses the Favs variants.
	 */
	boolean playlistplaying;
	/**
	 * waitprepare is true while focus is transiently lost, and waitpreparenoisy after the noisy
	 * broadcast; onPrepared checks both before starting a prepared song.
	 */
	boolean waitprepare = false;
	boolean waitpreparenoisy = false;
	/**
	 * Set on a transient focus loss while playing or loading; on regaining focus, playback resumes
	 * only if it is set.
	 */
	boolean pausedbyfocusloss = false;
	/**
	 * Default for every preference read: it is not "playlist", so favorites is chosen, and it does
	 * not parse as a JSON array, so setup stops the service.
	 */
	String connectFail = "connectfail";
	@Override
	public void onCreate() {
		   ((EvnotoMobile) getApplication()).setServiceStatus(true);
		   bufferIntent = new Intent(BROADCAST_BUFFER);
		   playButtonIntent = new Intent(BROADCAST_PLAYBUTTON);
		   removePlayIntent = new Intent(BROADCAST_REMOVEPLAY);
		   primaryProgressIntent = new Intent(BROADCAST_PRIMARY_PROGRESS);
	       audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
	       int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	       // The receivers are registered whether or not focus is granted, so onDestroy can
	       // unregister all four even after the stopSelf below.
	       registerReceiver(broadcastPlayReceiver, new IntentFilter("com.evnoto.mobile.broadcast_play"));
	       registerReceiver(broadcastClickReceiver, new IntentFilter("com.evnoto.mobile.broadcast_click"));
	       registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		   registerReceiver(seekToReceiver, new IntentFilter("com.evnoto.mobile.broadcast_seekto"));
	       // Without focus no player is created and mediaplayer stays null, which the receivers
	       // and onDestroy check for.
	       if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
	           setupHandler();
			   initMediaPlayer();
	       }
	       else {
	    	   this.stopSelf();
	       }
	}
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The start intent is ignored, since all setup happens in onCreate, and the system does
        // not recreate the service after killing it.
        return START_NOT_STICKY;
    }
	private final Handler handler = new Handler();
	/**
	 * Reschedules itself every 1000 ms on the handler until onDestroy removes it.
	 */
	private Runnable updateSeekBar = new Runnable() {					
        @Override
        public void run() {
        	logMediaPosition();
            handler.postDelayed(this, 1000);
        }
    };
	private void setupHandler() {
		// Removing any pending post first keeps one copy of the loop running.
		handler.removeCallbacks(updateSeekBar);
		handler.postDelayed(updateSeekBar, 1000);
    }
	private void logMediaPosition() {
		// Publishes only while playing; while paused or loading, the stored progress keeps its
		// last value.
		if (mediaplayer != null && mediaplayer.isPlaying()) {
	        ((EvnotoMobile) getApplication()).setPrimaryProgress(mediaplayer.getCurrentPosition());
	        ((EvnotoMobile) getApplication()).setDuration(mediaplayer.getDuration());
			sendBroadcast(primaryProgressIntent);
		}
	}
	@Override
	public void onTaskRemoved(Intent rootIntent) {
	    super.onTaskRemoved(rootIntent);
	    // Removing the app's task stops playback along with the service.
	    this.stopSelf();
	}
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    // Stopping the loop first keeps it from rescheduling forever on the handler after the
	    // service is gone.
	    handler.removeCallbacks(updateSeekBar);
		if (mediaplayer != null) {
			if (mediaplayer.isPlaying()) {
			    // Release if playing and media PLAYER
				mediaplayer.stop();
			}
			mediaplayer.release();
			mediaplayer = null;
		}
		// Release the wifi lock
		if (wifiLock != null) {
    		wifiLock.release();
		}
    	// Reset
	    ((EvnotoMobile) getApplication()).setBufferTotal(0);
	    ((EvnotoMobile) getApplication()).setDuration(0);
	    ((EvnotoMobile) getApplication()).setPrimaryProgress(0);
		sendBroadcast(primaryProgressIntent);
    	audioManager.abandonAudioFocus(this);
		((EvnotoMobile) getApplication()).setServiceStatus(false);
	    ((EvnotoMobile) getApplication()).setPlayStatus(false);
	    ((EvnotoMobile) getApplication()).setSongLoadingStatus(false);
		// With loading already set false, this tells listeners no song is loading.
		sendBufferingBroadcast(0);
		unregisterReceiver(broadcastPlayReceiver);
		unregisterReceiver(broadcastClickReceiver);
		unregisterReceiver(noisyReceiver);
		unregisterReceiver(seekToReceiver);
	}
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		// Buffering start and end only toggle the loading flag; "newsong" is 0 both times, so
		// listeners read the flag itself. Returning false reports the info as unhandled.
		switch (what) {
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
		    ((EvnotoMobile) getApplication()).setSongLoadingStatus(true);
			sendBufferingBroadcast(0);
	    	break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
		    ((EvnotoMobile) getApplication()).setSongLoadingStatus(false);
			sendBufferingBroadcast(0);
            break;
		}
	 	return false;
     }
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		((EvnotoMobile) getApplication()).setSongLoadingStatus(false);
		sendBufferingBroadcast(2);
		return true;
	}
	@Override
	public void onPrepared(MediaPlayer mp) {
		((EvnotoMobile) getApplication()).setSongLoadingStatus(false);
		sendBufferingBroadcast(0);
		if (waitprepare == false && waitpreparenoisy == false) {
			playMedia();
		}
    	else if (waitprepare == false && waitpreparenoisy == true){
    		startKillService();
    	}
	}
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	    ((EvnotoMobile) getApplication()).setBufferTotal(percent);
	}
	@Override
	public void onCompletion(MediaPlayer mp) {
        int songindex;
        if (playlistplaying == true) {
        	songindex = ((EvnotoMobile) getApplicationContext()).getSongIndex();		
        }
        else {
        	songindex = ((EvnotoMobile) getApplicationContext()).getSongIndexFavs();
        }
		if (songindex == json.length() - 1) {
			((EvnotoMobile) getApplication()).setPlayStatus(false);				
			sendBroadcast(playButtonIntent);
			cancelNotification();
			startKillService();
		}
		else {
			try {
				nextSong();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	/**
	 * The partial wake mode keeps the CPU running during playback, and the wifi lock keeps the
	 * stream connected.
	 */
	private void initMediaPlayer() {
        //initiate and register listeners for media player
		mediaplayer = new MediaPlayer();
		mediaplayer.setOnCompletionListener(this);
		mediaplayer.setOnErrorListener(this);
		mediaplayer.setOnPreparedListener(this);
		mediaplayer.setOnInfoListener(this);
        mediaplayer.setOnBufferingUpdateListener(this);
		mediaplayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		// Lock wifi
        WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
        wifiLock.acquire();
	    someData = getSharedPreferences("categorymoods_file", Context.MODE_PRIVATE);
		// Any stored value other than "playlist", including a missing key, selects favorites.
		if (someData.getString("whichplaylist", connectFail).equals("playlist")) {
			playlistplaying = true;
		}
		else {
			playlistplaying = false;
		}
		String selectedplaylist = "";
		if (playlistplaying == true) {
			currentplaylist = someData.getString("currentplaylist", connectFail);
			selectedplaylist = currentplaylist;
		}
		else {
			currentfavorites = someData.getString("currentfavorites", connectFail);
			selectedplaylist = currentfavorites;
		}
        try {
        	// Stored list text that is not a JSON array lands in the catch below, and no song is
        	// prepared: with nothing to play, the service stops.
        	json = new JSONArray(selectedplaylist);
        	preSetSong();
        }
        catch(JSONException e) {
        	e.printStackTrace();
        	stopSelf();
        }
	}
	/**
	 * Does nothing if already playing; otherwise it starts playback, shows the foreground
	 * notification and cancels any pending stop.
	 */
	public void playMedia() {
		if(!mediaplayer.isPlaying()) {
			mediaplayer.start();
			((EvnotoMobile) getApplication()).setPlayStatus(true);				
			sendBroadcast(playButtonIntent);
			try {
				// A failure to build the notification is only logged; playback continues.
				initNotification();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			stopKillService();
		}
	}
	/**
	 * Counterpart of playMedia: it drops foreground status and starts the one-minute countdown
	 * that ends the service.
	 */
	public void pauseMedia() {
		if(mediaplayer.isPlaying()) {
			mediaplayer.pause();
			((EvnotoMobile) getApplication()).setPlayStatus(false);				
			sendBroadcast(playButtonIntent);
			cancelNotification();
			startKillService();
		}
	}
	@Override
	public void onAudioFocusChange(int focusChange) {
		// Read once on entry; each case below uses this snapshot.
		boolean songloading = ((EvnotoMobile) getApplication()).getSongLoadingStatus();
	    switch (focusChange) {
	        case AudioManager.AUDIOFOCUS_GAIN:
	        	waitprepare = false;
	            // Resume MediaPlayer and restore volume
	            if (mediaplayer != null) {
	            	mediaplayer.setVolume(1.0f, 1.0f);// allow music volume

	            }
	        	// Resumes only if an earlier transient loss paused it, no song is still loading
	        	// and no noisy hold is set. A song that was loading during the loss starts later
	        	// in onPrepared instead, because waitprepare is now false.
	        	if (mediaplayer != null && pausedbyfocusloss && !songloading && !waitpreparenoisy) {
	            	playMedia();
	        	}
            	pausedbyfocusloss = false;
	            break;
	        case AudioManager.AUDIOFOCUS_LOSS:
	            // Lost focus for an unbounded amount of time, stop MediaPlayer and release resources
	        	stopSelf();
	            break;
	        // Pauses the player directly rather than through pauseMedia, so no one-minute stop is
	        // scheduled during a short interruption such as a call.
	        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				if (songloading) {
					pausedbyfocusloss = true;
				}
	        	// Lost focus for a short time, pause MediaPlayer and don't release resources
	            if (mediaplayer.isPlaying()) {
	                mediaplayer.pause();
	                pausedbyfocusloss = true;
	    			((EvnotoMobile) getApplication()).setPlayStatus(false);
	  	            // update the button
	  				sendBroadcast(playButtonIntent);
	  				// Remove notification
	  				cancelNotification();
	            }
	        	// Set even when nothing was playing, so a song that finishes preparing during the
	        	// loss stays silent.
	        	waitprepare = true;
	            break;
	        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
	            // Lost focus for a short time, lower volume and don't release MediaPlayer resources
	            mediaplayer.setVolume(0.1f, 0.1f);
	            break;
	    }
	}
	private void startKillService() {
    	// Interrupting any earlier countdown keeps one running, and each pause restarts the full
    	// minute.
    	stopKillService();
		timer = new KillServiceThread();
		timer.start();
	}
	public void stopKillService() {
		if (timer != null && timer.isAlive()) {
			// The interrupt makes sleep throw InterruptedException, so the thread ends without
			// stopping the service.
			timer.interrupt();
		}
	}
	public class KillServiceThread extends Thread {
        @Override
        public void run() {
    		// Stop the service (releasing player and wifi) unless interrupted
            try { 
                sleep(60000); // Waits 1 minute before stopping.
                stopSelf();
            } catch (InterruptedException e) { 
                e.printStackTrace(); 
            }
            
        }
	}
	@SuppressWarnings("deprecation")
	private void initNotification() throws JSONException {
        int songindex;
        if (playlistplaying == true) {
        	songindex = ((EvnotoMobile) getApplicationContext()).getSongIndex();		
        }
        else {
        	songindex = ((EvnotoMobile) getApplicationContext()).getSongIndexFavs();
        }
        // Example: artist "A", songtitle "B" and remixer "C" give "A - B (C Remix)"; a null
        // remixer leaves the suffix empty.
        JSONObject songitem = json.getJSONObject(songindex);
        String remixer = "";
        if (!songitem.isNull("remixer")) {
        	 remixer = " (" + songitem.getString("remixer") + " Remix)";
        }
        String songtitle = songitem.getString("songtitle");
        String artist = songitem.getString("artist");
        // Create intent that will be fired when the notification is clicked      
        Intent notificationIntent = new Intent(this, Song.class);  
        // SINGLE_TOP reuses a Song activity already at the top, and FLAG_CANCEL_CURRENT replaces
        // the earlier pending intent.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(  
                       this,   
                       0,   
                       notificationIntent,  
                       PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        
        Resources res = this.getResources();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        
        CharSequence ticker_text = artist + " - "+ songtitle + remixer;
        CharSequence content_title = "Evnoto";
        CharSequence content_text = artist + " - "+ songtitle + remixer;
        
        builder.setContentIntent(contentIntent)                            
                        .setSmallIcon(R.drawable.statusbar_icon)
                        .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.statusbar_icon))
                        .setTicker(ticker_text)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(content_title)
                        .setContentText(content_text);
        Notification n = builder.build(); 
        nm.notify(NOTIFICATION_ID, n);
        // Reusing the same notification for foreground status keeps one entry shown while the
        // service runs in the foreground.
        startForeground(NOTIFICATION_ID, n);
	}
	private void cancelNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);          
        nm.cancel(NOTIFICATION_ID);
        // Dropping foreground status lets the system kill the paused service.
        stopForeground(true);
	}
    private BroadcastReceiver broadcastPlayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any user action clears the noisy hold, so the next prepared song may start on its
            // own again.
            waitpreparenoisy = false;
            if (mediaplayer != null) {
		        String type = intent.getStringExtra("type");
			    // "play" toggles based on the stored play status, "next" and "prev" step through
			    // the list, and any other type does nothing.
			    if ("play".equals(type)) {			    					    	
			    	boolean play = ((EvnotoMobile) getApplicationContext()).getPlayStatus();
		        	if (play == false) {
		        		playMedia();
		        	}
		        	else if(play == true) {
		        		pauseMedia();
		        	}
			    }
			    else if ("next".equals(type)) {
			        try {
						nextSong();
					} catch (JSONException e) {
						e.printStackTrace();
					}
			    }
			    else if ("prev".equals(type)) {
			    	try {
			        	prevSong();
					} catch (JSONException e) {
						e.printStackTrace();
					}
			    }
            }
        }
    };
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            	// Set before pausing so that a song still preparing stays paused when onPrepared
            	// runs.
            	waitpreparenoisy = true;
            	if (mediaplayer != null) {
	        		pauseMedia();
            	}
            }
        }
    };
    private BroadcastReceiver seekToReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// As play on the Song screen, a seek is ignored while a song is still loading: the
        	// player can neither seek nor start before it is prepared.
        	if (((EvnotoMobile) getApplication()).getSongLoadingStatus()) {
        		return;
        	}
        	// Like the other user actions, a seek clears the noisy-audio hold.
        	waitpreparenoisy = false;
        	// A missing "seektype" defaults to 1, which pauses; 0 seeks to "currentposition" in
        	// milliseconds and plays.
        	int seektype = intent.getIntExtra("seektype", 1);
        	switch(seektype) {
        	case 0: {
        	    int currentPosition = intent.getIntExtra("currentposition", 0);
        	    if (mediaplayer != null) {
        	    	mediaplayer.seekTo(currentPosition);
        	    	playMedia();
        	    }
        		break;
        	}
        	case 1: {
        	    if (mediaplayer != null) {
        	    	pauseMedia();
        	    }
        		break;
        	}
        	}
        }
    };
    private BroadcastReceiver broadcastClickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            waitpreparenoisy = false;
            if (mediaplayer != null) {
                // An optional "switchedplaylist" of "playlist" or "favorites" reloads that list's
                // text and the playing flag before the song change.
                String switchedplaylist = intent.getStringExtra("switchedplaylist");
            	String selectedplaylist = "";
            	boolean switchme = false;
                if (switchedplaylist != null) {
	            	if (switchedplaylist.equals("playlist")) {
	            		currentplaylist = someData.getString("currentplaylist", connectFail);
	            		selectedplaylist = currentplaylist;
	            	}
	            	else if (switchedplaylist.equals("favorites")) {
	            		currentfavorites = someData.getString("currentfavorites", connectFail);
	            		selectedplaylist = currentfavorites;
	            	}
	            	if (switchedplaylist.equals("playlist") || switchedplaylist.equals("favorites")) {
	            		switchme = true;
	            		// The flag comes from the stored "whichplaylist" preference, not from the
	            		// extra.
	            		if (someData.getString("whichplaylist", connectFail).equals("playlist")) {
		        			playlistplaying = true;
		        		}
		        		else {
		        			playlistplaying = false;
		        		}
		            	try {
		    				json = new JSONArray(selectedplaylist);
		    			} catch (JSONException e) {
		    				e.printStackTrace();
		    				// Without the new list there is nothing to switch to, so the service stops.
		    				stopSelf();
		    				return;
		    			}
	            	}
                }
                // preSetSong plays whichever index the application object holds now, so the sender
                // must set it first; without a "songindex" extra, the playlist index is used as
                // the old index.
                int songindex = ((EvnotoMobile) getApplicationContext()).getSongIndex();
                int oldsongindex = intent.getIntExtra("songindex", songindex);
		        try {
					indexChanger(oldsongindex, switchme);
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }
        }
    };
	public void prevSong() throws JSONException {
        int songindex;	          			                    			                        			
        if (playlistplaying == true) {
        	songindex = ((EvnotoMobile) getApplicationContext()).getSongIndex();
        }
        else {		            		
        	songindex = ((EvnotoMobile) getApplicationContext()).getSongIndexFavs();            		
        }
        // At index 0 nothing happens. From index 3 the stored index becomes 2, and indexChanger(3,
        // false) clears the mark at 3.
        if (songindex > 0) {
            // Decrement the index counter and preset the previous song
            int newsongindex = songindex - 1;
            if (playlistplaying == true) {
		        ((EvnotoMobile) getApplication()).setSongIndex(newsongindex);
            }
            else {
		        ((EvnotoMobile) getApplication()).setSongIndexFavs(newsongindex);
            }
        indexChanger(songindex, false);

    	}
	}
	public void nextSong() throws JSONException {
        int songindex;
        if (playlistplaying == true) {
        	songindex = ((EvnotoMobile) getApplicationContext()).getSongIndex();		
        }
        else {
        	songindex = ((EvnotoMobile) getApplicationContext()).getSongIndexFavs();
        }

		// With 5 songs, index 4 does nothing, while index 1 becomes 2 and the mark at 1 is
		// cleared.
		if (songindex < (json.length() - 1)) {
            // Increment the index counter and preset the next song
            int newsongindex = songindex + 1;
            if (playlistplaying == true) {
            ((EvnotoMobile) getApplication()).setSongIndex(newsongindex);
            }
            else {
    	        ((EvnotoMobile) getApplication()).setSongIndexFavs(newsongindex);
            }
            indexChanger(songindex, false);
		}
	}
	public void indexChanger(int oldsongindex, boolean switchplaylist) throws JSONException {
		// The pause starts the stop countdown, which playMedia cancels once the new song plays.
		// Reset returns the player to idle, the only state in which setDataSource is accepted.
		pauseMedia();
		mediaplayer.reset();
    	if (playlistplaying == true) {
    		// After a switch, the old index belongs to the list that was active before, which is
    		// the other array.
    		if (switchplaylist == false) {
    	        int[] songlistplaystatus = ((EvnotoMobile) getApplication()).getSongListPlayStatus();
    	        clearPlayStatus(songlistplaystatus, oldsongindex);
    	        ((EvnotoMobile) getApplication()).setSongListPlayStatus(songlistplaystatus);
    		}
    		else {
                int[] songlistplaystatusfavs = ((EvnotoMobile) getApplication()).getSongListPlayStatusFavs();
                clearPlayStatus(songlistplaystatusfavs, oldsongindex);
                ((EvnotoMobile) getApplication()).setSongListPlayStatusFavs(songlistplaystatusfavs);
    		}
    	}
    	else {
    		if (switchplaylist == false) {
                int[] songlistplaystatusfavs = ((EvnotoMobile) getApplication()).getSongListPlayStatusFavs();
                clearPlayStatus(songlistplaystatusfavs, oldsongindex);
                ((EvnotoMobile) getApplication()).setSongListPlayStatusFavs(songlistplaystatusfavs);
    		}
    		else {
    	        int[] songlistplaystatus = ((EvnotoMobile) getApplication()).getSongListPlayStatus();
    	        clearPlayStatus(songlistplaystatus, oldsongindex);
    	        ((EvnotoMobile) getApplication()).setSongListPlayStatus(songlistplaystatus);
    		}
    	}
    	// Preset the song
		preSetSong();
	}
	private static void clearPlayStatus(int[] playstatus, int index) {
		// An old index past the end is ignored: with length 3, index 5 changes nothing, so a
		// leftover index from a longer list cannot throw.
		if (playstatus != null && index >= 0 && index < playstatus.length) {
			playstatus[index] = 0;
		}
	}
	public void preSetSong() throws JSONException {
        int songindex;
        // Mark the current song as playing in the play status list
	    if (playlistplaying == true) {
        	songindex = ((EvnotoMobile) getApplicationContext()).getSongIndex();			                    
            int[] songlistplaystatus = ((EvnotoMobile) getApplication()).getSongListPlayStatus();
            // Unlike clearPlayStatus this has no bounds check, so the array must cover the current
            // index.
            songlistplaystatus[songindex] = 1;
            ((EvnotoMobile) getApplication()).setSongListPlayStatus(songlistplaystatus);
        }
        else {
        	songindex = ((EvnotoMobile) getApplicationContext()).getSongIndexFavs();
            int[] songlistplaystatusfavs = ((EvnotoMobile) getApplication()).getSongListPlayStatusFavs();
            songlistplaystatusfavs[songindex] = 1;
            ((EvnotoMobile) getApplication()).setSongListPlayStatusFavs(songlistplaystatusfavs);
        }
        String path = sc_baseurl + json.getJSONObject(songindex).getString("stream_id") + sc_clientid;
        sendBroadcast(removePlayIntent);
	    ((EvnotoMobile) getApplication()).setBufferTotal(0);
	    ((EvnotoMobile) getApplication()).setDuration(0);
	    ((EvnotoMobile) getApplication()).setPrimaryProgress(0);
		sendBroadcast(primaryProgressIntent);
	    ((EvnotoMobile) getApplication()).setSongLoadingStatus(true);
		// "newsong" 1 tells listeners that a new song has started loading.
		sendBufferingBroadcast(1);
		 // Preset the stream media, buffer, and wait for preparation
		try {
			mediaplayer.setDataSource(path);
			// onPrepared or onError follows asynchronously. An IOException is only logged, and
			// then no preparation starts.
			mediaplayer.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * The values sent are 1 for a new song loading, 0 for a change in loading state, and 2 for a
	 * player error.
	 */
	private void sendBufferingBroadcast(int newsong) {
		bufferIntent.putExtra("newsong", newsong);
		sendBroadcast(bufferIntent);
	}
}
