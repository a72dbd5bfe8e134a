package com.evnoto.mobile;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows info and social links and offers logout behind a confirm dialog. Closes itself on a logout
 * broadcast.
 */
public class ExtraInfo extends AppCompatActivity implements View.OnClickListener  {
	
	// Button For Log Out
	Button logout;
	
	// Facebook, Twitter, Instagram Links
	static final String facebook_link = "https://www.facebook.com/example.radio";
	static final String twitter_link = "https://twitter.com/example_radio";
	static final String instagram_link = "https://instagram.com/exampleradio";
	
	// Refresh Token
	SharedPreferences someData;
	String login_token;
	String connectFail = "connectfail";
	
	// Used For Checking If Broadcast Logout Is Registered
	boolean mLogoutBroadCastIsRegistered;
	/**
	 * Must equal Category's BROADCAST_LOGOUT and the action the logout sender uses.
	 */
	public static final String BROADCAST_LOGOUT = "com.evnoto.mobile.broadcast_logout";
	
	// A Broadcast Listener That Listens For A Logout Intent To Be Broadcasted
	private BroadcastReceiver broadcastLogoutReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context ctx, Intent intent) {
	    	// Close This Activity
	    	finish();
	    }
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);	
	    setContentView(R.layout.extrainfo);
	    
	    // Set Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.tbExtraInfo);
        setSupportActionBar(toolbar);

        // Display The Back Arrow On The Action Bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
	    
	    logout = (Button) findViewById(R.id.bLogout);
	    logout.setOnClickListener(this);
	    
	    // Sets the font of specific layout views
	    TextView abouttitle = (TextView)findViewById(R.id.tvExtraInfoTitle);
	    TextView optionstitle = (TextView)findViewById(R.id.tvExtraInfoLogout);
	    TextView socialmediatitle = (TextView)findViewById(R.id.tvExtraInfoSocialMedia);
	    Typeface BebasNeue = Typefaces.get(this, "BebasNeue");
	    abouttitle.setTypeface(BebasNeue);
	    optionstitle.setTypeface(BebasNeue);
	    socialmediatitle.setTypeface(BebasNeue);
	    
	    // Facebook, Twitter & Instagram Layout Views
	    ImageView facebook = (ImageView)findViewById(R.id.ivEvnotoFacebook);
        ImageView twitter = (ImageView)findViewById(R.id.ivEvnotoTwitter);
        ImageView instagram = (ImageView)findViewById(R.id.ivEvnotoInstagram);
        
	    // Open Each Social Media Page In A Browser
	    facebook.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setData(Uri.parse(facebook_link));
            startActivity(intent);
            }
        });
	    
	    twitter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setData(Uri.parse(twitter_link));
            startActivity(intent);
            }
        });
	    
	    instagram.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setData(Uri.parse(instagram_link));
            startActivity(intent);
            }
        });
	    
	    // Get The Saved Data (Categories & Moods)
		someData = getSharedPreferences("categorymoods_file", Context.MODE_PRIVATE);
		
		// Retrieve The Login Token
		login_token = someData.getString("login_token", connectFail);
	    
	}
	
	@Override
	protected void onResume() 
	{
	    super.onResume();
	    // Guards against registering twice, since onResume runs on every return to this screen.
	    if (!mLogoutBroadCastIsRegistered) 
	    {
	    	// Only Register Broadcast Receiver If Broadcast Hasn't Been Registered
	    	// Notifies When The User Logs Out When They Pause The App
	        registerReceiver(broadcastLogoutReceiver, new IntentFilter(BROADCAST_LOGOUT));
	        mLogoutBroadCastIsRegistered = true;
	    }
	}
	
	@Override
	public void onDestroy() 
	{
	    super.onDestroy();
	    // Skips unregistering a receiver that never got registered, which would throw.
	    if (mLogoutBroadCastIsRegistered) 
	    {
	        // Unregister Receiver When Done Listening
	        unregisterReceiver(broadcastLogoutReceiver);
	        mLogoutBroadCastIsRegistered = false;
	    }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean returnval;
		
	    switch (item.getItemId())
	    {
		    // The home arrow just finishes, returning to whatever screen opened this one.
		    case android.R.id.home:
		        finish(); // Back Arrow Closes This Activity
		        returnval = true;
		        break;
		        
		    default:
		    	returnval = super.onOptionsItemSelected(item);
		}

	    return returnval;
	}

	@Override
	public void onClick(View v) 
	{
		// Only the logout button uses this class as its listener, so every click here means
		// logout.
		logoutPopup();
	}
	
	private void logoutPopup()
    {
		AlertDialog alertDialog = new AlertDialog.Builder(ExtraInfo.this).create();
		alertDialog.setMessage("Are You Sure You Want To Logout?");
		
		// Sets The Cancel Button
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
            new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
                  // Nothing To Do On Cancel, The Dialog Just Closes
          }
        });

		// Sets The Logout Button
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Logout",
		new DialogInterface.OnClickListener() {

          // Runs the logout task with the stored token, or with the sentinel when there is none.
          public void onClick(DialogInterface dialog, int which) 
          {

                // Sets Up Progress Bar
                setProgressBarIndeterminateVisibility(true);

                // Token Passed To The Logout Task
                String logoutstring;

                // If The login Token Is Equal To
                //Refresh Token Invalid Instance ("connectfail")
                //Execute This Logout Activity Based On That Criteria
                if (login_token.equals(connectFail) == true) logoutstring = connectFail;
                else logoutstring = login_token;

                LogoutAsync log_me_out;

                // Set The Log Out Asynchronous Constructor
                log_me_out = new LogoutAsync(ExtraInfo.this, logoutstring);
                log_me_out.execute();
          }
		});

    // Show The Alert Dialog Popup
    alertDialog.show();

    }

}
