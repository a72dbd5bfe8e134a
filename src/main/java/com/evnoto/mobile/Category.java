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

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the top-level categories from the stored category tree. Tapping one saves its uuid and
 * title and opens Mood. The screen closes itself when a logout broadcast arrives.
 */
public class Category extends AppCompatActivity implements View.OnClickListener {
	
	// The top level object handling the "Categories"
	LinearLayout linLayout;
	
	// Save The User Preferences
	SharedPreferences.Editor editor;
	SharedPreferences someData;
	
	// Log Out Stuff + Login Token Saving (Refresh Token)
	String connectFail = "connectfail";
	/**
	 * Holds the sentinel "connectfail" when no token was ever stored.
	 */
	String login_token;
	
	// Each One Of These Is A Parent Category.
	// The ArrayList Holds Only Parents (Ones Without A Parent)
	// The HashMaps Hold Each Parent's Title And UUID
	ArrayList<HashMap<String,String>> parent_categories;
	
	// Used For Checking If Broadcast Logout Is Registered
	boolean mLogoutBroadCastIsRegistered;
	/**
	 * Must match the action the logout sender broadcasts, and the same constant in ExtraInfo.
	 */
	public static final String BROADCAST_LOGOUT = "com.evnoto.mobile.broadcast_logout";
	
	// A Broadcast Listener That Listens For A Logout Intent To Be Broadcasted
	private BroadcastReceiver broadcastLogoutReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context ctx, Intent intent) {
	        // Finish This Activity
	    	finish();
	    }
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);	
	    setContentView(R.layout.category);

        // Sets The Linear Layout In Here (In Memory)
	    linLayout = (LinearLayout) findViewById(R.id.llCategory2);
			 
		// Set The Toolbar On The Activity
		Toolbar toolbar = (Toolbar) findViewById(R.id.tbCategory);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		
		// Remove The Loading Spinner From The Top Right
		setProgressBarIndeterminateVisibility(false);
		
		// Sets The Tag Line To The Bebas Neue Font
		TextView cattagline = (TextView) findViewById(R.id.tvCategoryTagLine);
		Typeface BebasNeue = Typefaces.get(this, "BebasNeue");
		cattagline.setTypeface(BebasNeue);
		
		// Initialize The Parent Categories List
		parent_categories = new ArrayList<HashMap<String,String>>();
		
		// Get The Saved Data (Categories & Moods)
		someData = getSharedPreferences("categorymoods_file", Context.MODE_PRIVATE);			
		editor = someData.edit();
		
		// Retrieve The Login Token
		login_token = someData.getString("login_token", connectFail);
		
		// Retrieve The Stored Category Mood Tree
		String strJson = someData.getString("sharedCategoryMood", connectFail);
		
		// Only Execute Below If String Is Not Connect Fail
		if (!strJson.equals(connectFail))
		{
			try 
			{
				// All entries are parsed before any view is built. A bad entry therefore throws
				// before anything is shown, and the restart dialog appears over an empty list.
				JSONArray categoryMoodArray = new JSONArray(strJson);

				// Loop through the array
				for (int k = 0; k < categoryMoodArray.length(); k++)
				{
                    // Initialize Each JSON Object
				    JSONObject jsonMood = categoryMoodArray.getJSONObject(k);

					// If Parent Is Null Means There Is No Parent So 
					// The Current Category Is A Parent Category
					if(jsonMood.isNull("parent"))
					{
						// Instantiate Each One Of These HashMaps
						HashMap<String,String> CurrentCategory = new HashMap<String,String>();

                        // Set The Key Value
						CurrentCategory.put("title", jsonMood.getString("title"));
						// getString throws JSONException when "title" or "uuid" is missing, which
						// lands in the catch below. isNull is also true when "parent" is absent,
						// so such entries count as parents too.
						CurrentCategory.put("uuid", jsonMood.getString("uuid"));
												
						// Send The Hashmap To The List Of Categories/Moods
						parent_categories.add(CurrentCategory);
					}
				}
				
				// attachToRoot is false so the row gets linLayout's layout params, but it is only
				// added by the addView call below.
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE); 

				// One TextView Is One "Category Or Mood"
				// Sets TextView (Each Category) Inside Inflator On The Scrollview
				TextView tvCategory;
							
				// Loop Through The List
				for(HashMap<String, String> i : parent_categories)
				{
					// Inflate Into Main View The Correct Template
					tvCategory = (TextView) inflater.inflate(R.layout.catmood_textview, linLayout, false);
										
					// Set The Category Title
					tvCategory.setText(i.get("title"));
					
					// Set Each Textview (Category & Mood) With A UUID Key & Value
					HashMap<String, String> k = new HashMap<String, String>();
	                k.put("uuid", i.get("uuid")); // This Way Users Can Access Playlist Using This Tag
	                k.put("title", i.get("title"));
	                
	                // onClick casts this tag back to HashMap<String,String>, so the tag must keep
	                // that type and the "uuid" and "title" keys.
	                tvCategory.setTag(k);
					
					// Sets It Clickable
					tvCategory.setClickable(true);
					
					// Attach The onClick Listener To Each Argument
					tvCategory.setOnClickListener(this);
					
					// Set The Font Of This View As Bebas Neue
					tvCategory.setTypeface(BebasNeue);
					
					// Add The TextView To The Main View
					linLayout.addView(tvCategory);
					
				}  // End For Loop
				
			} // End Try Statement
			
			catch (JSONException e) 
			{
	        	// Catches Any Issue With JSONException
				alertPopup();
			}
			
		} // End Of If Statement
			 
		// Else Statement For Big If (Display Fail Message And Restart)
		else
		{
			alertPopup();
		}
		
	}
	
	@Override
	protected void onResume() 
	{
	    super.onResume();
	    // onResume runs on every return to the screen. The flag keeps the receiver registered only
	    // once, and it stays registered while paused until onDestroy.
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
	    // unregisterReceiver throws if the receiver is not registered, hence the flag check.
	    if (mLogoutBroadCastIsRegistered) 
	    {
	        // Unregister Receiver When Done Listening
	        unregisterReceiver(broadcastLogoutReceiver);
	        mLogoutBroadCastIsRegistered = false;
	    }
	}
	
	private void alertPopup()
    {
		AlertDialog alertDialog = new AlertDialog.Builder(Category.this).create();
		alertDialog.setTitle("Failure Retrieving Data");
		alertDialog.setMessage("Sorry man, you gotta restart Evnoto!");

		// Sets The Restart Button
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,"Restart", new DialogInterface.OnClickListener() 
		{

          // The dialog has no cancel button, so Restart is the only way out, and it always logs
          // out.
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

                // Both branches pass login_token's value, including the sentinel when no token was
                // stored.
                LogoutAsync log_me_out;

                // Set The Log Out Asynchronous Constructor
                log_me_out = new LogoutAsync(Category.this, logoutstring);
                log_me_out.execute();
          }
		});

    // Show The Alert Dialog Popup
    alertDialog.show();

    }

	@Override
		public void onClick(View v)
		{
			// The UUID And Title Values Are In The Tag
			@SuppressWarnings("unchecked")
			HashMap<String, String> tagmap = (HashMap<String, String>)v.getTag();
            String parentuuid = tagmap.get("uuid");
            String parenttitle = tagmap.get("title");
			
			// Add The Chosen Parent ID Value To The Saved Preferences
			editor.putString("chosenparentuuid", parentuuid);
            editor.putString("chosenparenttitle", parenttitle);
			// apply() updates the in-memory preferences at once, so Mood can read the chosen
			// values even though the disk write happens later.
			editor.apply();
			
			// Intent To Open The Mood Activity
			Intent openMoodActivity = new Intent(this, Mood.class);
            
            // Push This Intent For Execution
			startActivity(openMoodActivity);
		}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    // Reuse The PlayList Menu Without The Refresh Item
	    getMenuInflater().inflate(R.menu.menu_playlist, menu);
	    // menu_playlist must contain iRefresh, or findItem returns null here.
	    menu.findItem(R.id.iRefresh).setVisible(false);
	    
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    // Handle item selection
	    switch (item.getItemId()) 
	    {
	        case R.id.iSongMenu:
	            // Start The Song Activity
	        	Intent openSongActivity = new Intent(this, Song.class);
	            startActivity(openSongActivity);
	            return true;

	            case R.id.iExtraInfo:
                Intent openExtraInfoActivity = new Intent(this, ExtraInfo.class);
                startActivity(openExtraInfoActivity);
                return true;
	            
	        default:
	            return super.onOptionsItemSelected(item);
	            
	    } // End Of Switch
	    
	}
	
}
